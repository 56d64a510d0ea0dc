package com.velnotor.meme;

import org.json.JSONObject;

abstract class ResponseCallback {
    /**
     * Returns success status codes
     * @return success status codes
     */
    int[] successCodes() {
        return new int[]{200, 201};
    }

    /**
     * Returns error status codes
     * @return error status codes
     */
    int[] errorCodes() {
        return new int[]{400, 401, 403};
    }

    /**
     * Determines whether the response is succeeded or not
     * @param statusCode the response status code
     * @return whether the response status code is contained in success status codes
     */
    boolean isSuccessCode(int statusCode) {
        for (int code : successCodes()) {
            if (code == statusCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether the response is failed or not
     * @param statusCode the response status code
     * @return whether the response status code is contained in error status codes
     */
    boolean isErrorCode(int statusCode) {
        for (int code : errorCodes()) {
            if (code == statusCode) {
                return true;
            }
        }
        return false;
    }

    abstract void onSuccess(JSONObject json);
    abstract void onFailure(int errorCode);
}
