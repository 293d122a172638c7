/*
 * Turns a failed Volley request into user-facing feedback on the calling activity, with one
 * variant using toasts and one, for upload calls, using OK dialogs. Both sort the error the same
 * way. Transport failures (network, no connection, timeout) get a network message. Errors without
 * an HTTP response get a generic message. HTTP errors have their body decoded into ErrorInfo with
 * Gson. A 401 whose body names the error "invalid_token" leads to a dialog that sends the user to
 * LoginActivity and finishes the activity, and the toast variant also blanks the stored access
 * token first.
 */
package jp.alvenor.bijinpass.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.Map;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.data.ErrorInfo;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.view.LoginActivity;

/**
 * 共通エラーユーティリティクラス
 */
public class ApiErrorUtils {
    /**
     * Both methods take their own TAG parameter, which hides this field inside them.
     */
    private static final String TAG = ApiErrorUtils.class.getSimpleName();

    /**
     * APIの共通エラーレスポンス処理（Toast表示）
     *
     * @param error エラー
     */
    public static void commonErrorResponse(VolleyError error, final Activity activity, String TAG) {
        LogUtil.d(TAG, "error : " + error);
        // Transport errors are matched by type before networkResponse is looked at, so they get
        // the network message whether or not a response is attached.
        if (error instanceof NetworkError || error instanceof NoConnectionError
                || error instanceof TimeoutError) {
            LogUtil.d(TAG, "通信系エラー");
            Toast.makeText(activity, activity.getString(R.string.error_msg_network), Toast
                    .LENGTH_LONG).show();
        } else {

            // With no response there is no status code or body to inspect, so only the generic
            // message can be shown.
            if (error.networkResponse == null) {
                Toast.makeText(activity, activity.getString(R.string.error_msg_unexpected), Toast
                        .LENGTH_LONG).show();
            } else {
                int errorCode = error.networkResponse.statusCode;
                String errorString = null;
                ErrorInfo errorData = null;
                try {
                    // The body is decoded with the charset from the Content-Type header, and
                    // Volley falls back to ISO-8859-1 when none is given; any decoding or JSON
                    // failure is only logged and leaves errorData null, which later routes to the
                    // generic-message branch.
                    errorString = new String(error.networkResponse.data, HttpHeaderParser
                            .parseCharset(error.networkResponse.headers));
                    Gson gson = new Gson();
                    errorData = gson.fromJson(errorString, ErrorInfo.class);
                } catch (Exception e) {
                    LogUtil.e("APIのエラーレスポンスの解析に失敗しました。", e);
                }

                LogUtil.d(TAG, "onErrorResponse errorCode: " + errorCode);
                if (errorData != null) {
                    LogUtil.d(TAG, "onErrorResponse error: " + errorData.getError());
                    LogUtil.d(TAG, "onErrorResponse error: " + errorData
                            .getError_description());
                }
                // 無効なアクセストークンの場合
                if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED && errorData != null
                        && "invalid_token".equals(errorData.getError())) {

                    // アクセストークンの破棄
                    SharedPreferences mSharedPreferences = activity.getSharedPreferences(activity
                                    .getString(R.string.key_auth_info),
                            Context.MODE_PRIVATE);
                    // Writing an empty string instead of removing the key means later reads, such
                    // as the one in ApiUtils.requestImagePath, get an empty token rather than
                    // their fallback value; commit() writes synchronously, so the token is blank
                    // before the dialog appears.
                    SharedPreferences.Editor prefsPrivateEditor = mSharedPreferences.edit();
                    prefsPrivateEditor.putString(activity.getString(R.string
                            .key_access_token), "");
                    prefsPrivateEditor.commit();

                    // The dialog has no title, and the activity is left open until the click
                    // listener runs, so the user sees the token message before being moved on.
                    AlertDialogUtil.showSimpleOkDialog(activity, null, activity.getString(R.string
                                    .error_msg_token),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // LoginActivity is started before finish(), and the dialog is
                                    // dismissed first so it is not left attached to a finishing
                                    // activity.
                                    Intent intent = new Intent(activity, LoginActivity.class);
                                    activity.startActivity(intent);
                                    dialog.dismiss();
                                    activity.finish();
                                }
                            });
                } else {
                    // Covers every other HTTP error, including a 401 with a different error code
                    // or a body that could not be parsed.
                    Toast.makeText(activity, activity.getString(R.string.error_msg_unexpected),
                            Toast.LENGTH_LONG).show();

                    // Headers and the raw body are logged for diagnosis only; here the body is
                    // decoded as UTF-8 regardless of the charset used for parsing above.
                    Map<String, String> headers = error.networkResponse.headers;
                    for (Object key : headers.keySet()) {
                        LogUtil.d(TAG, "Header " + key + " : " + headers.get(key));
                    }
                    try {
                        LogUtil.d(TAG, "DATA : " + new String(error.networkResponse.data, "UTF-8"));
                    } catch (Exception e) {
                        LogUtil.e("レスポンスデータ取得に失敗しました。", e);
                    }
                }
            }
        }
    }

    /**
     * アップロード系APIのエラーレスポンス処理（ダイアログ表示）
     *
     * @param error エラー
     */
    public static void commonUploadErrorResponse(VolleyError error, final Activity
            activity,
                                                 String TAG) {
        LogUtil.d(TAG, "error : " + error);
        // Same classification as commonErrorResponse, but each outcome is shown in an OK dialog
        // instead of a toast, and the network and generic dialogs carry a title.
        if (error instanceof NetworkError || error instanceof NoConnectionError
                || error instanceof TimeoutError) {
            LogUtil.d(TAG, "通信系エラー");
            AlertDialogUtil.showSimpleOkDialog(activity, activity.getString(R.string
                    .error_network), activity.getString(R.string.error_msg_network));
        } else {
            if (error.networkResponse == null) {
                AlertDialogUtil.showSimpleOkDialog(activity, activity.getString(R.string
                                .error), activity.getString
                        (R.string.error_msg_unexpected));
            } else {
                int errorCode = error.networkResponse.statusCode;
                String errorString = null;
                ErrorInfo errorData = null;
                try {
                    errorString = new String(error.networkResponse.data, HttpHeaderParser
                            .parseCharset(error.networkResponse.headers));
                    Gson gson = new Gson();
                    errorData = gson.fromJson(errorString, ErrorInfo.class);
                } catch (Exception e) {
                    LogUtil.e("APIのエラーレスポンスの解析に失敗しました。", e);
                }

                // The raw body goes both to android.util.Log at error level and through LogUtil,
                // decoded with the platform default charset.
                Log.e(TAG, "data : " + new String(error.networkResponse.data));
                LogUtil.d(TAG, "data : " + new String(error.networkResponse.data));
                LogUtil.d(TAG, "onErrorResponse errorCode: " + errorCode);
                if (errorData != null) {
                    LogUtil.d(TAG, "onErrorResponse error: " + errorData.getError());
                    LogUtil.d(TAG, "onErrorResponse error: " + errorData
                            .getError_description());
                }
                // 無効なアクセストークンの場合
                if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED && errorData != null
                        && "invalid_token".equals(errorData.getError())) {
                    // Unlike commonErrorResponse, this branch leaves the stored access token
                    // untouched and only routes the user to LoginActivity through the dialog.
                    AlertDialogUtil.showSimpleOkDialog(activity, null, activity.getString(R.string
                                    .error_msg_token),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(activity, LoginActivity.class);
                                    activity.startActivity(intent);
                                    dialog.dismiss();
                                    activity.finish();
                                }
                            });
                } else {
                    AlertDialogUtil.showSimpleOkDialog(activity, activity.getString(R.string
                                    .error), activity.getString
                            (R.string.error_msg_unexpected));

                    Map<String, String> headers = error.networkResponse.headers;
                    // As in the toast variant, headers and body are logged only when the generic
                    // dialog is shown.
                    for (Object key : headers.keySet()) {
                        LogUtil.d(TAG, "Header " + key + " : " + headers.get(key));
                    }
                    try {
                        LogUtil.d(TAG, "DATA : " + new String(error.networkResponse.data, "UTF-8"));
                    } catch (Exception e) {
                        LogUtil.e("レスポンスデータ取得に失敗しました。", e);
                    }
                }
            }
        }
    }
}
