package com.rallalin.meme.library4cloud.log.data;

import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Adds an encrypted "model_type" field. MemeLogOutput decrypts it back as an int.
 */
public class EncryptedModelLog extends EncryptedLog {

    @SerializedName("model_type")
    private String modelType;

    /**
     * 情報付き送信ログデータ。
     *
     * @param osVersion
     * @param macAddress
     * @param deviceUuid
     * @param deviceFwVersion
     * @param deviceHwVersion
     * @param logData
     * @param modelType
     * @param logId
     * @param key
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     */
    public EncryptedModelLog(String osVersion, String macAddress, String deviceUuid,
                             String deviceFwVersion, String deviceHwVersion, String logData,
                             String modelType, String logId, String key)
            throws UnsupportedEncodingException, GeneralSecurityException {
        super(osVersion, macAddress, deviceUuid, deviceFwVersion, deviceHwVersion, logData, logId, key);
        // This must follow super(), because the encryptor is created in the base constructor. The
        // value is hex ciphertext under the same key.
        this.modelType = getEncryptor().encryptToHex(modelType);
    }
}
