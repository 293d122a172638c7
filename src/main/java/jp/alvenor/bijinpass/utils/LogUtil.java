package jp.alvenor.bijinpass.utils;

import android.util.Log;

/**
 * ログ出力ユーティリティクラス（android.util.Log へ出力する）
 */
public class LogUtil {

    /** タグを指定しない場合のタグ */
    private static final String TAG = "bijinpass";

    /**
     * デバッグログ
     *
     * @param tag タグ
     * @param msg メッセージ
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * エラーログ
     *
     * @param tag タグ
     * @param msg メッセージ
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * エラーログ（タグなし）
     *
     * @param msg メッセージ
     */
    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * エラーログ（例外つき、タグなし）
     *
     * @param msg メッセージ
     * @param tr  例外
     */
    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
