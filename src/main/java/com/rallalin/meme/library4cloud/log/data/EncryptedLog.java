/*
 * Puree log record in which every stored value is a hex string encrypted by an AesCipher built
 * from the given key. The @SerializedName annotations set the JSON keys. The constructor encrypts
 * the header fields, then the log body, then the id. The four device fields stay null when their
 * input is null. Subclasses reach the same cipher through getEncryptor, so extra fields use the
 * same key.
 */
package com.rallalin.meme.library4cloud.log.data;

import com.cookpad.puree.PureeLog;
import com.google.gson.annotations.SerializedName;
import com.rallalin.meme.library4cloud.common.encrypt.AesCipher;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * 送信ログデータの基本クラス。
 */
public class EncryptedLog implements PureeLog {

    /**
     * The snake_case names set here are the JSON keys. MemeLogOutput later reads log_data back and
     * decrypts it with the same key.
     */
    @SerializedName("os_version")
    private String osVersion;

    @SerializedName("mac_address")
    private String macAddress;

    @SerializedName("device_uuid")
    private String deviceUuid;

    @SerializedName("device_fw_version")
    private String deviceFwVersion;

    @SerializedName("device_hw_version")
    private String deviceHwVersion;

    /**
     * The body is encrypted as a single string, whatever structure it had before.
     */
    @SerializedName("log_data")
    private String logData;

    @SerializedName("id")
    private String logId;

    private AesCipher encryptor;

    /**
     * Stock the data in json format.
     * Basic information is encrypted and the data is written
     * @param osVersion
     * @param macAddress
     * @param deviceUuid
     * @param deviceFwVersion
     * @param deviceHwVersion
     * @param logData
     * @param logId
     * @param key
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     */
    public EncryptedLog(String osVersion, String macAddress, String deviceUuid,
                        String deviceFwVersion, String deviceHwVersion, String logData,
                        String logId, String key) throws UnsupportedEncodingException, GeneralSecurityException {
        // encrypt data
        encryptor = new AesCipher(key);

        // header
        this.osVersion = encryptor.encryptToHex(osVersion);

        // The device fields are optional and are encrypted only when present. osVersion, logData
        // and logId are encrypted without a null check.
        if (macAddress != null) {
            this.macAddress = encryptor.encryptToHex(macAddress);
        }

        if (deviceUuid != null) {
            this.deviceUuid = encryptor.encryptToHex(deviceUuid);
        }

        if (deviceFwVersion != null) {
            this.deviceFwVersion = encryptor.encryptToHex(deviceFwVersion);
        }

        if (deviceHwVersion != null) {
            this.deviceHwVersion = encryptor.encryptToHex(deviceHwVersion);
        }

        // body
        this.logData = encryptor.encryptToHex(logData);
        // ID
        this.logId = encryptor.encryptToHex(logId);
    }

    /**
     * 本クラスの暗号化を行っているオブジェクトを返す。
     *
     * @return 暗号化オブジェクト
     */
    public AesCipher getEncryptor() {
        // EncryptedModelLog uses this cipher to encrypt model_type with the same key as the base
        // fields.
        return encryptor;
    }
}
