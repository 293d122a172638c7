/*
 * Runs the login screen: it restores the saved login id into the form, checks on start whether a
 * newer app build has been published, and on the login button sends an OAuth 2.0 password-grant
 * POST. onCreate routes every clickable view to onClick, which clears or focuses a field, opens
 * another screen, or starts requestLogin. On success the access token goes into private
 * preferences, the login id is saved, TopActivity opens and this screen finishes. Failures are
 * sorted by Volley error type into network or authentication dialogs. _queue must be created in
 * onCreate before any request is added, and _appCheckFlg lets a login attempt suppress a late
 * update prompt.
 */
package jp.alvenor.bijinpass.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.data.AppVersion;
import jp.alvenor.bijinpass.api.data.Auth;
import jp.alvenor.bijinpass.api.data.ErrorInfo;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ProgressDialogUtils;

public class LoginActivity extends BaseActivity implements
		View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

	// POST PARAM
	private static final String POST_KEY_GRANT_TYPE = "grant_type";
	/**
	 * Form field names for the login POST; getParams fills in their values when the request body
	 * is built.
	 */
	private static final String POST_KEY_CLIENT_ID = "client_id";
	private static final String POST_KEY_CLIENT_SECRET = "client_secret";
	private static final String POST_KEY_SCOPE = "scope";
	private static final String POST_KEY_USERNAME = "username";
	private static final String POST_KEY_PASSWORD = "password";

	private static final String TAG = LoginActivity.class.getSimpleName();

	// 通信用
	private RequestQueue _queue;

	// ProgressDialog
	private ProgressDialog _progress;
	/**
	 * Starts true and only ever turns false, when the login button is pressed;
	 * alertAppVersiondialog then returns without a prompt, so a version response arriving later
	 * cannot open a dialog over the login.
	 */
	private boolean _appCheckFlg = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or each lookup returns null.
		setContentView(R.layout.login_activity);
		ImageView loginIdDeleteBtn = (ImageView)findViewById(R.id.login_id_delete_btn);
		loginIdDeleteBtn.setOnClickListener(this);

		ImageView loginPasswordDeleteBtn = (ImageView)findViewById(R.id.login_password_delete_btn);
		loginPasswordDeleteBtn.setOnClickListener(this);

		Button loginButton = (Button)findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);

		// ボタン設定
		Button newRegButton = (Button)findViewById(R.id.login_new_regist_button);
		newRegButton.setOnClickListener(this);

		TextView forgetText = (TextView)findViewById(R.id.login_forget_text);
		forgetText.setOnClickListener(this);

		TextView passwordResetText = (TextView)findViewById(R.id.login_password_reset_text);
		passwordResetText.setOnClickListener(this);

		TextView privacyText = (TextView)findViewById(R.id.login_privacy_text);
		privacyText.setOnClickListener(this);

		ImageView footerBannerImage = (ImageView)findViewById(R.id.footer_banner_image);
		footerBannerImage.setOnClickListener(this);

		TextView profileTerms = (TextView)findViewById(R.id.login_profile_terms);
	    // Html.fromHtml turns the markup in the string resource into styled text; the whole view
	    // stays one click target that opens LoginProfileTerms.
	    profileTerms.setText(Html.fromHtml(getString(R.string.login_registered)));
		profileTerms.setOnClickListener(this);

        // Besides restoring the saved id, this registers click and editor-action listeners on both
        // edit fields, so onClick's field cases and onEditorAction depend on it.
        initSaveButton();
		// The queue has to exist before the next line adds the version request; requestLogin
		// reuses it.
		_queue = ApiUtils.newRequestQueueBySSL(this);
		// Asynchronous: the prompt, if any, appears only after the response arrives.
		checkAppVersion();
	}

	@Override
	public void onClick(View v) {
		// login and pass stay null except in the case that assigns them.
		EditText login = null;
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText pass = null;

		switch (v.getId()) {
		// Tapping a field re-enables it and moves input focus to it.
		case R.id.login_id_edit:
			login = (EditText) findViewById(R.id.login_id_edit);
			login.setEnabled(true);
			login.setFocusable(true);
			login.setFocusableInTouchMode(true);
			login.requestFocus();
			break;

		case R.id.login_id_delete_btn:
			EditText loginEdit = (EditText)findViewById(R.id.login_id_edit);
			// Clears the text in place through its Editable, so listeners on the field are kept.
			loginEdit.getEditableText().clear();
			break;

		case R.id.login_password_edit:
			pass = (EditText)findViewById(R.id.login_password_edit);
			pass.setEnabled(true);
			pass.setFocusable(true);
			pass.setFocusableInTouchMode(true);
			pass.requestFocus();
			break;

		case R.id.login_password_delete_btn:
			EditText passEdit = (EditText)findViewById(R.id.login_password_edit);
			passEdit.getEditableText().clear();
			break;

		// Each case that opens another screen hides the soft keyboard first so it does not stay
		// open over the new activity.
		case R.id.login_profile_terms:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	Intent loginProfileTerms = new Intent(this, LoginProfileTerms.class);
        	startActivity(loginProfileTerms);
			break;
		case R.id.login_button:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// Cleared before the request is queued so a version check still pending will not show
			// its dialog on top of the login progress.
			_appCheckFlg = false;
			requestLogin();
			break;
		case R.id.login_forget_text:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	Intent loginContact = new Intent(this, LoginContactActivity.class);
        	startActivity(loginContact);
			break;
		case R.id.login_password_reset_text:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	Intent loginPasswordReset = new Intent(this, LoginPasswordResetActivity.class);
        	startActivity(loginPasswordReset);
			break;
		case R.id.login_new_regist_button:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	Intent loginNewRegist = new Intent(this, LoginNewRegistActivity.class);
        	startActivity(loginNewRegist);
			break;
		case R.id.login_privacy_text:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	Intent privacy = new Intent(this,PrivacyPolicyActivity.class);
        	startActivity(privacy);
			break;
		// There is no break here; control falls into default, which only breaks.
		case R.id.footer_banner_image:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	Intent loginRecruit = new Intent(this,LoginRecruitActivity.class);
        	startActivity(loginRecruit);

		default:
			break;
		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;
		// Only the Done action is consumed: the keyboard is hidden and true tells the framework it
		// was handled. Any other action returns false and gets the default behaviour.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			ret = true;
		}

		return ret;
	}

    /**
     * アプリのバージョンをチェックするメソッドです。
     */
	private void checkAppVersion() {

		String url = getString(R.string.get_appversion);
		LogUtil.d(TAG,"url = " + url);
		// A GET with no body; the response is parsed into AppVersion.
		GsonRequest<AppVersion> request = new GsonRequest<>(
				Request.Method.GET, url, null, AppVersion.class,
				new Response.Listener<AppVersion>() {
					@Override
					public void onResponse(AppVersion response) {
						// A null parsed body is ignored and no prompt appears.
						if(response != null) {
							// レスポンスの表示
							LogUtil.d(TAG,"Android Version : " + response.getAndroid().getVersion());
							LogUtil.d(TAG,"Android Date : " + response.getAndroid().getDate());
							alertAppVersiondialog(response);
						}
					}
				}, new Response.ErrorListener() {
					// Errors are ignored, so a failed check simply shows no prompt.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		// queueにRequestを追加します
		_queue.add(request);
	}

    /**
     * バージョンアップをアラートで促すメソッドです。
     */
	private void alertAppVersiondialog(AppVersion response) {
		Date apiDate = null;
		try {
			// The date must be in yyyy-MM-dd form; a ParseException ends the check silently.
			apiDate = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPANESE).parse(response.getAndroid().getDate());
		} catch (ParseException e) {
			return;
		}

		Calendar cal = Calendar.getInstance();
		// compareTo is negative while the current time is before midnight of the published day, so
		// the prompt starts only once that day has begun.
		if(0 > cal.getTime().compareTo(apiDate)) {
			return;
		}

		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo = null;
		int versionCode = 0;
		try {
			// Reads this app's own build number; if the package lookup fails, no prompt appears.
			packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

		LogUtil.d(TAG,"" + versionCode);
		// The server version is compared as text with the decimal build number: build 12 matches
		// only "12", so any other string, including a lower number, leads to the prompt. It is
		// also skipped when the activity is finishing or a login has started.
		if(versionCode == 0 || String.valueOf(versionCode).equals(response.getAndroid().getVersion()) || isFinishing() || !_appCheckFlg) {
			return ;
		}

		// The positive choice opens this app's store listing through the market: scheme; no
		// listener is passed for the negative choice.
		AlertDialogUtil.showYesNoDialog(
				this,
				null,
				getString(R.string.appversion_msg),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Uri uri = Uri.parse("market://details?id=jp.alvenor.bijinpass");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}, null);
	}

    /**
     * ログイン通信を送るメソッドです。
     */
	private void requestLogin() {
		// Kept in a field because every response branch must dismiss it.
		_progress = new ProgressDialogUtils(this).createMessageDialog(getString(R.string.login_progress));
		_progress.show();

		// 通信用のクエリ作成
		String url = getString(R.string.auth_url);
		// Stays empty; the form body comes from getParams below.
		Map<String, String> newHeaders = new HashMap<String, String>();

		LogUtil.d(TAG,"loginurl=" + url);

		GsonRequest<Auth> request = new GsonRequest<Auth>(Request.Method.POST, url, Auth.class, newHeaders,
			    new Response.Listener<Auth>() {
			        @Override
			        public void onResponse(Auth response) {
			        	// A null parsed body is reported as an unexpected error and the user stays
			        	// on this screen.
			        	if(response == null) {
			    			_progress.dismiss();
			            	AlertDialogUtil.showSimpleOkDialog(LoginActivity.this,
			            			getString(R.string.error),
			            			getString(R.string.error_msg_unexpected));
			        	} else{
			                // The login id is saved only after a successful login, so a mistyped
			                // id is not remembered.
			                setSaveButton();

			        		LogUtil.d(TAG, "scope : " + response.getScope());

			        		SharedPreferences mSharedPreferences = getSharedPreferences(getString(R.string.key_auth_info), Context.MODE_PRIVATE);
			    			SharedPreferences.Editor prefsPrivateEditor = mSharedPreferences.edit();	//設定保存用
			    			prefsPrivateEditor.putString(getString(R.string.key_access_token), response.getAccess_token());
			    			// commit writes synchronously, so the token is stored before
			    			// TopActivity is started.
			    			prefsPrivateEditor.commit();

			    			Intent top = new Intent(LoginActivity.this, TopActivity.class);
			    			startActivity(top);
			            	_progress.dismiss();
			    		    // Finishing removes the login screen from the back stack.
			    		    finish();
			        	}
			        }
			    }, new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error){
			        	// These error types come from connection failures or timeouts and carry no
			        	// HTTP status.
			        	if(error instanceof NetworkError
			        			|| error instanceof NoConnectionError
			        			|| error instanceof TimeoutError) {
			        		LogUtil.d(TAG, "通信系エラー");
			        		AlertDialogUtil.showSimpleOkDialog(LoginActivity.this,
			        				getString(R.string.error_network),
			        				getString(R.string.error_msg_network));
			            	_progress.dismiss();
			    		    return;
			        	} else if(error instanceof ServerError
			        			|| error instanceof AuthFailureError) {
			        		LogUtil.d(TAG, "サーバーエラー");
				        	ErrorInfo errorData = null;;
				        	int errorCode = error.networkResponse.statusCode;
				        	LogUtil.d(TAG, "onErrorResponse statusCode: " +errorCode);
				        	// The body is parsed only for statuses other than 403, which alone is
				        	// enough to show the authentication error. Bad encoding or malformed
				        	// JSON is swallowed and leaves errorData null.
				        	if(errorCode != HttpURLConnection.HTTP_FORBIDDEN && error.networkResponse != null) {
				            	try {
									String json = new String(error.networkResponse.data,
											HttpHeaderParser.parseCharset(error.networkResponse.headers));
									Gson gson = new Gson();
									errorData = gson.fromJson(json, ErrorInfo.class);

									if(errorData != null) {
										LogUtil.d(TAG, "onErrorResponse json error: " +errorData.getError());
										LogUtil.d(TAG, "onErrorResponse json error_description: " +errorData.getError_description());
									}
								} catch (UnsupportedEncodingException
										| JsonSyntaxException e) {
								}
				        	}

				        	// A 403, or a JSON body whose error is "invalid_grant" (the OAuth code
				        	// for rejected credentials), shows the authentication error and stops.
				        	// Anything else drops to the generic handling below.
				        	if(errorCode == HttpURLConnection.HTTP_FORBIDDEN
				        			|| (errorData != null
				        			&& errorData.getError().equals("invalid_grant"))) {
				        		AlertDialogUtil.showSimpleOkDialog(LoginActivity.this,
				        				getString(R.string.error_auth),
				        				getString(R.string.error_msg_auth));
				            	_progress.dismiss();
				    		    return;
				        	}
			        	}

		        		// Every other case (other statuses, unrecognised bodies, other error
		        		// types) shows the same authentication dialog.
		        		AlertDialogUtil.showSimpleOkDialog(LoginActivity.this,
		        				getString(R.string.error_auth),
		        				getString(R.string.error_msg_auth));

		        		// A parse error, for one, carries no response to log.
		        		if(error.networkResponse == null) {
		        			_progress.dismiss();
		        			return;
		        		}

		        		// デバッグログ
		        		Map<String, String> hd = error.networkResponse.headers;
		        		// Debug only: logs each response header.
		        		for(Object s : hd.keySet()) {
		        		    LogUtil.d(TAG, "Header " + s + " : " + hd.get(s));
		        		}

		        		try {
		        		    // The body is decoded as UTF-8 for the log; any failure is ignored.
		        		    String dt = new String(error.networkResponse.data, "UTF-8");
		        		    LogUtil.d(TAG, "DATA : " + dt);
		        		} catch (Exception e) {
		        		}

		        	// Reached only when a response was present; the dialog is dismissed after
		        	// logging.
		        	_progress.dismiss();
			        }
			    }) {

	    	@Override
	    	protected Map<String, String> getParams() throws AuthFailureError {
	        	Map<String, String> params = new HashMap<String, String>();
	        	// grant_type and scope are fixed; client credentials come from string resources.
	        	params.put(POST_KEY_GRANT_TYPE, "password");
	        	params.put(POST_KEY_CLIENT_ID, getString(R.string.client_id));
	        	params.put(POST_KEY_CLIENT_SECRET, getString(R.string.client_secret));
	        	params.put(POST_KEY_SCOPE, "query");
	        	EditText loginIdEdit = (EditText)findViewById(R.id.login_id_edit);
	        	String userName = loginIdEdit.getText().toString();
	        	EditText pass = (EditText)findViewById(R.id.login_password_edit);
	        	String password = pass.getText().toString();
	        	params.put(POST_KEY_USERNAME, userName);
	        	params.put(POST_KEY_PASSWORD, password);

	        	LogUtil.d(TAG, "userName : " + userName);

	        	return params;
	    	}
	    };
	    _queue.add(request);
	}

    //ログイン情報の保持(メールアドレス。パスワードは保持しない)
    public void initSaveButton(){
        // Missing keys yield empty strings, so a first launch shows empty fields.
        SharedPreferences saveSharedPreferences = getSharedPreferences("login_save", MODE_PRIVATE);
    	String id = saveSharedPreferences.getString("login_id","");
    	// After a successful login setSaveButton removes this key, so from then on the password
    	// field starts empty.
    	String passWord = saveSharedPreferences.getString("login_pass_word","");

        EditText loginEdit =  (EditText)findViewById(R.id.login_id_edit);
        loginEdit.setOnClickListener(this);
        loginEdit.setOnEditorActionListener(this);

        EditText passEdit =  (EditText)findViewById(R.id.login_password_edit);
        passEdit.setOnClickListener(this);
        passEdit.setOnEditorActionListener(this);

        loginEdit.setText(id);
        passEdit.setText(passWord);
    }

    /**
     * Called only from the successful login response.
     */
    void setSaveButton(){
    	String id = getEditTextString(R.id.login_id_edit);

    	SharedPreferences saveSharedPreferences = getSharedPreferences("login_save", MODE_PRIVATE);
        SharedPreferences.Editor editor = saveSharedPreferences.edit();
        editor.putString("login_id", id);
        // The password is not kept; one an earlier version stored is removed.
        editor.remove("login_pass_word");
        // apply writes in the background, unlike the synchronous commit used for the token.
        editor.apply();
    }

    /**
     * Returns the current text of the EditText with the given id; the view must exist in the
     * layout.
     */
    String getEditTextString(int id) {
        EditText text = (EditText) findViewById(id);
        return text.getText().toString();
    }
}
