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

/**
 * Refreshes the config if due, serializes each group to JSON strings and uploads all of them to
 * one stream.
 */
class KinesisUploadContinuation implements Continuation<Void,Task<PutRecordsResult>> {

    final AbstractCloudOutput owner;
    final Map logsByType;

    KinesisUploadContinuation(AbstractCloudOutput owner, Map logsByType) {
        this.owner = owner;
        this.logsByType = logsByType;
    }

    @Override
    public Task<PutRecordsResult> then(Task<Void> task) throws Exception {
        // Fetched before the AWS settings are read, so new credentials apply to this upload. A
        // null result keeps the current config.
        RemoteConfig nextConfig = owner.fetchConfig(owner.config, owner.lastFlushTime, owner.tokenLifetime);
        if(nextConfig != null) {
            owner.applyConfig(nextConfig);
        }
        // Counts groups, not records.
        final int total = logsByType.size();
        CommonLogger.debug("total = %d", total);
        String accessKey = owner.config.getServiceConfig().getCredentials().getAccessKeyId();
        String secretKey = owner.config.getServiceConfig().getCredentials().getSecretAccessKey();
        String sessionToken = owner.config.getServiceConfig().getCredentials().getSessionToken();
        KinesisPublisher publisher = new KinesisPublisher(accessKey, secretKey, sessionToken);

        Map<String,List<String>> streams = new HashMap<String,List<String>>();
        ObjectMapper mapper = new ObjectMapper();
        Set<String> actualTypes = logsByType.keySet();
        // The keys are the decrypted ids from groupById. Each key is passed as buildRecords' first
        // argument.
        for(String type : actualTypes) {
            JsonArray jsonArray = (JsonArray) logsByType.get(type);
            List<Map<String,Object>> maps = owner.buildRecords
                    (type, owner.config.getAppId(), owner.config.getStage(), owner.config.getEndpoint(), owner.config.getVersion(), jsonArray, owner.config.getAesKey());
            List<String> strings = new ArrayList<String>();
            for(Map<String,Object> map : maps) {
                String logStr = mapper.writeValueAsString(map);
                CommonLogger.debug(String.format("kinesisLog = %s", logStr));
                strings.add(logStr);
            }
            // streams keeps the same keys as logsByType.
            streams.put(type, strings);
        }
        // Kinesisへアップロードする。
        return publisher.putRecords(owner.config.getServiceConfig().getKinesis().getStreamName(), streams);
    }

}
