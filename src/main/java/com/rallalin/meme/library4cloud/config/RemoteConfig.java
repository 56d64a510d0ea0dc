/*
 * Combines caller-supplied identifiers, the version from the bundled plist, and the AES key,
 * service settings and per-type log settings parsed from the remote config JSON. The same JSON
 * text is parsed here, again by each part of ServiceConfig and again by PureeLogConfig, so a parse
 * error in any of them propagates out of this constructor.
 */
package com.rallalin.meme.library4cloud.config;

import java.util.List;

import org.json.JSONObject;

import com.rallalin.meme.library4cloud.common.util.JsonUtil;
import com.rallalin.meme.library4cloud.common.util.PlistConfigReader;

public class RemoteConfig {
    private String appId;
    private String appSecret;
    private String appVersion;
    private String sdkVersion;
    private String version;
    private String aesKey;
    private ServiceConfig serviceConfig;
    private List<PureeLogConfig> logConfigs;

    public RemoteConfig(final String appId,
                        final String appSecret,
                        final String appVersion,
                        final String sdkVersion,
                        final String remoteConfig) {

        this.appId = appId;
        this.appSecret = appSecret;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;

        JSONObject obj = new JSONObject(remoteConfig);

        // Comes from the local plist, not the remote JSON, and is an empty string when absent.
        this.version = PlistConfigReader.getValue("version");
        this.aesKey = JsonUtil.optString(obj, "aes_key");
        this.serviceConfig = new ServiceConfig(remoteConfig);
        this.logConfigs = PureeLogConfig.parseLogConfigs(remoteConfig);
    }

    /**
     * RemoteConfigのログ収集設定情報から指定されたログ種別のログ収集設定を返します。
     *
     * @param logType ログ種別
     * @return PureeLogConfig オブジェクト（該当なしの場合はnull）
     */
    public PureeLogConfig findLogConfig(final String logType) {
        // Linear search in puree array order returning the first match; a null logType throws
        // NullPointerException, and entries without log_type never match.
        for (PureeLogConfig config : logConfigs) {
            if (logType.equals(config.getLogType())) {
                return config;
            }
        }
        return null;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppSecret() {
        return this.appSecret;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public String getVersion() {
        return this.version;
    }

    public String getAesKey() {
        return this.aesKey;
    }

    public ServiceConfig getServiceConfig() {
        return this.serviceConfig;
    }
}
