/*
 * Reads the bucket name and maximum byte length from aws.s3 in the remote config JSON.
 */
package com.rallalin.meme.library4cloud.config;

import org.json.JSONObject;

import com.rallalin.meme.library4cloud.common.util.JsonUtil;

public class S3Config {
    private String bucketName;
    private long maxByteLength;

    public S3Config(final String remoteConfig) {
        JSONObject obj = new JSONObject(remoteConfig);
        JSONObject awsObj = JsonUtil.optJsonObject(obj, "aws");
        JSONObject s3Obj = JsonUtil.optJsonObject(awsObj, "s3");
        this.bucketName = JsonUtil.optString(s3Obj, "bucket_name");
        // Unlike the bucket name, this requires aws.s3 and max_byte_length to exist; a missing
        // aws.s3 throws NullPointerException.
        this.maxByteLength = s3Obj.getLong("max_byte_length");
    }
}
