/*
 * Upload step of the send chain. It refreshes the remote config when one is due, then serializes
 * each id group into JSON strings and puts them all to the configured Kinesis stream in one call.
 * Because it reads owner.config after the refresh, the credentials, versions and stream name come
 * from the config in force after any update.
 */
package com.rallalin.meme.library4cloud.log.output;

import bolts.Continuation;
import bolts.Task;

import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.rallalin.meme.library4cloud.common.CommonLogger;
import com.rallalin.meme.library4cloud.common.aws.KinesisPublisher;
import com.rallalin.meme.library4cloud.config.RemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class KinesisUploadContinuation implements Continuation<Void,Task<PutRecordsResult>> {

    final AbstractCloudOutput owner;
    final Map<String, JsonArray> logsById;

    KinesisUploadContinuation(AbstractCloudOutput owner, Map<String, JsonArray> logsById) {
        this.owner = owner;
        this.logsById = logsById;
    }

    @Override
    public Task<PutRecordsResult> then(Task<Void> task) throws Exception {
        // fetchConfig returns null when the interval has not passed or no configuration came back,
        // and the current config stays in use.
        RemoteConfig nextConfig = owner.fetchConfig(owner.config, owner.lastConfigTime, owner.configInterval);
        if(nextConfig != null) {
            owner.applyConfig(nextConfig);
        }
        // total counts id groups, not records.
        final int total = logsById.size();
        CommonLogger.debug("total = %d", total);
        String accessKey = owner.config.getServiceConfig().getCredentials().getAccessKeyId();
        String secretKey = owner.config.getServiceConfig().getCredentials().getSecretAccessKey();
        String sessionToken = owner.config.getServiceConfig().getCredentials().getSessionToken();
        // Credentials come from the current config's service settings, including a session token,
        // so a refreshed config also renews the Kinesis credentials.
        KinesisPublisher publisher = new KinesisPublisher(accessKey, secretKey, sessionToken);

        Map<String,List<String>> streams = new HashMap<String,List<String>>();
        ObjectMapper mapper = new ObjectMapper();
        Set<String> ids = logsById.keySet();
        for(String id : ids) {
            JsonArray jsonArray = logsById.get(id);
            // Each group is built with its decrypted id, and with the versions and AES key of the
            // current config.
            List<Map<String,Object>> maps = owner.buildRecords
                    (id, owner.config.getAppId(), owner.config.getAppVersion(), owner.config.getSdkVersion(), owner.config.getVersion(), jsonArray, owner.config.getAesKey());
            List<String> strings = new ArrayList<String>();
            for(Map<String,Object> map : maps) {
                // Each record map becomes one JSON string; a serialization failure throws and
                // fails the upload step.
                String logStr = mapper.writeValueAsString(map);
                CommonLogger.debug(String.format("kinesisLog = %s", logStr));
                strings.add(logStr);
            }
            // streams keeps the same keys as logsById.
            streams.put(id, strings);
        }
        // Kinesisへアップロードする。
        return publisher.putRecords(owner.config.getServiceConfig().getKinesis().getStreamName(), streams);
    }

}
