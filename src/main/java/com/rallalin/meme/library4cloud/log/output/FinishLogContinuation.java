/*
 * Last step of the send chain before the result goes to Puree. It logs the output label, the
 * number of records in the original batch, the status text for the result code, and the time since
 * sendLogs started.
 */
package com.rallalin.meme.library4cloud.log.output;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonArray;
import com.rallalin.meme.library4cloud.common.CommonLogger;
import com.rallalin.meme.library4cloud.common.constant.CodeMessages;
import com.rallalin.meme.library4cloud.common.util.ElapsedTimer;

class FinishLogContinuation implements Continuation<String,Task<String>> {

    final AbstractCloudOutput owner;
    final JsonArray logArray;
    final ElapsedTimer stopwatch;

    FinishLogContinuation(AbstractCloudOutput owner, JsonArray logArray, ElapsedTimer stopwatch) {
        this.owner = owner;
        this.logArray = logArray;
        this.stopwatch = stopwatch;
    }

    @Override
    public Task<String> then(Task<String> task) throws Exception {
        // 送信の終了と消費時間を出力する。
        CommonLogger.info(String.format("%sのクラウド送信処理を終了します。 処理件数: %d件, 処理結果: %s, 処理時間: %dms",
                owner.getOutputLabel(), logArray.size(), CodeMessages.getStatusMessage(task.getResult()), stopwatch.getElapsedMillis()));
        // Passing on the same task keeps its result code for SendResultContinuation.
        return task;
    }

}
