/*
 * Log record with no fields of its own. It passes every value unchanged to EncryptedLog, so its
 * JSON contains only the base encrypted fields.
 */
package com.rallalin.meme.library4cloud.log.data;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class EncryptedSimpleLog extends EncryptedLog {

    /**
     * 情報なし送信ログデータ。
     *
     * @param osVersion
     * @param key
     * @throws UnsupportedEncodingException
     * @throws GeneralSecurityException
     */
    public EncryptedSimpleLog(String osVersion, String macAddress, String deviceUuid,
        String deviceFwVersion, String deviceHwVersion, String logData, String logId, String key)
        throws UnsupportedEncodingException, GeneralSecurityException {
        // Encryption and its possible exceptions all happen in the superclass constructor.
        super(osVersion, macAddress, deviceUuid, deviceFwVersion, deviceHwVersion, logData, logId, key);
    }
}
