/*
 * Runs only when the Kinesis upload task completes without error. It turns that task into the
 * success code "0" without inspecting the PutRecordsResult.
 */
package com.rallalin.meme.library4cloud.log.output;

import bolts.Continuation;
import bolts.Task;

import com.amazonaws.services.kinesis.model.PutRecordsResult;

class MarkSuccessContinuation implements Continuation<PutRecordsResult,String> {

    final AbstractCloudOutput owner;

    MarkSuccessContinuation(AbstractCloudOutput owner) {
        this.owner = owner;
    }

    @Override
    public String then(Task<PutRecordsResult> task) throws Exception {
        // 送信成功を示す結果コードを返す。
        return "0";
    }

}
