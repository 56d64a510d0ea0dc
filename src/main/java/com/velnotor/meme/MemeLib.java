package com.velnotor.meme;

import android.content.Context;
import android.content.pm.PackageManager;

import com.rallalin.meme.library4cloud.LogUploader;

/**
 * The SDK's start. init signs the app in with its client id and secret, and getInstance gives the
 * instance that the app calls.
 */
public class MemeLib extends MemeBleManager {
    private static MemeLib instance;

    private MemeLib(Context context) {
        super(context);
    }

    /**
     * The client id and secret are what MemeApi sends to the token request. Each call replaces the
     * instance, and with auto-connect on it starts the reconnect scan for the saved device.
     */
    public static synchronized void init(Context context, String clientId, String clientSecret) {
        MemeState.setDeviceName(clientId);
        MemeState.setSerialNumber(clientSecret);
        MemeLib lib = new MemeLib(context);
        LogUploader.initialize(context, clientId, clientSecret, getVersionName(context), lib.getSDKVersion(), clientId);
        instance = lib;
        instance.tryAutoReconnect();
    }

    public static MemeLib getInstance() {
        BleUtils.checkInitialized(instance);
        return instance;
    }

    public void setMemeResponseListener(MemeResponseListener listener) {
        setResponseListener(listener);
    }

    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
