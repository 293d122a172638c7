/*
 * Sets a 10 second timeout with zero retries, so one timed-out attempt fails the request at once.
 */
package jp.alvenor.bijinpass.api;

import com.android.volley.DefaultRetryPolicy;

/**
 * 画像取得用のリトライポリシー（タイムアウトを延ばし、Volley側での再送はしない）
 */
public class ExRetryPolicy extends DefaultRetryPolicy {

    /** タイムアウト(ms) */
    private static final int TIMEOUT_MS = 10000;

    public ExRetryPolicy() {
        super(TIMEOUT_MS, 0, DEFAULT_BACKOFF_MULT);
    }
}
