/*
 * Buffers received JSON logs in Puree storage and sends them in batches through the subclass's
 * emit(JsonArray, AsyncResult). receive queues an insert on the executor and starts the retry
 * scheduler. The scheduled task calls flush, which runs flushSync on the executor. flushSync takes
 * the storage lock, selects up to logsPerRequest records and emits them. On success it deletes
 * them and repeats until nothing is left; on failure it keeps them and asks the scheduler to retry
 * later. initialize must run before receive or flush, because it sets the executor and the
 * scheduler.
 */
package com.rallalin.meme.library4cloud.log.output;

import android.os.Looper;

import com.cookpad.puree.PureeLogger;
import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.internal.PureeVerboseRunnable;
import com.cookpad.puree.outputs.PureeBufferedOutput;
import com.cookpad.puree.storage.Records;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallalin.meme.library4cloud.common.CommonLogger;
import com.rallalin.meme.library4cloud.log.internal.RetryScheduler;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * 出力をバッファリングした後、一括に送信する出力クラス。
 */
@ParametersAreNonnullByDefault
public abstract class BufferedLogOutput extends PureeBufferedOutput {

    /**
     * 送信を再試行するスケジューラ。
     */
    RetryScheduler retryScheduler;

    /**
     * ログ送信を行うエグゼキュータ。
     */
    ScheduledExecutorService executor;

    /**
     * 初期化処理を行う。
     *
     * @param logger ロガー
     */
    @Override
    public void initialize(PureeLogger logger) {
        // Parent initialisation runs before this class reads the logger's executor and builds the
        // scheduler.
        super.initialize(logger);

        this.executor = logger.getExecutor();
        // The scheduled task calls flush, not flushSync, so the send is again queued on the
        // executor.
        retryScheduler = new RetryScheduler(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, conf.getFlushIntervalMillis(), conf.getMaxRetryCount(), this.executor);

        // Records already in storage are sent right away, on the calling thread.
        flushSync();
    }

    /**
     * ログをまとめて送信する処理を実装する。
     *
     * @param jsons 送信ログ一覧
     * @param callback 結果イベント
     */
    public abstract void emit(JsonArray jsons, AsyncResult callback);

    /**
     * 1件のログ出力。
     *
     * @param json ログ
     */
    public void emit(JsonObject json) {
    }

    /**
     * 受け取ったJSONログを、ログ出力用テーブルDBに追加保存し、スケジュールを開始する。
     *
     * @param json ログ
     */
    public void receive(final JsonObject json) {
        // The filter and the insert are queued, so receive returns at once. A null from
        // applyFilters drops the log.
        executor.execute(new PureeVerboseRunnable(new Runnable() {
            @Override
            public void run() {
                JsonObject filteredData = applyFilters(json);
                if (filteredData != null) {
                    CommonLogger.debug("ローカルストレージにログを追加します。ThreadId = %d, ThreadName = %s, UIThread = %b",
                        android.os.Process.myTid(), Thread.currentThread().getName(),
                        (Looper.myLooper() == Looper.getMainLooper()));
                    storage.insert(type(), filteredData);
                }
            }
        }));

        // While a flush is already pending, start does nothing, so a burst of logs leads to one
        // scheduled flush.
        retryScheduler.start();
    }

    /**
     * 送信処理をエグゼキュータ上で実行する。
     */
    public void flush() {
        executor.execute(new PureeVerboseRunnable(new Runnable() {
            @Override
            public void run() {
                flushSync();
            }
        }));
    }

    /**
     * 送信処理を行う。ロックをかけて、選択された範囲のレコードが送信された後に
     * 削除を行う。
     */
    public void flushSync() {
        // If the lock is held, this call sends nothing and simply returns.
        if (!storage.lock()) {
            return;
        }

        final Records records = selectRecords();
        // The lock must be released on this path, or every later flushSync would fail to lock.
        if (records.isEmpty()) {
            storage.unlock();
            return;
        }

        emit(records.getJsonLogs(), new AsyncResult() {
            @Override
            public void success() {
                // Success ends the retry cycle, so the next receive starts with the shortest
                // delay.
                retryScheduler.reset();
                storage.delete(records);
                storage.unlock();

                // The recursion drains the backlog batch by batch. For example, 250 records with
                // 100 per request are sent as 100, 100 and 50, then the empty select stops it.
                flushSync();
            }

            @Override
            public void fail() {
                // The records are not deleted and stay for the next attempt. retryLater either
                // schedules another flush with a longer delay or resets when retries are used up.
                retryScheduler.retryLater();
                storage.unlock();
            }
        });
    }

    /**
     * レコードの選択を行う。Storageが保有している実態のメソッドを呼ぶ。
     *
     * @return レコード一覧
     */
    private Records selectRecords() {
        // conf.getLogsPerRequest() caps the size of each batch.
        return storage.select(type(), conf.getLogsPerRequest());
    }
}
