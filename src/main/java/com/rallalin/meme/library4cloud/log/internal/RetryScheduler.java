/*
 * Runs a task once after a backoff delay and, each time retryLater is called, reschedules it with
 * a longer delay until the retry limit is used up. A non-null scheduledFuture marks an active
 * cycle, so start does nothing until reset or exhaustion clears it. The caller must end each run
 * with reset on success or retryLater on failure. For example, with intervalMillis 1000 and
 * maxRetryCount 3, the delays are 500–1000 ms, then 1000–2000, 1500–3000 and 2000–4000; the next
 * retryLater resets instead.
 */
package com.rallalin.meme.library4cloud.log.internal;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * バックオフポリシーに従ってタスクの実行をスケジュールするクラス。
 */
public class RetryScheduler {
    /**
     * Holds the retry count that sets each delay.
     */
    private BackoffPolicy backoff;
    private ScheduledExecutorService executor;
    /**
     * null means idle.
     */
    private ScheduledFuture<?> scheduledFuture;
    private Runnable task;

    /**
     * 指定したタスクを遅延実行させるスケジュールクラス生成。
     *
     * @param task 実行タスク
     * @param intervalMillis 最大遅延時間
     * @param maxRetryCount 最大リトライ回数
     * @param executor 実際にスレッドを動かすexecutor
     */
    public RetryScheduler(Runnable task, int intervalMillis, int maxRetryCount, ScheduledExecutorService executor) {
        this.backoff = new BackoffPolicy(intervalMillis, maxRetryCount);
        this.executor = executor;
        this.task = task;
        this.scheduledFuture = null;
    }

    /**
     * スケジュールを開始する。
     */
    public synchronized void start() {
        // Ignoring start while a run is pending keeps repeated calls, such as one per received
        // log, from resetting the count or pushing the run later.
        if (scheduledFuture != null) {
            return;
        }

        // A new cycle begins with retry count 0, which gives the shortest delay range.
        backoff.resetRetryCount();
        scheduleNext();
    }

    /**
     * 次の実行スケジュールを予約する。
     */
    private void scheduleNext() {
        if (scheduledFuture != null) {
            // cancel(false) stops only a run that has not started yet; a running task is not
            // interrupted.
            scheduledFuture.cancel(false);
        }
        // The delay is read after any increment. At retry count 2 with max 1000, it is a random
        // 500–1000 multiplied by 3.
        scheduledFuture = this.executor.schedule(task, backoff.nextDelayMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * スケジュールを解除し、リトライ回数をリセットする。
     */
    public synchronized void reset() {
        // The reference is dropped without cancelling, which lets the next start schedule a new
        // run.
        scheduledFuture = null;
        backoff.resetRetryCount();
    }

    /**
     * リトライ回数が残っていれば再実行を予約し、なければリセットする。
     */
    public synchronized void retryLater() {
        // hasRetriesLeft compares the current count with the maximum before the increment. With
        // maxRetryCount 3, this branch is taken three times.
        if (backoff.hasRetriesLeft()) {
            backoff.incrementRetryCount();
            scheduleNext();
        } else {
            // Once retries are used up the scheduler goes idle, and the next start begins a fresh
            // cycle.
            reset();
        }
    }
}
