/*
 * Extracts the access key id, secret access key and session token from the remote config JSON
 * under aws.credentials. Because each JsonUtil lookup passes null through, a missing aws or
 * credentials object leaves all three fields null, while text that is not valid JSON throws
 * JSONException here.
 */
package com.rallalin.meme.library4cloud.config;

import org.json.JSONObject;

import com.rallalin.meme.library4cloud.common.util.JsonUtil;

public class AwsCredentials {
    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;

    public AwsCredentials(final String remoteConfig) {
        JSONObject obj = new JSONObject(remoteConfig);
        JSONObject awsObj = JsonUtil.optJsonObject(obj, "aws");
        JSONObject awsCredentialsObj = JsonUtil.optJsonObject(awsObj, "credentials");
        accessKeyId = JsonUtil.optString(awsCredentialsObj, "access_key_id");
        secretAccessKey = JsonUtil.optString(awsCredentialsObj, "secret_access_key");
        sessionToken = JsonUtil.optString(awsCredentialsObj, "session_token");
    }

    public String getAccessKeyId() {
        return this.accessKeyId;
    }

    public String getSecretAccessKey() {
        return this.secretAccessKey;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }
}
