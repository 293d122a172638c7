/*
 * Lets the user change the account email address on a form with one field. A tap on save hides the
 * keyboard and passes a click-interval check, then opens a confirmation dialog. Confirming
 * validates the address, shows a progress dialog and queues a JSON POST carrying the bearer token.
 * The request's parse step records the HTTP status and the body's "code" field. The main-thread
 * listeners then pick the result dialog from those values, and its OK button swaps in
 * SettingsFragment.
 */
package jp.alvenor.bijinpass.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.data.ChangeMail;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ProgressDialogUtils;
import jp.alvenor.bijinpass.utils.TimerUtillity;

import org.json.JSONObject;

public class ChangeMailFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = ChangeMailFragment.class.getSimpleName();

	private static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile(
			"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

	/**
	 * アクティビティ
	 */
	private FragmentActivity _activity;
	private View _view;
	/**
	 * The upload progress dialog, created anew on each confirmed save; every result path dismisses
	 * it, so it must exist before post() runs.
	 */
	private Dialog _progress;
	/**
	 * One queue per view creation, built by ApiUtils.newRequestQueueBySSL and used for every save
	 * from this screen.
	 */
	private RequestQueue _queue;
	/**
	 * Written on Volley's parse step before any listener runs; only logged here.
	 */
	private int httpCode;
	/**
	 * Set from the response JSON "code" in parseNetworkResponse and read afterwards by the success
	 * listener. It is a field because the parsed Response carries no value.
	 */
	private int bodyCode;
	private ChangeMail changeMail;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.change_mail_fragment, container, false);
		this._view = view;
		this._activity = getActivity();
		this._queue = ApiUtils.newRequestQueueBySSL(this._activity);

		Button saveButton = (Button) view.findViewById(R.id.save_mail_button);
		saveButton.setOnClickListener(this);

		return _view;
	}

	@Override
	public void onClick(final View v) {

		// The keyboard is hidden before the click-interval check, so even a click that check
		// rejects still closes it.
		final InputMethodManager imm = (InputMethodManager) this._activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

		// isClickEvent returning false drops the click, which keeps rapid taps from stacking
		// confirmation dialogs.
		if (!TimerUtillity.isClickEvent()) {
			return;
		}

		DialogInterface.OnClickListener okListener;

		switch (v.getId()) {
		case R.id.save_mail_button:
			// Runs only when the confirmation dialog is accepted; on cancel nothing is sent.
			okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// バリデーションOKの場合のみ通信処理に進む
					if (isValidation()) {

						// The dialog is shown before post() so that its listeners, which dismiss
						// it, always find it set.
						_progress = new ProgressDialogUtils(_activity).createUploadDialog();
						_progress.show();

						LogUtil.d(TAG, "post init");
						post();

					}
				}
			};

			LogUtil.d(TAG, "save mail button");

			AlertDialogUtil.showYesCancelDialog(this._activity, "",
					this._activity.getString(R.string.profile_edit_dialog_message), okListener, null);

			break;
		}
	}

	/**
	 * 通信：メールアドレスの変更を行う
	 */
	private void post() {
		String url = this._activity.getString(R.string.change_mail);

		SharedPreferences mSharedPreferences = _activity.getSharedPreferences(this._activity.getString(R.string.key_auth_info),
				Context.MODE_PRIVATE);
		// The token comes from the private auth-info preferences; when no token is stored, the
		// literal default is sent instead.
		final String token = mSharedPreferences.getString(this._activity.getString(R.string.key_access_token), "xxxx");

		final Response.Listener<Void> resultListener = new Response.Listener<Void>() {
			@Override
			public void onResponse(Void result) {
				// Volley delivers this on the main thread after parseNetworkResponse has stored
				// bodyCode, so the field already holds this response's code.
				checkBodyCode(bodyCode);
			}
		};

		final Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The progress dialog is dismissed first so that the error dialog is not hidden
				// behind it.
				_progress.dismiss();
				commonUploadErrorResponse(error, _activity, TAG);
			}
		};

		this._queue.add(new GsonRequest<Void>(Request.Method.POST, url, token, Void.class, resultListener, errorListener) {
			@Override
			protected Response<Void> parseNetworkResponse(NetworkResponse response) {
				Response<Void> data = null;
				try {
					// The body is decoded with the charset named in the response headers, which
					// also covers non-UTF-8 replies.
					String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
					httpCode = response.statusCode;
					Log.e(TAG, "Http Code:" + httpCode);
					// ----------------- get 'code' from JSON Object ---------------//
					JSONObject jsonObject = new JSONObject(jsonString);
					// If the body is not JSON or has no integer "code", this throws, and the catch
					// turns the reply into a ParseError for the error listener.
					bodyCode = jsonObject.getInt("code");
					Log.e(TAG, "Body Code:" + bodyCode);
					LogUtil.d(TAG, "Response String:" + jsonString);
					
					Gson gson = new Gson();
					data = Response.success(gson.fromJson(jsonString, Void.class),
							HttpHeaderParser.parseCacheHeaders(response));
					
				} catch (Exception e) {
					// A ParseError built from an exception carries no network response, so
					// commonUploadErrorResponse shows the unexpected-error dialog for it.
					data = Response.error(new ParseError(e));
				}
				return data;
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return super.getParams();
			}

			@Override
			public byte[] getBody() throws AuthFailureError {

				LogUtil.d(TAG, "*****Update mail address getBody()");

				// This local ChangeMail is separate from the field of the same name. It is built
				// at send time, so it takes whatever the text field holds at that moment.
				ChangeMail changeMail = new ChangeMail();

				// リクエストクラスの変数に値を設定する
				changeMail.address = commonGetEditText(R.id.change_mail_new_mail_text);

				// パラメータの内容をJSONでbodyデータに設定
				Gson gson = new Gson();

				String jsonProfile = gson.toJson(changeMail);
				Log.e(TAG, "json=" + jsonProfile);

				// getBytes() with no argument encodes with the platform default charset.
				return jsonProfile.getBytes();
			}

			@Override
			public String getBodyContentType() {
				// Declared as JSON so that the server reads the Gson output above as a JSON
				// object.
				return "application/json";
			}
		});
	}

	/**
	 * Only the body's code decides the message, not the HTTP status. 200 means success, and any
	 * other value, such as 400, gets the already-registered message. Both paths go through
	 * showSimpleOkDialog, so both dismiss the progress dialog and return to settings.
	 */
	private void checkBodyCode(int bodyCode) {
		String title;
		String msg = "";
		if (bodyCode != 200) {
			Log.e(TAG, "bodyCode!=200");
			title = null;
			msg = this._activity.getString(R.string.profile_edit_dialog_finish_mail_registed);
			// 200以外の場合、登録済みのアドレスとしてメッセージを出して終了
			showSimpleOkDialog(title, msg);
		} else {
			Log.e(TAG, "bodyCode==200");
			title = null;
			msg = this._activity.getString(R.string.profile_edit_dialog_finish_mail_success);
			// 200の場合、更新成功
			showSimpleOkDialog(title, msg);
		}
	}
	
	// 共通
	private void showSimpleOkDialog(String title, String msg) {
		// Closes the progress dialog, clears the stored ChangeMail, then shows the result.
		// Pressing OK replaces main_content_layout with a new SettingsFragment, leaving this form.
		this._progress.dismiss();
		this.changeMail = null;
		AlertDialogUtil.showSimpleOkDialog(this._activity, title, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				FragmentTransaction fragmentTransaction = _activity
						.getSupportFragmentManager().beginTransaction();
				SettingsFragment settingsFragment = new SettingsFragment();
				fragmentTransaction.replace(R.id.main_content_layout, settingsFragment);
				fragmentTransaction.commit();
			}
		});
	}
	
	/**
	 * Branches are checked in order: connection, no-connection and timeout errors get the network
	 * dialog, and an error with no response gets the generic one. A non-200 status gets the
	 * HTTP-error message and goes back to settings. An error whose response has status 200 matches
	 * no branch and shows nothing.
	 */
	private void commonUploadErrorResponse(final VolleyError error, final Activity activity, final String TAG) {

		LogUtil.d(TAG, "error : " + error);

		// 通信系エラー
		if (error instanceof NetworkError || error instanceof NoConnectionError || error instanceof TimeoutError) {

			LogUtil.d(TAG, "通信系エラー");

			AlertDialogUtil.showSimpleOkDialog(activity, activity.getString(R.string.error_network), activity.getString(R.string.error_msg_network));

		} else if (error.networkResponse == null) {

			// 不明エラー
			AlertDialogUtil.showSimpleOkDialog(activity, activity.getString(R.string.error), activity.getString(R.string.error_msg_unexpected));
		} else if (error.networkResponse.statusCode != HttpURLConnection.HTTP_OK) {
			
			String title = null;
			String msg = this._activity.getString(R.string.profile_edit_dialog_finish_mail_http_error);
			
			// サーバーからのエラー
			
			showSimpleOkDialog(title, msg);
		}
	}

	/**
	 * バリデーション.
	 */
	private boolean isValidation() {

		String newMail = ((EditText) this._view.findViewById(R.id.change_mail_new_mail_text)).getText().toString();

		Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(newMail);

		// find() on an anchored pattern needs the whole string to match. On failure it shows the
		// validation dialog, and returning false stops the send.
		if (!matcher.find()) {
			AlertDialogUtil.showSimpleOkDialog(this._activity, this._activity.getString(R.string.validation_title),
					this._activity.getString(R.string.validation_profile_error_mail), null);
			return false;
		}
		return true;
	}
}
