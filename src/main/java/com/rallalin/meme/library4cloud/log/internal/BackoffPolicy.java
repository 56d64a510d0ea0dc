package com.rallalin.meme.library4cloud.log.internal;

import java.util.Random;

/**
 * リトライ間隔を決めるバックオフポリシー。
 */
public class BackoffPolicy {

    /**
     * 最大遅延時間。
     */
    private final int maxDelayMillis;

    /**
     * 最大リトライ回数。
     */
    private final int maxRetryCount;

    /**
     * 現在の再試行回数。
     */
    private int retryCount = 0;

    /**
     * バックオフポリシー新規生成。
     *
     * @param maxDelayMillis 最大遅延時間
     * @param maxRetryCount 最大リトライ回数
     */
    public BackoffPolicy(int maxDelayMillis, int maxRetryCount) {
        this.maxDelayMillis = maxDelayMillis;
        this.maxRetryCount = maxRetryCount;
    }

    /**
     * Check if the next retry count is within limit.
     *
     * @return true if retries are left. false if reaches limit of max retry
     */
    public boolean hasRetriesLeft() {
        // With maxRetryCount 3, this is true for retryCount 0, 1 and 2.
        return maxRetryCount - retryCount > 0;
    }

    /**
     * 現在のリトライ回数を 1 増やす。
     */
    public void incrementRetryCount() {
        retryCount++;
    }

    /**
     * 現在のリトライ回数を 0 にリセットする。
     */
    public void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Next delay is a random number between half of maxDelayMillis and maxDelayMillis.
     * If the retry count is not zero, it is multiplied by (retry count + 1).
     *
     * @return next delay time in millisec.
     */
    public long nextDelayMillis() {
        if (retryCount == 0) {
            // For example, with maxDelayMillis 1000 the first delay falls in 500–1000 ms.
            return randomBetween(maxDelayMillis/2, maxDelayMillis);
        } else {
            // At retryCount 2 the 500–1000 range is tripled, giving 1500–3000 ms.
            return randomBetween(maxDelayMillis/2, maxDelayMillis)*(retryCount+1);
        }
    }

    /**
     * 指定した範囲内で数値をランダムに返す。
     *
     * @param min 下限値
     * @param max 上限値
     * @return 範囲内のランダム値
     */
    private int randomBetween(int min, int max) {
        Random random = new Random();
        // The +1 makes max inclusive. maxDelayMillis 0 always yields 0.
        return min + random.nextInt(max - min + 1);
    }
}
