/*
 * Lets the user set a new password using a password field and a confirmation field. Save hides the
 * keyboard, passes a click-interval check and asks for confirmation. A confirmed save runs ordered
 * validation, shows a progress dialog and POSTs the new password as JSON with the stored access
 * token. The success listener shows a finish dialog whose OK returns to SettingsFragment, and
 * errors go to ApiErrorUtils.
 */
package jp.alvenor.bijinpass.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiErrorUtils;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.data.ChangePassword;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.CheckUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ProgressDialogUtils;
import jp.alvenor.bijinpass.utils.TimerUtillity;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = ChangePasswordFragment.class.getSimpleName();

	/**
	 * アクティビティ
	 */
	private FragmentActivity _activity;
	private View _view;
	/**
	 * Created only after validation passes; both listeners dismiss it, so post() must run after it
	 * is set.
	 */
	private Dialog _progress;
	private RequestQueue _queue;
	private ChangePassword changePassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.change_password_fragment, container, false);
		this._view = view;
		this._activity = getActivity();
		this._queue = ApiUtils.newRequestQueueBySSL(this._activity);

		Button saveButton = (Button) view.findViewById(R.id.save_button);
		saveButton.setOnClickListener(this);

		return _view;
	}

	@Override
	public void onClick(final View v) {

		final InputMethodManager imm = (InputMethodManager) this._activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the click-interval check, so a rejected click still closes
		// it.
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

		// A false result drops rapid repeat taps before any dialog opens.
		if (!TimerUtillity.isClickEvent()) {
			return;
		}

		DialogInterface.OnClickListener okListener;

		switch (v.getId()) {
		case R.id.save_button:
			okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// バリデーションOKの場合のみ通信処理に進む
					if (isValidation()) {

						_progress = new ProgressDialogUtils(_activity).createUploadDialog();
						_progress.show();

						LogUtil.d(TAG, "post init");
						post();
					}
				}
			};

			LogUtil.d(TAG, "save button");

			AlertDialogUtil.showYesCancelDialog(this._activity, "",
					this._activity.getString(R.string.profile_edit_dialog_message), okListener, null);

			break;
		}
	}

	/**
	 * 通信：パスワードの変更を行う
	 */
	private void post() {
		String url = this._activity.getString(R.string.change_password);

		SharedPreferences mSharedPreferences = _activity.getSharedPreferences(this._activity.getString(R.string.key_auth_info),
				Context.MODE_PRIVATE);
		// Read from the private auth-info preferences; if no token is stored, the literal default
		// is sent.
		final String token = mSharedPreferences.getString(this._activity.getString(R.string.key_access_token), "xxxx");

		final Response.Listener<Void> resultListener = new Response.Listener<Void>() {
			@Override
			public void onResponse(Void resp) {

				// Runs on the main thread once Volley reports success. Parsing is left to
				// GsonRequest, so unlike the mail screen no body code is checked here.
				_progress.dismiss();
				changePassword = null;

				AlertDialogUtil.showSimpleOkDialog(_activity, null,
						_activity.getString(R.string.profile_edit_dialog_finish), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Confirming the finish dialog replaces main_content_layout with a new
						// SettingsFragment, which closes this form.
						FragmentTransaction fragmentTransaction = _activity
								.getSupportFragmentManager().beginTransaction();
						SettingsFragment settingsFragment = new SettingsFragment();
						fragmentTransaction.replace(R.id.main_content_layout, settingsFragment);
						fragmentTransaction.commit();
					}
				});
			}
		};

		final Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Dismissing comes first so that the error dialog from ApiErrorUtils appears over
				// the form, not behind the progress dialog.
				_progress.dismiss();
				ApiErrorUtils.commonUploadErrorResponse(error, _activity, TAG);
			}
		};

		this._queue.add(new GsonRequest<Void>(Request.Method.POST, url, token, Void.class,
				resultListener, errorListener) {
			@Override
			public byte[] getBody() throws AuthFailureError {

				LogUtil.d(TAG, "*****Update password getBody()");

				// Built at send time from the new-password field only; the confirmation field was
				// already compared in isValidation.
				ChangePassword changePassword = new ChangePassword();

				// リクエストクラスの変数に値を設定する
				changePassword.password = commonGetEditText(R.id.change_password_new_password_text);

				// パラメータの内容をJSONでbodyデータに設定
				Gson gson = new Gson();
				String jsonProfile = gson.toJson(changePassword);

				// getBytes() with no argument uses the platform default charset.
				return jsonProfile.getBytes();
			}

			@Override
			public String getBodyContentType() {
				return "application/json";
			}
		});
	}

	/**
	 * バリデーション.
	 */
	private boolean isValidation() {

		// Both values are read once up front, so the later checks all compare the same text.
		String newPassword = ((EditText) this._view.findViewById(R.id.change_password_new_password_text)).getText()
				.toString();
		String newPasswordConfirm = ((EditText) this._view.findViewById(R.id.change_password_new_password_confirm_text))
				.getText().toString();

		// 新パスワード
		if (simpleRequireCheck(R.id.change_password_new_password_text, R.string.validation_null,
				R.string.validation_new_password)) {
			return false;
		}
		// 新パスワード
		if (!CheckUtil.isHalfWidthAlphanumeric(newPassword) || newPassword.length() < 4) {
			AlertDialogUtil.showSimpleOkDialog(this._activity, this._activity.getString(R.string.validation_title),
					this._activity.getString(R.string.validation_new_password_half_width_alphanumeric),
					null);
			return false;
		}
		// 新パスワード（確認用）
		if (simpleRequireCheck(R.id.change_password_new_password_confirm_text, R.string.validation_null,
				R.string.validation_new_password_confirm)) {
			return false;
		}
		// 新パスワードが一致しているかどうか
		if (!newPassword.equals(newPasswordConfirm)) {
			AlertDialogUtil.showSimpleOkDialog(this._activity, this._activity.getString(R.string.validation_title),
					this._activity.getString(R.string.validation_new_password_confirm_much), null);
			return false;
		}
		return true;
	}
}
