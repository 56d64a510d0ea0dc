/*
 * Holds process-wide static state for the device connection: authentication and readiness flags,
 * device and firmware details, calibration status, the packet decryption key and the logging
 * switch. isReady and checkStatus explain why the connection is unusable, checking app
 * authentication, then SDK authentication, then the firmware-update flag. Firmware details are
 * saved to and restored from the private "MEMELib" preferences through PreferenceStore. The saved
 * Bluetooth device and the auto-connect flag live in that same file.
 */
package com.velnotor.meme;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class MemeState {
    private static boolean ready = false;
    private static String deviceName = "";
    private static String serialNumber = "";
    private static String modelName = "";
    private static String subCategoryName = "";
    private static String firmwareVersionText = "";
    private static String productLabel = "";
    private static boolean appAuthenticated = false;
    private static boolean sdkAuthenticated = false;
    /**
     * Built lazily by getKeyBytes; MemePacket reads it by position for every packet it decrypts.
     */
    private static Byte[] keyBytes;
    private static String macAddress = "";
    private static String deviceId = "";

    /**
     * "0" is the unset marker: resetState puts it back, and loadFirmwareInfo restores saved values
     * only while the version still equals "0".
     */
    private static String firmwareVersion = "0";
    private static int hwVersion = 0;

    static boolean updateFlag = false;

    /**
     * Makes checkStatus return MEME_ERROR_FW_CHECK once both authentication flags are set.
     */
    static boolean fwUpdateNeeded = false;

    private static int modelNo = 0;
    private static int subCategory = 0;
    private static MemeCalibStatus calibStatus = MemeCalibStatus.CALIB_NOT_FINISHED;

    private static MemeStdDataAverage stdDataAverage = null;

    private static boolean initFlag = false;

    /**
     * On by default, so MemeLog writes until setLoggingEnabled(false) is called.
     */
    private static boolean loggingEnabled = true;

    /**
     * デバイスからデータを受信できるか
     *
     * @return デバイスが使える場合、trueを返す
     */
    static synchronized boolean isReady() {
        // Logs one line for each failing condition, so several lines can appear. The returned flag
        // is set only through setReady, separately from the three flags logged here.
        if (!ready) {
            if (!appAuthenticated) {
                MemeLog.debug("Application Authentication Failed");
            }

            if (!sdkAuthenticated) {
                MemeLog.debug("SDK Authentication Failed");
            }

            if (fwUpdateNeeded) {
                MemeLog.debug("FW Needs Update");
            }
        }

        return ready;
    }

    /**
     * 現在のMEME SDKのステータスを返す
     *
     * @return ステータス
     */
    static synchronized MemeStatus checkStatus() {
        // 認証エラー
        if (!appAuthenticated) {
            // The order sets priority: with both authentications failing, only MEME_ERROR_APP_AUTH
            // is returned. MEME_OK needs both flags set and no firmware update pending.
            return MemeStatus.MEME_ERROR_APP_AUTH;
        }
        if (!sdkAuthenticated) {
            return MemeStatus.MEME_ERROR_SDK_AUTH;
        }

        // ファームウェアのアップデートが必要
        if (fwUpdateNeeded) {
            return MemeStatus.MEME_ERROR_FW_CHECK;
        }

        return MemeStatus.MEME_OK;
    }

    /**
     * GATTのパケットを復号するための共通鍵を取得する
     * 鍵は一度生成されると使いまわす
     *
     * @return GATTパケットの復号に使う共通鍵
     */
    static synchronized Byte[] getKeyBytes() {
        // Synchronized, so concurrent first calls cannot build the key twice.
        if (keyBytes == null) {
            int key[] = {
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00
            };

            List<Byte> keys = new ArrayList<>();
            for (int v : key) {
                int k = (0 + v) & 0xFF;
                // Each entry is masked to 0–255, written as a 4-byte big-endian int, and its last
                // byte kept, which is the entry's low byte as a signed byte; for example, 0xC8
                // becomes the byte -56.
                ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / 8);
                byte[] result = bb.putInt(k).array();
                Byte b = result[result.length - 1];
                keys.add(b);
            }

            keyBytes = keys.toArray(new Byte[keys.size()]);
        }
        return keyBytes;
    }

    /**
     * デバイスの既定の名前を取得する
     *
     * @return デバイスの既定の名前
     */
    static String getDeviceName() {
        return deviceName;
    }
    static synchronized void setDeviceName(String deviceName) {
        MemeState.deviceName = deviceName;
    }

    /**
     * 通信を初期化したデバイスのシリアルナンバーを取得する
     *
     * @return シリアルナンバー
     */
    static String getSerialNumber() {
        return serialNumber;
    }
    static synchronized void setSerialNumber(String serialNumber) {
        MemeState.serialNumber = serialNumber;
    }

    /**
     * デバイスのサブカテゴリ名を取得する
     *
     * @return サブカテゴリ名
     */
    static String getSubCategoryName() {
        return subCategoryName;
    }
    static synchronized void setSubCategoryName(String subCategoryName) {
        MemeState.subCategoryName = subCategoryName;
    }

    /**
     * デバイスのファームウェアバージョンを表す文字列を取得する
     *
     * @return ファームウェアバージョンを表す文字列
     */
    static String getFirmwareVersionText() {
        return firmwareVersionText;
    }
    static synchronized void setFirmwareVersionText(String firmwareVersionText) {
        MemeState.firmwareVersionText = firmwareVersionText;
    }

    /**
     * アプリケーションの認証の状態を設定する
     *
     * @param auth アプリケーションが認証されている場合、trueを指定する
     */
    static synchronized void setAppAuthenticated(boolean auth) {
        MemeState.appAuthenticated = auth;
    }

    /**
     * SDKの認証の状態を設定する
     *
     * @param auth MEME SDKが認証されている場合、trueを指定する
     */
    static synchronized void setSdkAuthenticated(boolean auth) {
        MemeState.sdkAuthenticated = auth;
    }

    /**
     * MEME SDKの使用可否を設定する
     *
     * @param r MEME SDKが使用可能の場合、trueを指定する
     */
    static synchronized void setReady(boolean r) {
        MemeState.ready = r;
    }


    static String getFirmwareVersion() {
        return firmwareVersion;
    }
    static void setFirmwareVersion(String firmwareVerison) {
        MemeState.firmwareVersion = firmwareVerison;
    }

    static int getHwVersion() {
        return hwVersion;
    }
    static void setHwVersion(int hwVersion) {
        MemeState.hwVersion = hwVersion;
    }

    static void setUpdateFlag(boolean flg) {
        updateFlag = flg;
    }

    static boolean isFwUpdateNeeded() {
        return fwUpdateNeeded;
    }
    static void setFwUpdateNeeded(boolean flg) {
        fwUpdateNeeded = flg;
    }

    static int getModelNo() {
        return modelNo;
    }
    static void setModelNo(int modelNo) {
        MemeState.modelNo = modelNo;
    }

    static MemeCalibStatus getCalibStatus() {
        return calibStatus;
    }
    static void setCalibStatus(MemeCalibStatus memeCalibStatus) {
        MemeState.calibStatus = memeCalibStatus;
    }

    static int getSubCategory() {
        return subCategory;
    }
    static void setSubCategory(int subCategory) {
        MemeState.subCategory = subCategory;
    }


    /**
     * Created on first request and shared until setStdDataAverage replaces it; setting null makes
     * the next call create a fresh instance.
     */
    static MemeStdDataAverage getStdDataAverage() {
        if (stdDataAverage == null) {
            stdDataAverage = new MemeStdDataAverage();
        }
        return stdDataAverage;
    }
    static void setStdDataAverage(MemeStdDataAverage average) {
        MemeState.stdDataAverage = average;
    }

    static String getDeviceId() {
        return deviceId;
    }

    static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    static void setLoggingEnabled(boolean flg) {
        loggingEnabled = flg;
    }

    // 初期化
    static void resetState() {
        // Restores the same defaults the fields start with. Because the firmware version is "0"
        // again, loadFirmwareInfo can apply saved values afterwards. Names, authentication flags,
        // the key and the average are left unchanged.
        setFirmwareVersion("0");
        setHwVersion(0);
        setModelNo(0);
        setSubCategory(0);
        setCalibStatus(MemeCalibStatus.CALIB_NOT_FINISHED);
    }

    /**
     * デバイスのAutoConnectの有効化
     * @return 有効の場合、trueを返す
     */
    static boolean isAutoConnect(Context context) {
        // Same "MEMELib" file that PreferenceStore uses, read under the key "AutoConnect"; false
        // when never set.
        SharedPreferences pref = context.getSharedPreferences("MEMELib", Context.MODE_PRIVATE);
        return pref.getBoolean("AutoConnect", false);
    }

    /**
     * デバイスのAutoConnectを設定する
     * @param autoConnect AutoConnectを有効にする場合、trueを指定する
     */
    static void setAutoConnect(Context context, boolean autoConnect) {
        SharedPreferences pref = context.getSharedPreferences("MEMELib", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, unlike the commit calls in PreferenceStore.
        pref.edit().putBoolean("AutoConnect", autoConnect).apply();
    }

    static BluetoothDevice getSavedDevice(Context context) {
        // PreferenceStore stores the device as its address and rebuilds it through the default
        // Bluetooth adapter.
        return PreferenceStore.loadObject(context, BluetoothDevice.class);
    }

    static void saveDevice(Context context, BluetoothDevice device) {
        PreferenceStore.saveObject(context, device);
    }

    static void clearSavedDevice(Context context) {
        PreferenceStore.removeObject(context, BluetoothDevice.class);
    }

    static void saveFirmwareInfo(Context context) {
        // Captures the five current firmware values in one FirmwareInfo, stored under that class's
        // key, so loadFirmwareInfo can restore them later.
        FirmwareInfo firmwareInfo = new FirmwareInfo(getFirmwareVersion(), getHwVersion(), getModelNo(), getSubCategory(), getCalibStatus());
        PreferenceStore.saveObject(context, firmwareInfo);
        MemeLog.debug("Save FW Version : " + firmwareInfo.getFirmwareVersion());
        MemeLog.debug("Save HW Version : " + firmwareInfo.getHwVersion());
        MemeLog.debug("Save Model No : " + firmwareInfo.getModelNo());
        MemeLog.debug("Save Sub category : " + firmwareInfo.getSubCategory());
        MemeLog.debug("Save Calibration status : " + firmwareInfo.getCalibStatus());
    }

    static void loadFirmwareInfo(Context context) {
        FirmwareInfo firmwareInfo = PreferenceStore.loadObject(context, FirmwareInfo.class);
        // Restores values only when an entry was found and the firmware version still holds "0",
        // so values set since the last reset are not overwritten.
        if (firmwareInfo != null && getFirmwareVersion().equals("0")) {
            setFirmwareVersion(firmwareInfo.getFirmwareVersion());
            setHwVersion(firmwareInfo.getHwVersion());
            setModelNo(firmwareInfo.getModelNo());
            setSubCategory(firmwareInfo.getSubCategory());
            setCalibStatus(firmwareInfo.getCalibStatus());

            MemeLog.debug("Load FW Version : " + firmwareInfo.getFirmwareVersion());
            MemeLog.debug("Load HW Version : " + firmwareInfo.getHwVersion());
            MemeLog.debug("Load Model No : " + firmwareInfo.getModelNo());
            MemeLog.debug("Load Sub category : " + firmwareInfo.getSubCategory());
            MemeLog.debug("Load Calibration status : " + firmwareInfo.getCalibStatus());
        }
    }

    static void clearFirmwareInfo(Context context) {
        // Removes only the stored entry; the in-memory values stay until resetState runs.
        PreferenceStore.removeObject(context, FirmwareInfo.class);
    }

}
