/*
 * Holds the log collection settings for one log type, built from one entry of the remote config's
 * puree array. parseLogConfigs parses the JSON text and builds one instance per element, keeping
 * array order. Only log_type may be absent; the numeric settings are required.
 */
package com.rallalin.meme.library4cloud.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.rallalin.meme.library4cloud.common.util.JsonUtil;

public class PureeLogConfig {
    private String logType;
    private int flushInterval;
    private int logLimit;
    private int maxRetryCount;
    private int retentionPeriod;
    private int logSize;
    private int configAcquisitionInterval;

    public PureeLogConfig(final JSONObject obj) {
        this.logType = JsonUtil.optString(obj, "log_type");
        // getInt throws JSONException when a key is missing or not numeric, so one incomplete
        // entry fails the whole parse; obj must be non-null here even though optString above
        // accepts null.
        this.flushInterval = obj.getInt("flush_interval");
        this.logLimit = obj.getInt("log_limit");
        this.maxRetryCount = obj.getInt("max_retry_count");
        this.retentionPeriod = obj.getInt("retention_period");
        this.logSize = obj.getInt("log_size");
        this.configAcquisitionInterval = obj.getInt("config_acquisition_interval");
    }

    public static List<PureeLogConfig> parseLogConfigs(final String remoteConfig) {
        List<PureeLogConfig> configs = new ArrayList<PureeLogConfig>();

        JSONObject obj = new JSONObject(remoteConfig);
        // A missing puree key throws JSONException, while an empty array yields an empty list.
        JSONArray puree = obj.getJSONArray("puree");
        for (int i = 0; i < puree.length(); ++i) {
            JSONObject logObj = puree.getJSONObject(i);
            PureeLogConfig logConfig = new PureeLogConfig(logObj);
            configs.add(logConfig);
        }

        return configs;
    }

    public String getLogType() {
        return logType;
    }

    public int getFlushInterval() {
        return this.flushInterval;
    }

    public int getLogLimit() {
        return this.logLimit;
    }

    public int getMaxRetryCount() {
        return this.maxRetryCount;
    }

    public int getRetentionPeriod() {
        return this.retentionPeriod;
    }

    public int getLogSize() {
        return this.logSize;
    }

    public int getConfigAcquisitionInterval() {
        return this.configAcquisitionInterval;
    }
}
