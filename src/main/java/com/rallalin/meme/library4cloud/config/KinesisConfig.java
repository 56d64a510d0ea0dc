/*
 * Reads the stream name from aws.kinesis.stream_name, leaving it null when any level is missing;
 * invalid JSON throws JSONException.
 */
package com.rallalin.meme.library4cloud.config;

import org.json.JSONObject;

import com.rallalin.meme.library4cloud.common.util.JsonUtil;

public class KinesisConfig {
    private String streamName;

    public KinesisConfig(final String remoteConfig) {
        JSONObject obj = new JSONObject(remoteConfig);
        JSONObject awsObj = JsonUtil.optJsonObject(obj, "aws");
        JSONObject kinesisObj = JsonUtil.optJsonObject(awsObj, "kinesis");
        this.streamName = JsonUtil.optString(kinesisObj, "stream_name");
    }

    public String getStreamName() {
        return streamName;
    }
}
