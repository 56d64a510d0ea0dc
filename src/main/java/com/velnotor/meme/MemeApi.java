/*
 * Calls a fixed HTTPS REST base and feeds the results into MemeState and DataRepository. sendGet
 * and sendPost block on the network and report through a ResponseCallback, so every caller here
 * runs them inside an AsyncTask. requestAccessToken posts client credentials and stores the
 * returned token parts; from either callback it chains to checkSdkVersion, whose callbacks in turn
 * end in applySdkStatus to set the ready flag. The two version checks build their Authorization
 * header from the values that requestAccessToken stored, so they depend on that call having
 * succeeded first. Log upload goes through LogUploader instead of these helpers.
 */
package com.velnotor.meme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import bolts.Continuation;
import bolts.Task;

import com.rallalin.meme.library4cloud.LogUploader;
import com.rallalin.meme.library4cloud.common.exception.LibraryException;
import com.rallalin.meme.library4cloud.log.MemeJsonLogRequest;
import com.rallalin.meme.library4cloud.log.MemeJsonLogResult;

import org.json.JSONException;
import org.json.JSONObject;

final class MemeApi {

    /**
     * Returns false when there is no active network, and also when one exists but is not
     * connected.
     */
    static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService
                        (Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else {
            return false;
        }
    }

    private static String buildUrl(String path, HashMap<String, String> params) {
        // The path is appended to the base as given; only the query parameters added below go
        // through Uri.Builder's encoding.
        String urlBase = "https://api.example/v1/" + path;
        Uri.Builder uriBuilder = Uri.parse(urlBase).buildUpon();
        if (params != null) {
            // Parameter order follows HashMap iteration, so it is not fixed.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return uriBuilder.build().toString();
    }

    /**
     * Null headers leave the connection with its default request properties.
     */
    private static void applyHeaders(HttpsURLConnection connection, HashMap<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    static void sendGet(
            String path, HashMap<String, String> params, HashMap<String, String> headers, ResponseCallback callback) {
        URL url;
        HttpsURLConnection httpsURLConnection = null;
        try {
            url = new URL(buildUrl(path, params));
            // GET is HttpURLConnection's default method, so no method is set here.
            httpsURLConnection = (HttpsURLConnection)url.openConnection();
            applyHeaders(httpsURLConnection, headers);
            httpsURLConnection.connect();

            // The body is read only for codes listed by callback.successCodes, which are 200 and
            // 201 by default.
            if (callback.isSuccessCode(httpsURLConnection.getResponseCode())) {
                InputStream in = httpsURLConnection.getInputStream();
                StringBuffer response = new StringBuffer();
                // Reads in 1024-byte chunks until read returns -1 or 0, decoding each chunk as
                // UTF-8 and appending it.
                while (true) {
                    byte[] readBytes = new byte[1024];
                    int readSize = in.read(readBytes);
                    if (readSize > 0) {
                        String s = new String(Arrays.copyOfRange(readBytes, 0, readSize), "utf-8");
                        response.append(s);
                    } else {
                        break;
                    }
                }
                // A body that is not a JSON object throws JSONException, which is caught below,
                // and then no callback runs.
                JSONObject json = new JSONObject(response.toString());
                if (callback != null) {
                    callback.onSuccess(json);
                }
            } else if (callback.isErrorCode(httpsURLConnection.getResponseCode())) {
                MemeLog.debug("API failed with auth error");
                MemeState.setAppAuthenticated(false);
                MemeState.setSdkAuthenticated(false);
                if (callback != null) {
                    callback.onFailure(httpsURLConnection.getResponseCode());
                }
            } else {
                MemeLog.debug("API failed with other error");
                if (callback != null) {
                    callback.onFailure(httpsURLConnection.getResponseCode());
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static void sendPost(
            String path, HashMap<String, String> params, HashMap<String, String> headers, ResponseCallback callback) {
        try {
            // Splits the built URL at its query; for example base/oauth/token?a=1&b=2 becomes the
            // connection URL base/oauth/token and the form body a=1&b=2, so the encoded parameters
            // travel in the POST body.
            String[] separated = buildUrl(path, params).split("\\?");
            HttpsURLConnection connection = null;
            connection = (HttpsURLConnection)new URL(separated[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // With null or empty params the URL has no '?', so separated holds one element and an
            // empty body is sent.
            if (separated.length == 2) {
                out.write(separated[1].getBytes());
            }
            out.flush();
            out.close();

            // The handling of status codes, body and exceptions below matches sendGet.
            if (callback.isSuccessCode(connection.getResponseCode())) {
                InputStream read = connection.getInputStream();
                StringBuffer response = new StringBuffer();
                while (true) {
                    byte[] readBytes = new byte[1024];
                    int readSize = read.read(readBytes);
                    if (readSize > 0) {
                        String s = new String(Arrays.copyOfRange(readBytes, 0 ,readSize), "utf-8");
                        response.append(s);
                    } else {
                        break;
                    }
                }
                JSONObject json = new JSONObject(response.toString());
                if (callback != null) {
                    callback.onSuccess(json);
                }
            } else if (callback.isErrorCode(connection.getResponseCode())) {
                MemeLog.debug("API failed with auth error");
                MemeState.setAppAuthenticated(false);
                MemeState.setSdkAuthenticated(false);
                if (callback != null) {
                    callback.onFailure(connection.getResponseCode());
                }
            } else {
                MemeLog.debug("API failed with other error");
                if (callback != null) {
                    callback.onFailure(connection.getResponseCode());
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When offline the token request is skipped entirely, so checkSdkVersion and applySdkStatus do
     * not run either.
     */
    static void requestAccessToken(Context context) {
        if (!isNetworkConnected(context)) {
            return;
        }
        ResponseCallback callback = new ResponseCallback() {
            @Override
            void onSuccess(JSONObject json) {
                try {
                    MemeLog.debug("App Auth Successful");
                    // token_type and access_token are kept under these two MemeState setters, and
                    // the version checks later join them with a space to form the Authorization
                    // header.
                    MemeState.setSubCategoryName(json.getString("token_type"));
                    MemeState.setFirmwareVersionText(json.getString("access_token"));
                    MemeState.setAppAuthenticated(true);
                } catch (JSONException e) {
                    MemeLog.debug("App Auth Failed");
                    MemeState.setAppAuthenticated(false);
                    e.printStackTrace();
                }
                // Runs whether or not the JSON parsed, so the SDK check follows every answered
                // token request.
                MemeApi.checkSdkVersion();
            }

            @Override
            void onFailure(int errorCode) {
                MemeLog.debug("App Auth Failed");
                MemeLog.debug("App Auth Failed" + errorCode);
                MemeState.setAppAuthenticated(false);
                // Also called on failure; the SDK request then carries whatever token values
                // MemeState already holds.
                MemeApi.checkSdkVersion();
            }
        };
        // The callback travels as the single varargs element and is read back as callback[0] on
        // the worker thread, where sendPost's blocking I/O takes place.
        new AsyncTask<ResponseCallback, String, String>() {
            @Override
            protected String doInBackground(ResponseCallback... callback) {
                String path = "oauth/token";
                HashMap<String, String> params = new HashMap<>();
                params.put("grant_type", "client_credentials");
                params.put("client_id", MemeState.getDeviceName());
                params.put("client_secret", MemeState.getSerialNumber());
                MemeApi.sendPost(path, params, null, callback[0]);

                return null;
            }
        }.execute(callback);
    }

    static void checkSdkVersion() {
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    MemeLog.debug("SDK Auth Successful");
                    // Both keys must be present as booleans; if either is missing or of another
                    // type, the JSONException goes to the catch, which marks the SDK
                    // unauthenticated before any flag is stored.
                    if (json.getBoolean("latest_version_exists")) {
                        MemeLog.debug("SDK latest version exists");
                    }
                    if (json.getBoolean("requires_update")) {
                        MemeLog.debug("SDK requires update");
                    }
                    MemeState.setSdkAuthenticated(true);
                    MemeState.setFwUpdateNeeded(json.getBoolean("requires_update"));
                    MemeState.setUpdateFlag(json.getBoolean("latest_version_exists"));
                } catch (JSONException e) {
                    MemeLog.debug("SDK Auth Failed");
                    MemeState.setSdkAuthenticated(false);
                }
                MemeApi.applySdkStatus();
            }

            @Override
            public void onFailure(int errorCode) {
                MemeLog.debug("SDK Auth Failed");
                MemeLog.debug("SDK Auth Failed" + errorCode);
                // A 404 still counts as SDK-authenticated, while every other failure code clears
                // the flag.
                if (errorCode == 404) {
                    MemeState.setSdkAuthenticated(true);
                } else {
                    MemeState.setSdkAuthenticated(false);
                }
                MemeApi.applySdkStatus();
            }
        };
        new AsyncTask<ResponseCallback, String, String>() {
            @Override
            protected String doInBackground(ResponseCallback... callback) {
                String sdkVersion = "1.2.0";
                // Dots are written as %2E, so 1.2.0 becomes 1%2E2%2E0.
                String path = "sdks/android/" + sdkVersion.replaceAll("\\.", "%2E");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MemeState.getSubCategoryName() + " " + MemeState.getFirmwareVersionText());
                headers.put("Accept", "application/json");
                MemeApi.sendGet(path, null, headers, callback[0]);

                return null;
            }
        }.execute(callback);
    }


    /**
     * MemeState.checkStatus alone decides the outcome; the device's repository entry and the ready
     * flag are set to the same boolean.
     */
    static void applySdkStatus() {
        if (MemeState.checkStatus() == MemeStatus.MEME_OK) {
            DataRepository.getInstance().updateDeviceStatus(MemeState.getDeviceName(), true);
            MemeState.setReady(true);
        } else {
            DataRepository.getInstance().updateDeviceStatus(MemeState.getDeviceName(), false);
            MemeState.setReady(false);
        }
    }

    static void checkMemeVersion(Context context) {
        // When offline, the method returns without touching the update flags or the ready flag.
        if (!isNetworkConnected(context)) {
            return;
        }
        ResponseCallback callback = new ResponseCallback() {
            @Override
            void onSuccess(JSONObject json) {
                try {
                    // Both update flags are stored first; if MemeState then reports an update as
                    // needed, ready is cleared, and otherwise ready is left as it was.
                    MemeState.setUpdateFlag(json.getBoolean("latest_version_exists"));
                    MemeState.setFwUpdateNeeded(json.getBoolean("requires_update"));
                    if (MemeState.isFwUpdateNeeded()) {
                        MemeState.setReady(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures leave all MemeState flags unchanged.
            @Override
            void onFailure(int errorCode) {
            }
        };
        new AsyncTask<ResponseCallback, String, String>() {
            @Override
            protected String doInBackground(ResponseCallback... callback) {
                // Both the model number and the firmware version go into the path, and only the
                // version's dots are escaped.
                String path = "meme/" + MemeState.getModelNo() + "/" + MemeState.getFirmwareVersion().replaceAll("\\.", "%2E");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MemeState.getSubCategoryName() + " " + MemeState.getFirmwareVersionText());
                headers.put("Accept", "application/json");
                MemeApi.sendGet(path, null, headers, callback[0]);

                return null;
            }

        }.execute(callback);
    }

    /**
     * Runs without a network check; the upload completes asynchronously through LogUploader's
     * Task, and the continuation only logs the outcome.
     */
    static void uploadLog(String mac, MemeStandardData data) {

        MemeJsonLogRequest request = new MemeJsonLogRequest();
        request.setOsVersion(Build.VERSION.SDK_INT + "");
        request.setMacAddress(mac);
        request.setDeviceFwVersion(MemeState.getFirmwareVersion());
        request.setDeviceHwVersion(String.valueOf(MemeState.getHwVersion()));
        request.setModelType(MemeState.getModelNo());
        request.setJsonLog(EventDataMapper.toJsonLog(data));
        LogUploader.sendLog(request).continueWith(new Continuation<MemeJsonLogResult, Void>() {
            @Override
            public Void then(Task<MemeJsonLogResult> task) {
                if(task.getError() == null) {
                    MemeJsonLogResult result = task.getResult();
                    MemeLog.debug(String.format("status = %s", result.getStatus()));

                } else {
                    // The error is cast to LibraryException to read its error and description
                    // fields for the log.
                    LibraryException exception = (LibraryException) task.getError();
                    MemeLog.debug(String.format("error = %s, errorDescription = %s",
                            exception.getError(), exception.getErrorDescription()));
                }
                return null;
            }
        });
    }

    /**
     * Unlike the version checks, the Authorization header here pairs the token type with
     * MemeState.getDeviceId. There is no network check, and the caller's callback receives the
     * result or the failure code.
     */
    static void fetchFocusAverages(ResponseCallback callback) {
        new AsyncTask<ResponseCallback, String, String>() {
            @Override
            protected String doInBackground(ResponseCallback... callback) {
                String path = "users/me/focus_averages";
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MemeState.getSubCategoryName() + " " + MemeState.getDeviceId());
                headers.put("Accept", "application/json");
                MemeApi.sendGet(path, null, headers, callback[0]);

                return null;
            }
        }.execute(callback);
    }

}
