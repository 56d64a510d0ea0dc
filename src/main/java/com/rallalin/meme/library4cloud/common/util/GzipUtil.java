/*
 * Compresses a whole byte array into one in-memory GZIP stream and returns its bytes.
 */
package com.rallalin.meme.library4cloud.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP圧縮ユーティリティ.
 * 
 */
public final class GzipUtil {

    /**
     * GZIP圧縮メソッド.
     * 
     * @param origin 圧縮対象のbyte配列
     * @return origin圧縮結果のbyte配列
     * @throws IOException I/O例外が発生した場合、スローされます。
     */
    public static byte[] compress(final byte[] origin) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        GZIPOutputStream gzipOutputStream = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(origin, 0, origin.length);
            gzipOutputStream.flush();
            // Closing before toByteArray matters because close writes the GZIP trailer; an empty
            // array still yields header and trailer, while null throws NullPointerException above.
            gzipOutputStream.close();
            return byteArrayOutputStream.toByteArray();

        } finally {

            // This second close matters only when an exception skipped the first; after a normal
            // close it has no further effect.
            if (gzipOutputStream != null) {
                gzipOutputStream.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }
}
