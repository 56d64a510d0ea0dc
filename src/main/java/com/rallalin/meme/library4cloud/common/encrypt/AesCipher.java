/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using a key and IV fixed at
 * construction, either on raw bytes or on text carried as lowercase hex. Each call builds its own
 * Cipher, so an instance keeps only the key and IV specs between calls. The hex methods encode
 * text with the configured charset and let any checked exception escape undeclared through
 * sneakyThrow.
 */
package com.rallalin.meme.library4cloud.common.encrypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class AesCipher {
    private SecretKeySpec key;
    private IvParameterSpec iv;
    private String charset = "UTF-8";

    public AesCipher(String key) {
        this(key, null, "UTF-8");
    }

    public AesCipher(String key, String iv, String charset) {
        try {
            this.charset = charset;
            // Keeps only the first 16 bytes of the encoded key, giving a 128-bit AES key:
            // "0123456789abcdefXYZ" becomes "0123456789abcdef", and a key that encodes to fewer
            // than 16 bytes makes this line throw IndexOutOfBoundsException.
            String keytmp = new String(key.getBytes(this.charset), 0, 16, this.charset);
            this.key = new SecretKeySpec(keytmp.getBytes("UTF-8"), "AES");
            // With no IV given, the same 16-byte key prefix also serves as the IV, so encrypting
            // and decrypting instances must be built the same way.
            if (iv == null) {
                this.iv = new IvParameterSpec(keytmp.getBytes("UTF-8"));
            } else {
                iv = new String(iv.getBytes(this.charset), 0, 16, this.charset);
                this.iv = new IvParameterSpec(iv.getBytes("UTF-8"));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public byte[] encrypt(byte[] src) throws InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
            return cipher.doFinal(src);
        } catch (NoSuchPaddingException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }

    public String encryptToHex(String src) {
        try {
            // PKCS5 padding rounds up to whole 16-byte blocks, so 5 bytes of text become 16 bytes
            // of ciphertext and 32 hex characters.
            byte[] data = encrypt(src.getBytes(this.charset));
            return new String(Hex.encodeHex(data));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public byte[] decrypt(byte[] src) throws InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);
            return cipher.doFinal(src);
        } catch (NoSuchPaddingException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }

    public String decryptFromHex(String src) {
        try {
            // Malformed hex surfaces as DecoderException and a mismatched key or IV typically as
            // BadPaddingException, both thrown undeclared.
            byte[] data = decrypt(Hex.decodeHex(src.toCharArray()));
            return new String(data, this.charset);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // 検査例外をラップせずにそのまま再スローする
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(...) so the
        // compiler sees the path end; the method itself never returns.
        throw (T) thrown;
    }
}
