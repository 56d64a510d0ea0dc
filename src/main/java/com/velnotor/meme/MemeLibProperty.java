/*
 * Holds process-wide session and authentication values in static fields, and each one is read or
 * written under the class lock so that threads see current values. The authenticated flag is set
 * apart from the application and SDK flags. isAuthenticated returns only authenticated and uses
 * the other two flags just to log which check failed. getAuthStatus, by contrast, looks only at
 * the application and SDK flags.
 */
package com.velnotor.meme;

import android.util.Log;

class MemeLibProperty {
    /**
     * All three flags start as true and the strings start empty; signature stays null until
     * setSignature runs.
     */
    private static boolean authenticated = true;
    private static String accessToken = "";
    private static String userId = "";
    private static String deviceKey = "";
    private static String sessionId = "";
    private static boolean appAuthenticated = true;
    private static boolean sdkAuthenticated = true;
    private static Byte[] signature;

    static synchronized boolean isAuthenticated() {
        if (!authenticated) {
            if (!appAuthenticated) Log.d("MemeLib", "Application Authentication Failed");
            if (!sdkAuthenticated) Log.d("MemeLib", "SDK Authentication Failed");
        }
        return authenticated;
    }

    /**
     * The application check comes first, so when both flags are false this returns
     * MEME_ERROR_APP_AUTH.
     */
    static synchronized MemeStatus getAuthStatus() {
        if (!appAuthenticated) {
            return MemeStatus.MEME_ERROR_APP_AUTH;
        } else if (!sdkAuthenticated) {
            return MemeStatus.MEME_ERROR_SDK_AUTH;
        } else {
            return MemeStatus.MEME_OK;
        }
    }

    static synchronized void setAuthenticated(boolean authenticated) {
        MemeLibProperty.authenticated = authenticated;
    }

    static synchronized String getAccessToken() {
        return accessToken;
    }

    static synchronized void setAccessToken(String accessToken) {
        MemeLibProperty.accessToken = accessToken;
    }

    static synchronized String getUserId() {
        return userId;
    }

    static synchronized void setUserId(String userId) {
        MemeLibProperty.userId = userId;
    }

    static synchronized String getDeviceKey() {
        return deviceKey;
    }

    static synchronized void setDeviceKey(String deviceKey) {
        MemeLibProperty.deviceKey = deviceKey;
    }

    static synchronized String getSessionId() {
        return sessionId;
    }

    static synchronized void setSessionId(String sessionId) {
        MemeLibProperty.sessionId = sessionId;
    }

    static synchronized boolean isAppAuthenticated() {
        return appAuthenticated;
    }

    static synchronized void setAppAuthenticated(boolean appAuthenticated) {
        MemeLibProperty.appAuthenticated = appAuthenticated;
    }

    static synchronized boolean isSdkAuthenticated() {
        return sdkAuthenticated;
    }

    static synchronized void setSdkAuthenticated(boolean sdkAuthenticated) {
        MemeLibProperty.sdkAuthenticated = sdkAuthenticated;
    }

    /**
     * Returns the stored array itself, so any change the caller makes reaches this shared value.
     */
    static synchronized Byte[] getSignature() {
        return signature;
    }

    static synchronized void setSignature(Byte[] signature) {
        MemeLibProperty.signature = signature;
    }
}
