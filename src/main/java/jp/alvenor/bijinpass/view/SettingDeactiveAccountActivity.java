/*
 * Lets a logged-in user delete their account: a confirmation dialog leads to a JSON POST sent
 * through Volley, and the server's reply decides whether the user is logged out or shown a
 * failure. parseNetworkResponse stores the JSON "code" in bodyCode, and the success listener then
 * passes that field to checkBodyCode, so the listener depends on parsing having run first for the
 * same response. A progress dialog shown before post() is dismissed on every outcome. On success,
 * the stored access token is blanked and the login screen is started.
 */
package jp.alvenor.bijinpass.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.data.DeactiveAccount;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ProgressDialogUtils;
import jp.alvenor.bijinpass.utils.TimerUtillity;

import org.json.JSONObject;

public class SettingDeactiveAccountActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = SettingDeactiveAccountActivity.class.getSimpleName();
	/** 自身のアクティビティ **/
	private FragmentActivity _activity;
	/** HTTPパケット送信用オブジェクト **/
	private RequestQueue _queue;
	/** HTTP応答コード **/
	private int httpCode;
	/** 応答サーバステータスコード **/
	private int bodyCode;
	/** 通信中のダイアログ **/
	private Dialog _progress;

	//dummy
	private DeactiveAccount deactiveAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_deactive_account_fragment);

		_activity = this;
		// One queue is created per activity and reused by post().
		_queue = ApiUtils.newRequestQueueBySSL(_activity);

	    Button cancelButton = (Button)findViewById(R.id.btn_deactive_account);
	    cancelButton.setOnClickListener(this);
	    
	    TextView  btnBack = (TextView)findViewById(R.id.btn_back);
	    btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// キーボードを非表示にする
		InputMethodManager imm = (InputMethodManager) _activity.getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden for every click, before the double-tap check decides whether the
        // click is handled.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		if(TimerUtillity.isClickEvent()){
			// 2重タップ対策
			/** クリックしたボタンに応じた処理 **/
			switch (v.getId()) {
			case R.id.btn_deactive_account:	//退会ボタン
				// The progress dialog and the request start only when the user confirms; Cancel is
				// given a null listener, so nothing is sent.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_progress = new ProgressDialogUtils(_activity)
								.createUploadDialog();
						_progress.show();
						LogUtil.d(TAG, "post init");
						post();
					}
				};
				LogUtil.d(TAG, "save mail button");
				AlertDialogUtil.showYesCancelDialog(_activity, "",
						_activity.getString(R.string.setting_dialog_message_deactive_acccount),
						okListener, null);
				break;
			case R.id.btn_back://退会画面を閉じる
				finish();
				break;
			}

		}
	}

	/**
	 * 退会実行
	 */
	private void post() {
		String url = _activity.getString(R.string.setting_deactive_account_api);
		Log.e(TAG,url);

		SharedPreferences mSharedPreferences = _activity.getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
		// The token comes from the same preferences file and key that logout() later blanks; when
		// no token is stored, the fixed default string is sent in its place.
		String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

		Response.Listener<Void> resultListener = new Response.Listener<Void>() {

			@Override
			public void onResponse(Void response) {
				// The Void response carries no data; the outcome reaches this listener only
				// through bodyCode, which was written while parsing.
				checkBodyCode(bodyCode);
			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				_progress.dismiss();
				commonUploadErrorResponse(error, _activity, TAG);
			}

		};

		_queue.add(new GsonRequest<Void>(
				Request.Method.POST, url, token, Void.class, resultListener, errorListener) {

			@Override
			protected Response<Void> parseNetworkResponse(
					NetworkResponse response) {

				Response<Void> result = null;
				// The charset is taken from the response headers. A body that is not JSON or has
				// no integer "code" throws, becomes a ParseError and goes to errorListener instead
				// of onResponse. Example: {"code":500} sets bodyCode to 500 and then leads to the
				// failure dialog in checkBodyCode.
				try {
					//取得したデータを文字列化
					String json = new String(
							response.data,
							HttpHeaderParser.parseCharset(response.headers));

					//HTTPステータスコード取得
					httpCode = response.statusCode;
					Log.e(TAG,"Http Code:"+response.statusCode);

					//JSONパース & サーバレスポンスコード取得
					JSONObject reader = new JSONObject(json);
					bodyCode = reader.getInt("code");
					Log.e(TAG,"Body Code:"+bodyCode);

					//JSONをクラスにパース
						LogUtil.d(TAG, "Response String:" + json);
						Gson gson = new Gson();
						result = Response.success(
								gson.fromJson(json, Void.class),
								HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception e) {
					result = Response.error(new ParseError(e));
				}

				return result;
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				LogUtil.d(TAG, "*****Update password getBody()");

				DeactiveAccount settingCancel = new DeactiveAccount();
				// The request body is the Gson serialization of a DeactiveAccount whose account
				// field is "cancel"; getBytes() encodes it in the platform default charset.
				settingCancel.account = "cancel";

				Gson gson = new Gson();
				String jsonProfile = gson.toJson(settingCancel);

				LogUtil.d(TAG, "json=" + jsonProfile);

				return jsonProfile.getBytes();
			}

			@Override
			public String getBodyContentType() {
				// Matches the JSON body built in getBody().
				return "application/json";
			}

		});
	}

	/**
	 * サーバからのレスポンスを見て次処理を判断
	 *
	 * @param code サーバからのレスポンスコード
	 */
	private void checkBodyCode(int code){
		// Only a body code of 200 counts as success; any other value, such as 400, takes the
		// default branch.
		switch (code) {
		case 200:	//200：退会成功
			Log.e(TAG,"bodyCode==200");
			String message = _activity.getString(R.string.setting_dialog_message_deactive_acccount_success);
			String errorTitle = null;
			_progress.dismiss();
			deactiveAccount = null;

			// Pressing OK on the success dialog logs out instead of just closing the screen.
			AlertDialogUtil.showSimpleOkDialog(_activity, errorTitle, message,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logout();
				}
			});
			return;
		default:
			Log.e(TAG,"bodyCode!=200");
			message = _activity.getString(R.string.setting_dialog_message_deactive_acccount_fail);
			errorTitle = null;
			// The helper dismisses the progress dialog and closes this screen when OK is pressed.
			showSimpleOkDialog(errorTitle, message);
			return;
		}
	}

	/**
	 * シンプルなOKボタンダイアログ
	 *
	 * @param errorTitle タイトル
	 * @param message メッセージ
	 */
	private void showSimpleOkDialog(String errorTitle, String message){
		// Closes the progress dialog first; pressing OK closes this screen, back to the settings.
		_progress.dismiss();
		deactiveAccount = null;
		AlertDialogUtil.showSimpleOkDialog(_activity, errorTitle, message,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_activity.finish();
			}
		});
	}

	/**
	 * アップロードエラー共通
	 */
    private void commonUploadErrorResponse(VolleyError error, Activity activity, String TAG) {

        //  エラー内容ログ
        LogUtil.d(TAG, "error : " + error);

        // Connection and timeout errors are checked first. This dialog is given no OK action, so
        // nothing here closes the screen, and the user can try again.
        if(error instanceof NetworkError || error instanceof NoConnectionError || error instanceof TimeoutError){
        	LogUtil.d(TAG, "通信系エラー");
            AlertDialogUtil.showSimpleOkDialog(activity, activity.getString(R.string.error_network), activity.getString(R.string.error_msg_network));
            return;
        }

        // A ParseError built from a parsing exception has no networkResponse, so malformed replies
        // end here with the unexpected-error message.
        if(error.networkResponse == null){
            AlertDialogUtil.showSimpleOkDialog(activity, activity.getString(R.string.error), activity.getString(R.string.error_msg_unexpected));

        //http status が200以外の場合
        }else if(error.networkResponse.statusCode != HttpURLConnection.HTTP_OK){
			String message = _activity.getString(R.string.setting_dialog_message_deactive_acccount_fail_http);
			String errorTitle = null;
			showSimpleOkDialog(errorTitle, message);
        }
    }

    private void logout(){
    	//SharedPreferenceのアクセストークンを消去
		SharedPreferences mSharedPreferences = _activity.getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsPrivateEditor = mSharedPreferences.edit();
		// The token is overwritten with "" rather than removed; SplashActivity treats an empty
		// token as no token, so the next launch goes to login.
		prefsPrivateEditor.putString(_activity.getString(R.string.key_access_token), "");
		// commit() writes synchronously, so the token is already cleared before LoginActivity
		// starts.
		prefsPrivateEditor.commit();

		Intent intent = new Intent(_activity, LoginActivity.class);
		startActivity(intent);
		// Finishing keeps the back key from returning to this deactivation screen after logout.
		_activity.finish();


    }

}
