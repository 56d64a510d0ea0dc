/*
 * Final continuation of emit, reporting the batch outcome to Puree's AsyncResult. Codes "0" and
 * "1" are reported as success and any other code as failure. An error still present at this point
 * is logged and sent as a system log, then reported as success.
 */
package com.rallalin.meme.library4cloud.log.output;

import bolts.Continuation;
import bolts.Task;

import com.cookpad.puree.async.AsyncResult;
import com.google.gson.JsonArray;

class SendResultContinuation implements Continuation<String,Void> {

    final AbstractCloudOutput owner;
    final JsonArray logArray;
    final AsyncResult result;

    SendResultContinuation(AbstractCloudOutput owner, JsonArray logArray, AsyncResult result) {
        this.owner = owner;
        this.logArray = logArray;
        this.result = result;
    }

    @Override
    public Void then(Task<String> task) throws Exception {
        // handleSendResult has already turned preparation and upload errors into codes, so an
        // error here was thrown by handleSendResult or FinishLogContinuation.
        if(task.getError() != null) {
            // 例外発生時はシステムログを送信したうえで成功として扱う。
            owner.logError(logArray, task.getError());
            result.success();
        } else {
            // 結果コードが"0"または"1"なら成功、それ以外は失敗として通知する。
            String resultCode = task.getResult();
            if(owner.isValidResultCode(resultCode)) {
                result.success();
            } else {
                result.fail();
            }
        }
        return null;
    }

}
