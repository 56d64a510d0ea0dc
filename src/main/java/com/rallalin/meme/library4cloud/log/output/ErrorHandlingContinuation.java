/*
 * Second step of the send chain: passes the preparation task, failed or not, with the original
 * batch to handleSendResult, which turns it into a result code.
 */
package com.rallalin.meme.library4cloud.log.output;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonArray;

class ErrorHandlingContinuation implements Continuation<String,Task<String>> {

    final AbstractCloudOutput owner;
    final JsonArray logArray;

    ErrorHandlingContinuation(AbstractCloudOutput owner, JsonArray logArray) {
        this.owner = owner;
        this.logArray = logArray;
    }

    @Override
    public Task<String> then(Task<String> task) throws Exception {
        return owner.handleSendResult(task, logArray);
    }

}
