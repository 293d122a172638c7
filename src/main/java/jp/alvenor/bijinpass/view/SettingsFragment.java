/*
 * Runs the settings screen: it loads the user's profile from the server, draws the social-link and
 * auto-post buttons from it, and turns each button click into a profile update, an external login
 * flow or a navigation. Every server change goes through updateProfile, which shows a progress
 * dialog and POSTs a JSON body on the shared Volley queue. Each success listener then replaces
 * _profile with the server's reply, hands it to TopActivity, flips one button image and dismisses
 * the dialog. Facebook, Twitter and Instagram linking each first obtain credentials from their own
 * login flow and only then call updateProfile. Push toggling is separate: it keeps its state in
 * the "corepush" preferences file instead.
 */
package jp.alvenor.bijinpass.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrevia.ApiClient;
import com.galrevia.RequestListener;
import com.galrevia.gcm.GcmRegister;
import com.facebook.FacebookRequestError;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiErrorUtils;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.NoticeAPI;
import jp.alvenor.bijinpass.api.data.InstagramProfile;
import jp.alvenor.bijinpass.api.data.Location;
import jp.alvenor.bijinpass.api.data.Profile;
import jp.alvenor.bijinpass.api.data.ProfileParam;
import jp.alvenor.bijinpass.api.data.UpdateProfile;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ProgressDialogUtils;
import jp.alvenor.bijinpass.utils.TimerUtillity;
import jp.alvenor.bijinpass.view.OAuthDialogFragment.OAuthListner;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

/**
 * Acts as the single click listener for every button in the layout, so onClick has to tell them
 * apart by view id.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used as the log tag, as the tag given to NoticeAPI, and as the tag passed to
     * ApiErrorUtils.commonErrorResponse.
     */
    private static final String TAG = SettingsFragment.class.getSimpleName();

    // View
    private FrameLayout _view;

    /**
     * Cached in onCreateView; the helpers use it for resources, preferences, dialogs and the
     * fragment manager.
     */
    private FragmentActivity _activity;

    /**
     * The same object as _activity, cast once. It receives each new profile, the Twitter request
     * token and the location data.
     */
    private TopActivity _topActivity;

    private static final String CALL_BACK = "bijinpass://Top/Value/";

    /**
     * Stays null until the first updateProfile call, which creates a new dialog each time.
     * Listeners dismiss whichever dialog was created last, which is why some of them null-check
     * it.
     */
    private Dialog _progress;

    // Twitter用の認証情報
    private OAuthAuthorization _twitterOAuth = null;

    /**
     * Stays null until the first profile GET succeeds. After that, every profile update replaces
     * it with the server's reply, so onClick always decides connect versus release, and on versus
     * off, from the server's latest view.
     */
    private Profile _profile;

    /**
     * One queue, built by ApiUtils.newRequestQueueBySSL, carries every Volley request made here.
     */
    private RequestQueue _queue;

    /**
     * The activity references and the queue are set first, because setViewCorePush, requestProfile
     * and NoticeAPI all depend on them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        _activity = getActivity();
        _topActivity = (TopActivity) _activity;

        _queue = ApiUtils.newRequestQueueBySSL(_activity);

        // Inflated with attachToRoot false; the same root is searched by every later findViewById
        // and returned at the end.
        _view = (FrameLayout) inflater.inflate(R.layout.settings_fragment, container, false);

        // プッシュ通知
        setViewCorePush();

        // プロフィール情報の取得
        requestProfile();

        // お知らせの未読数を取得する
        NoticeAPI noticeApi = new NoticeAPI(_activity, _queue, TAG);
        // Only starts the unread-notice request; the result is handled inside NoticeAPI.
        noticeApi.requestNoticeNum();

        // メールアドレス変更
        FrameLayout changeMail = (FrameLayout) _view.findViewById(R.id.setting_change_mail_layout);
        // The menu rows get their listener right away, because their click branches never read
        // _profile. The social and post buttons get theirs only after the profile loads.
        changeMail.setOnClickListener(this);

        // パスワード変更
        FrameLayout changePassword = (FrameLayout) _view
                .findViewById(R.id.setting_change_password_layout);
        changePassword.setOnClickListener(this);

        // 会員登録解除
        FrameLayout deactiveLayout = (FrameLayout) _view
                .findViewById(R.id.setting_deactive_account_layout);
        deactiveLayout.setOnClickListener(this);

        // Profile条件
        FrameLayout profileTerms = (FrameLayout) _view.findViewById(R.id.setting_profile_terms);
        profileTerms.setOnClickListener(this);

        // ログアウト
        FrameLayout logout = (FrameLayout) _view.findViewById(R.id.setting_logout_layout);
        logout.setOnClickListener(this);

        // At this point the social buttons have no listener yet; the main ScrollView is revealed
        // later by requestProfile's success listener.
        return _view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the Facebook status callback so session changes after the fragment stops no
        // longer trigger a Graph request from here. The null check covers the case where no
        // session was ever made active.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(statusCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult");
        // Forwards the activity result to the active Facebook session. The login started in
        // facebookConnect is opened with this fragment as its source, so its result arrives here.
        Session.getActiveSession().onActivityResult(_activity, requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        LogUtil.d(TAG, "onSaveInstanceState");
        Session session = Session.getActiveSession();
        // Stores the active Facebook session in the outgoing bundle so it can be restored with the
        // fragment's state.
        Session.saveSession(session, outState);
    }

    @Override
    public void onClick(View v) {

        LogUtil.d(TAG, "click event = " + v.getId());

        // Clicks are dropped whenever TimerUtillity.isClickEvent() returns false, before any
        // branch runs.
        if (!TimerUtillity.isClickEvent()) {
            return;
        }

        switch (v.getId()) {
        case R.id.setting_twitter_button:
            // TextUtils.isEmpty treats both null and "" as not linked, which starts the login
            // flow. A linked account instead gets a confirmation dialog before release.
            if (TextUtils.isEmpty(_profile.twitter_id)) {
                twitterConnect();
            } else {
                twitterReleaseDialog();
            }
            break;
        case R.id.setting_instagram_button:
            if (TextUtils.isEmpty(_profile.instagram_id)) {
                instagramConnect();
            } else {
                instagramReleaseDialog();
            }
            break;
        case R.id.setting_facebook_button:
            // Facebook link state is judged by the stored access token, not by an id as for
            // Twitter and Instagram.
            if (TextUtils.isEmpty(_profile.facebook_access_token)) {
                facebookConnect();
            } else {
                facebookReleaseDialog();
            }
            break;
        case R.id.setting_corepush:
            // Push toggling depends only on local preferences, never on _profile.
            pushConnect();
            break;
        case R.id.setting_post_facebook:
            // Null and "disable" both switch posting on, and "enable" switches it off. Any other
            // string does nothing, which matches setViewProfile showing check_on only for
            // "enable".
            if (_profile.post_facebook == null) {
                updatePostFacebookOn();
            } else if (_profile.post_facebook.equals("disable")) {
                updatePostFacebookOn();
            } else if (_profile.post_facebook.equals("enable")) {
                updatePostFacebookOff();
            }
            break;
        case R.id.setting_post_twitter:
            // Same three-way rule as Facebook posting, applied to post_twitter.
            if (_profile.post_twitter == null) {
                updatePostTwitterOn();
            } else if (_profile.post_twitter.equals("disable")) {
                updatePostTwitterOn();
            } else if (_profile.post_twitter.equals("enable")) {
                updatePostTwitterOff();
            }
            break;
        // ここからはメニューボタン
        case R.id.setting_change_password_layout:
            changePassword();
            break;
        case R.id.setting_change_mail_layout:
            changeMail();
            break;
        case R.id.setting_profile_terms:
            // Opens the profile terms screen as a separate activity; this fragment stays in place
            // underneath.
            Intent intent = new Intent(_activity, LoginProfileTerms.class);
            startActivity(intent);
            break;
        case R.id.setting_logout_layout:
            // ログアウトダイアログ
            logoutDialog();
            break;
        case R.id.setting_deactive_account_layout:
            // 会員の退会
            deactiveAccount();
            break;
        default:
            break;
        }
    }

    /**
     * プッシュ通知の有効設定
     */
    private void setViewCorePush() {

        // The "corepush" preferences file holds the push flag. An empty (never set) flag or "1"
        // means on; anything else, such as the "0" written by pushConnect, means off.
        SharedPreferences corepush = _activity.getSharedPreferences("corepush", Context.MODE_PRIVATE);

        String corepushCheckFlg = corepush.getString("corepush_check_flg", "");

        // プッシュ通知の有効
        ImageButton setting_corepush = (ImageButton) _view.findViewById(R.id.setting_corepush);
        // Unlike the social buttons, the push button gets its listener before the profile loads.
        setting_corepush.setOnClickListener(this);

        if (TextUtils.isEmpty(corepushCheckFlg)) {
            setting_corepush.setBackgroundResource(R.drawable.check_on);
        } else if (corepushCheckFlg.equals("1")) {
            setting_corepush.setBackgroundResource(R.drawable.check_on);
        } else {
            setting_corepush.setBackgroundResource(R.drawable.check_off);
        }
    }

    /**
     * プロフィールの取得
     */
    private void requestProfile() {

        // request url
        String url = _activity.getString(R.string.get_profile);

        // token を取ろう
        SharedPreferences mSharedPreferences = _activity.getSharedPreferences(
                _activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);

        // Reads the bearer token from the auth preferences, with "xxxx" as the fallback when none
        // is stored. After logout the stored value is "", so the fallback no longer applies.
        String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token),
                "xxxx");

        // 取得成功した場合
        Response.Listener<Profile> resultListener = new Response.Listener<Profile>() {
            @Override
            public void onResponse(Profile response) {
                ProgressBar progress = (ProgressBar) _view.findViewById(R.id.setting_loading_progress);
                // A null body only hides the spinner; the main ScrollView stays hidden and no
                // social listeners are attached.
                if (response == null) {
                    progress.setVisibility(View.INVISIBLE);
                } else {
                    // _profile is assigned before setViewProfile attaches the click listeners, so
                    // every social or post click finds a loaded profile.
                    _topActivity.setProfile(response);

                    _profile = response;
                    _topActivity.createMenu(SettingsFragment.this);
                    setViewProfile(response);
                    progress.setVisibility(View.INVISIBLE);

                    // The settings body is made visible only after a successful load.
                    ScrollView mainLayout = (ScrollView) _view.findViewById(R.id.setting_main_layout);
                    mainLayout.setVisibility(View.VISIBLE);
                }
            }
        };

        // On failure the spinner is hidden and the error is passed to the shared handler; the main
        // layout stays hidden.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressBar progress = (ProgressBar) _view.findViewById(R.id.setting_loading_progress);
                progress.setVisibility(View.INVISIBLE);
                ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
            }
        };

        // Plain GET with the token; GsonRequest turns the reply into a Profile.
        GsonRequest<Profile> request = new GsonRequest<Profile>(Method.GET, url, token,
                Profile.class, resultListener, errorListener);

        _queue.add(request);
    }

    /**
     * プロフィール情報の設定
     * 
     * @param profile
     */
    private void setViewProfile(Profile profile) {

        // facebook
        ImageButton setting_facebook = (ImageButton) _view.findViewById(R.id.setting_facebook_button);
        // Attaching the listener here, rather than in onCreateView, ties clickability to having a
        // profile.
        setting_facebook.setOnClickListener(this);
        // Image rule for all three networks: an empty id or token shows the "of" image, anything
        // else shows the "on" image.
        if (TextUtils.isEmpty(profile.facebook_access_token)) {
            setting_facebook.setBackgroundResource(R.drawable.sns_fb_of);
        } else {
            setting_facebook.setBackgroundResource(R.drawable.sns_fb_on);
        }

        // twitter
        ImageButton setting_twitter = (ImageButton) _view.findViewById(R.id.setting_twitter_button);
        setting_twitter.setOnClickListener(this);
        if (TextUtils.isEmpty(profile.twitter_id)) {
            setting_twitter.setBackgroundResource(R.drawable.sns_tw_of);
        } else {
            setting_twitter.setBackgroundResource(R.drawable.sns_tw_on);
        }

        // instagram
        ImageButton setting_instagram = (ImageButton) _view.findViewById(R.id.setting_instagram_button);
        setting_instagram.setOnClickListener(this);
        if (TextUtils.isEmpty(profile.instagram_id)) {
            setting_instagram.setBackgroundResource(R.drawable.sns_ig_of);
        } else {
            setting_instagram.setBackgroundResource(R.drawable.sns_ig_on);
        }

        ImageButton setting_post_facebook = (ImageButton) _view.findViewById(R.id.setting_post_facebook);
        setting_post_facebook.setOnClickListener(this);
        // Only the exact string "enable" shows check_on. Null and any other value show check_off.
        if (profile.post_facebook == null) {
            setting_post_facebook.setBackgroundResource(R.drawable.check_off);
        } else if (profile.post_facebook.equals("enable")) {
            setting_post_facebook.setBackgroundResource(R.drawable.check_on);
        } else {
            setting_post_facebook.setBackgroundResource(R.drawable.check_off);
        }

        ImageButton setting_post_twitter = (ImageButton) _view.findViewById(R.id.setting_post_twitter);
        setting_post_twitter.setOnClickListener(this);
        // Same display rule as post_facebook, so onClick and the image agree for null, "enable"
        // and "disable".
        if (profile.post_twitter == null) {
            setting_post_twitter.setBackgroundResource(R.drawable.check_off);
        } else if (profile.post_twitter.equals("enable")) {
            setting_post_twitter.setBackgroundResource(R.drawable.check_on);
        } else {
            setting_post_twitter.setBackgroundResource(R.drawable.check_off);
        }
    }

    /**
     * プッシュ通知の設定
     */
    private void pushConnect() {

        SharedPreferences corepush = _activity.getSharedPreferences("corepush", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = corepush.edit();

        // Uses the same reading as setViewCorePush: an empty flag or "1" means push is currently
        // on.
        String corepushCheckFlg = corepush.getString("corepush_check_flg", "");

        final ImageButton corepushButton = (ImageButton) _view.findViewById(R.id.setting_corepush);

        LogUtil.d(TAG, "checkFlg=" + corepushCheckFlg);

        // Built on the application context. It supplies the registration id for unregistering and
        // performs registration when push is switched back on.
        GcmRegister register = new GcmRegister(_activity.getApplicationContext());

        // check_on
        if (TextUtils.isEmpty(corepushCheckFlg) || corepushCheckFlg.equals("1")) {

            LogUtil.d(TAG, "remove token");
            // The preferences are saved and the button turns off only once the unregister call
            // succeeds; a failure leaves push on.
            ApiClient.unregistToken(register.getRegistrationId(),
                    new RequestListener<Boolean>() {

                        @Override
                        public void onSuccess(Boolean result) {
                            // Clears division and region along with setting the flag to "0", so
                            // the next click takes the register branch.
                            editor.putString("division", "");
                            editor.putString("region", "");
                            editor.putString("corepush_check_flg", "0");

                            // apply writes asynchronously; the button image below is updated
                            // without waiting for the write.
                            editor.apply();

                            corepushButton.setBackgroundResource(R.drawable.check_off);
                        }

                        // On failure only a network-error dialog appears; the flag and button stay
                        // at on.
                        @Override
                        public void onFailure(Throwable exception) {
                            // 通信失敗メッセージ
                            AlertDialogUtil.showSimpleOkDialog(_activity,
                                    _activity.getString(R.string.error_network),
                                    _activity.getString(R.string.error_msg_network));
                        }
                    });

            // check_off
        } else {

            LogUtil.d(TAG, "create token");
            try {
                // Registers synchronously here; any exception shows the network-error dialog.
                register.regist(true);
            } catch (Exception e) {
                // 通信失敗メッセージ
                AlertDialogUtil.showSimpleOkDialog(_activity,
                        _activity.getString(R.string.error_network),
                        _activity.getString(R.string.error_msg_network));
                // Returning here skips the flag write, so push stays off after a failed
                // registration.
                return;
            }

            // The flag becomes "1" and the button shows on only when regist did not throw.
            editor.putString("corepush_check_flg", "1");

            editor.apply();

            corepushButton.setBackgroundResource(R.drawable.check_on);
        }
    }

    /**
     * プロフィールの更新
     * 
     * @param resultListener
     * @param errorListener
     * @param postProfile
     */
    private void updateProfile(Response.Listener<Profile> resultListener,
            Response.ErrorListener errorListener, final ProfileParam postProfile) {

        // A new dialog is shown before the request is queued. The caller's success listener has to
        // dismiss it, and the default error listener below does the same on failure.
        _progress = new ProgressDialogUtils(_activity).createUploadDialog();
        _progress.show();

        String url = _activity.getString(R.string.update_profile);

        // token を取ろう
        SharedPreferences mSharedPreferences = _activity.getSharedPreferences(
                _activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);

        // Same token lookup as requestProfile, with the same "xxxx" fallback. It is final so the
        // default error listener can capture it.
        final String token = mSharedPreferences.getString(
                _activity.getString(R.string.key_access_token), "xxxx");

        Map<String, String> profileHeaders = new HashMap<String, String>();
        profileHeaders.put("Content-Type", "application/json");
        profileHeaders.put("Authorization", "Bearer " + token);

        // When no error listener is supplied, the default one dismisses the dialog and calls
        // commonUploadErrorResponse with the token. Of the callers, only updateTwitterConnect
        // supplies its own.
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    _progress.dismiss();
                    ApiErrorUtils.commonUploadErrorResponse(error, _activity, token);
                }
            };
        }

        // The anonymous subclass replaces the request body with the serialized ProfileParam; the
        // URL, token and listeners pass through unchanged.
        GsonRequest<Profile> request = new GsonRequest<Profile>(Method.POST, url, token,
                Profile.class, resultListener, errorListener) {

            @Override
            public byte[] getBody() throws AuthFailureError {

                LogUtil.d(TAG, "*****Update profile getBody()");

                Gson gson = new Gson();
                // Serialized anew on each getBody call from the captured postProfile, which wraps
                // the UpdateProfile set by the caller.
                String jsonProfile = gson.toJson(postProfile);

                // String.getBytes() with no argument uses the platform default charset, which is
                // UTF-8 on Android.
                return jsonProfile.getBytes();
            }

            @Override
            public String getBodyContentType() {
                // Declares the body as JSON to match what getBody produces.
                return "application/json";
            }
        };

        _queue.add(request);
    }

    /**
     * facebook投稿
     */
    private void updatePostFacebookOn() {

        // Storing the reply in _profile means the next click reads its post_facebook, which the
        // server should now report as "enable", and takes the off branch.
        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {

                _profile = response;
                _topActivity.setProfile(_profile);

                ImageButton setting_post_facebook = (ImageButton) _view.findViewById(R.id.setting_post_facebook);
                setting_post_facebook.setBackgroundResource(R.drawable.check_on);

                // Dismisses the dialog created by updateProfile; on failure, the default error
                // listener dismisses it.
                _progress.dismiss();
            }
        };

        UpdateProfile updateProfile = new UpdateProfile();
        // Only the posting flag is set on this update object.
        updateProfile.postFacebook = "enable";

        ProfileParam postProfile = new ProfileParam();
        postProfile.setParam(updateProfile);
        // Passing null selects updateProfile's default error listener.
        updateProfile(resultProfileListener, null, postProfile);
    }

    /**
     * facebook投稿
     */
    private void updatePostFacebookOff() {

        // Mirrors updatePostFacebookOn, but sends "disable" and shows check_off on success.
        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {

                _profile = response;
                _topActivity.setProfile(_profile);

                ImageButton setting_post_facebook = (ImageButton) _view.findViewById(R.id.setting_post_facebook);
                setting_post_facebook.setBackgroundResource(R.drawable.check_off);

                _progress.dismiss();
            }
        };

        UpdateProfile updateProfile = new UpdateProfile();
        updateProfile.postFacebook = "disable";

        ProfileParam postProfile = new ProfileParam();
        postProfile.setParam(updateProfile);
        updateProfile(resultProfileListener, null, postProfile);
    }

    /**
     * twitter投稿
     */
    private void updatePostTwitterOn() {

        // Twitter counterpart of updatePostFacebookOn; the reply's post_twitter decides the next
        // click's branch.
        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {

                _profile = response;
                _topActivity.setProfile(_profile);

                ImageButton setting_post_twitter = (ImageButton) _view.findViewById(R.id.setting_post_twitter);
                setting_post_twitter.setBackgroundResource(R.drawable.check_on);

                _progress.dismiss();
            }
        };

        UpdateProfile updateProfile = new UpdateProfile();
        updateProfile.postTwitter = "enable";

        ProfileParam postProfile = new ProfileParam();
        postProfile.setParam(updateProfile);
        updateProfile(resultProfileListener, null, postProfile);
    }

    /**
     * twitter投稿
     */
    private void updatePostTwitterOff() {

        // Sends "disable" for Twitter posting and shows check_off once the server accepts it.
        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {

                _profile = response;
                _topActivity.setProfile(_profile);

                ImageButton setting_post_twitter = (ImageButton) _view.findViewById(R.id.setting_post_twitter);
                setting_post_twitter.setBackgroundResource(R.drawable.check_off);

                _progress.dismiss();
            }
        };

        UpdateProfile updateProfile = new UpdateProfile();
        updateProfile.postTwitter = "disable";

        ProfileParam postProfile = new ProfileParam();
        postProfile.setParam(updateProfile);
        updateProfile(resultProfileListener, null, postProfile);
    }

    /**
     * 連携解除ダイアログ
     */
    private void facebookReleaseDialog() {

        // The cancel listener is null, so cancelling does nothing. Confirming runs
        // facebookRelease, which closes the local session and clears the server record.
        AlertDialogUtil
                .showYesCancelDialog(
                        _activity,
                        _activity.getString(R.string.setting_dialog_disconnect_facebook_title),
                        _activity.getString(R.string.setting_dialog_disconnect_facebook_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                facebookRelease();
                            }
                        }, null);
    }

    /**
     * 連携解除ダイアログ
     */
    private void twitterReleaseDialog() {

        // Confirming runs twitterRelease; cancelling leaves the link untouched.
        AlertDialogUtil
                .showYesCancelDialog(
                        _activity,
                        _activity.getString(R.string.setting_dialog_disconnect_twitter_title),
                        _activity.getString(R.string.setting_dialog_disconnect_twitter_message),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                twitterRelease();
                            }
                        }, null);
    }

    /**
     * facebook連携
     */
    private void facebookConnect() {
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        // start Facebook Login
        Session session = Session.getActiveSession();
        // A new Session replaces whatever was active, so every connect attempt starts a fresh
        // login with statusCallback attached.
        session = new Session(_activity);
        Session.setActiveSession(session);
        Session.getActiveSession().addCallback(statusCallback);

        // The request is bound to this fragment so the login result comes back to onActivityResult
        // here. It asks for publish_actions, and SUPPRESS_SSO keeps the login in the SDK's web
        // dialog instead of the installed Facebook app.
        Session.OpenRequest openRequest = new Session.OpenRequest(SettingsFragment.this)
                .setPermissions(Arrays.asList("publish_actions")).setCallback(statusCallback)
                .setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        // Opens for publishing asynchronously; the id and token are obtained later, in
        // SessionStatusCallback.
        session.openForPublish(openRequest.setCallback(statusCallback));
    }

    /**
     * Held in one field so onStop can remove exactly the callback that facebookConnect added.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Called from the Graph "me" callback. It sends the Facebook user id, the session's access
     * token and the user's profile link as socialFacebook.
     */
    private void updateFacebookConnect(String id, String token, String url) {

        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {
                _profile = response;
                _topActivity.setProfile(_profile);

                ImageButton setting_facebook = (ImageButton) _view.findViewById(R.id.setting_facebook_button);
                // On success the Facebook button switches to its linked image.
                setting_facebook.setBackgroundResource(R.drawable.sns_fb_on);

                _progress.dismiss();
            }
        };

        UpdateProfile updateProfile = new UpdateProfile();
        updateProfile.facebookId = id;
        updateProfile.facebookAccessToken = token;
        updateProfile.socialFacebook = url;

        ProfileParam postProfile = new ProfileParam();
        postProfile.setParam(updateProfile);
        updateProfile(resultProfileListener, null, postProfile);
    }

    /**
     * Called on every session state change. Only an opened session goes on to fetch the user;
     * closed or failed states are ignored here.
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(final Session session, SessionState state, Exception exception) {

            if (session.isOpened()) {
                // グラフApiをたたきつけるよー
                getFacebookLoginUser(session);
            }
        }
    }

    /**
     * facebookログインユーザーの取得
     */
    private void getFacebookLoginUser(final Session session) {

        // Asynchronous Graph request for the logged-in user; the callback runs later, after the
        // response arrives.
        com.facebook.Request request = com.facebook.Request.newMeRequest(session,
                new com.facebook.Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, com.facebook.Response response) {

                FacebookRequestError error = response.getError();

                // A Graph error is only logged, so the user sees no message and the link is not
                // saved.
                if (error != null) {
                    LogUtil.d(TAG, "newMeRequest:" + error.getErrorMessage());
                } else if (session == Session.getActiveSession()) {
                    LogUtil.d(TAG, "userID=" + user.getId());

                    updateFacebookConnect(user.getId(), session.getAccessToken(), user.getLink());
                }
            }
        });
        // Sends the request; updateFacebookConnect runs only if the callback's checks pass.
        request.executeAsync();
    }

    /**
     * 連携解除
     */
    private void facebookRelease() {
        // With no active session, a new one is created so the close check below has an object to
        // work on.
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(_activity);
        }

        if (!session.isClosed()) {
            // Closes the session and clears its cached token information so the device no longer
            // holds the Facebook login.
            session.closeAndClearTokenInformation();
        }
        // The server record is cleared whether or not a session was open.
        updateFacebookRelease();
    }

    private void updateFacebookRelease() {

        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {

                _profile = response;
                _topActivity.setProfile(_profile);

                ImageButton setting_facebook = (ImageButton) _view.findViewById(R.id.setting_facebook_button);
                setting_facebook.setBackgroundResource(R.drawable.sns_fb_of);

                _progress.dismiss();
            }
        };

        UpdateProfile updateProfile = new UpdateProfile();
        // Empty strings clear the stored id and token; socialFacebook is not set in this update.
        updateProfile.facebookId = "";
        updateProfile.facebookAccessToken = "";

        ProfileParam postProfile = new ProfileParam();
        postProfile.setParam(updateProfile);
        updateProfile(resultProfileListener, null, postProfile);
    }

    /**
     * Twitter認証
     */
    private void twitterConnect() {

        Configuration conf = ConfigurationContext.getInstance();
        // A new authorization object is configured with the consumer key and secret from resources
        // on every connect.
        _twitterOAuth = new OAuthAuthorization(conf);
        _twitterOAuth.setOAuthConsumer(_activity.getString(R.string.twitter_api_key),
                _activity.getString(R.string.twitter_api_secret));

        // Permits all operations on the calling thread, which lets the blocking request-token call
        // below run from a click handler without a StrictMode violation.
        ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {

            // The request token is kept on TopActivity because twitterGetIntent reads it from
            // there after the user approves in the dialog.
            _topActivity.set_twitterRequestToken(_twitterOAuth.getOAuthRequestToken(CALL_BACK));

            // ダイアログの生成
            FragmentTransaction ft = _activity.getSupportFragmentManager().beginTransaction();
            // Added to the back stack so the back button can close the dialog.
            ft.addToBackStack(null);

            OAuthDialogFragment.newInstance(_topActivity.get_twitterRequestToken().getAuthorizationURL(),
                    new OAuthListner() {

                        @Override
                        public boolean findToken(String url) {
                            // Any URL containing the custom scheme counts, for example the
                            // CALL_BACK redirect carrying oauth_token and oauth_verifier
                            // parameters.
                            return url.contains("bijinpass://");
                        }

                        @Override
                        public void saveToken(String url) {
                            String s = url.split("/Value/")[1];

                            ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                                    .build();
                            // Relaxes StrictMode again because twitterGetIntent performs a
                            // blocking token exchange on this thread.
                            StrictMode.setThreadPolicy(policy);

                            Uri uri = Uri.parse(url);
                            String verifier = uri.getQueryParameter("oauth_verifier");
                            String token = uri.getQueryParameter("oauth_token");

                            LogUtil.d(TAG, "verifier=" + verifier);
                            LogUtil.d(TAG, "token=" + token);
                            twitterGetIntent(verifier);
                        }

                    }).show(ft, "dialog");

        } catch (Exception e) {
            // Any failure while getting the request token or showing the dialog is only logged; no
            // dialog reaches the user.
            LogUtil.e(TAG, "\u8a8d\u8a3c\u753b\u9762\u306b\u9077\u79fb\u3067\u304d\u305a\u30a8\u30e9\u30fc : " + e);
        }
    }

    /**
     * コールバックメソッド
     * 
     * @param verifierKey
     */
    private void twitterGetIntent(String verifierKey) {

        LogUtil.d(TAG, "verifier = " + verifierKey);
        // 認証画面からコールバックできた場合
        if (!TextUtils.isEmpty(verifierKey)) {
            // A null or empty verifier skips everything, so nothing is saved.
            Configuration conf = ConfigurationContext.getInstance();

            // A fresh authorization object is used for the exchange; it gets the request token
            // that twitterConnect stored on TopActivity.
            _twitterOAuth = new OAuthAuthorization(conf);
            _twitterOAuth.setOAuthConsumer(_activity.getString(R.string.twitter_api_key),
                    _activity.getString(R.string.twitter_api_secret));

            final AccessToken accessToken;
            try {
                // Blocking exchange of the request token and verifier for an access token.
                accessToken = _twitterOAuth.getOAuthAccessToken(_topActivity.get_twitterRequestToken(),
                        verifierKey);
            } catch (TwitterException e) {
                LogUtil.e(TAG, "Twitter\u30c8\u30fc\u30af\u30f3\u751f\u6210\u306b\u5931\u6557 : " + e);
                // A TwitterException is logged and ends the flow without updating the profile.
                return;
            }

            if (accessToken == null) {
                LogUtil.e(TAG, "Twitter\u30c8\u30fc\u30af\u30f3\u751f\u6210\u306b\u5931\u6557 : null");
            } else {
                // Both requests go on the same queue right away; their responses are handled
                // independently, in whatever order they arrive.
                updateTwitterConnect(accessToken);
                requestLocation();
            }
        }
    }

    // 絞り込み用地域情報
    private void requestLocation() {

        // request url
        String url = _activity.getString(R.string.get_area);

        // token を取ろう
        SharedPreferences mSharedPreferences = _activity.getSharedPreferences(
                _activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);

        // Same token lookup and "xxxx" fallback as the other requests.
        final String token = mSharedPreferences.getString(
                _activity.getString(R.string.key_access_token), "xxxx");

        LogUtil.d(TAG, "url = " + url);

        Response.Listener<Location> resultLocationListener = new Response.Listener<Location>() {

            @Override
            public void onResponse(Location response) {

                // A null body is ignored. Otherwise TopActivity receives the location data and has
                // its menu flag set.
                if (response != null) {
                    ((TopActivity) _activity).setLocation(response);
                    ((TopActivity) _activity).setMenuFlg(true);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Location errors use the shared handler; there is no progress dialog to dismiss
                // here.
                ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
            }
        };

        GsonRequest<Location> request = new GsonRequest<Location>(Method.GET, url, token,
                Location.class, resultLocationListener, errorListener);

        _queue.add(request);
    }

    private void updateTwitterConnect(final AccessToken accessToken) {

        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {
                _profile = response;
                _topActivity.setProfile(_profile);

                ImageButton setting_twitter = (ImageButton) _view.findViewById(R.id.setting_twitter_button);
                setting_twitter.setBackgroundResource(R.drawable.sns_tw_on);
                // The null check matters if no updateProfile dialog has been created yet.
                if (_progress != null) {
                    _progress.dismiss();
                }

                LogUtil.d(TAG, "result");
            }
        };

        // This error listener replaces updateProfile's default one. It reports through
        // commonErrorResponse with TAG rather than commonUploadErrorResponse with the token.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (_progress != null) {
                    _progress.dismiss();
                }
                ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
            }
        };

        UpdateProfile updateProfile = new UpdateProfile();
        // The numeric user id is sent as decimal text; for example 12345L becomes "12345".
        updateProfile.twitterId = Long.toString(accessToken.getUserId());
        updateProfile.twitterAccesssToken = accessToken.getToken();
        updateProfile.twitterAccesssSecret = accessToken.getTokenSecret();
        updateProfile.socialTwitter = "https://twitter.com/" + accessToken.getScreenName();

        ProfileParam postProfile = new ProfileParam();
        postProfile.setParam(updateProfile);
        updateProfile(resultProfileListener, errorListener, postProfile);
    }

    /**
     * 連携解除
     */
    private void twitterRelease() {
        // Only the server record is cleared; no Twitter client session is closed here, unlike
        // facebookRelease.
        updateTwitterRelease();
    }

    private void updateTwitterRelease() {

        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {

                _profile = response;
                _topActivity.setProfile(_profile);

                ImageButton setting_twitter = (ImageButton) _view.findViewById(R.id.setting_twitter_button);
                setting_twitter.setBackgroundResource(R.drawable.sns_tw_of);
                _progress.dismiss();

                LogUtil.d(TAG, "result");
            }
        };

        UpdateProfile updateProfile = new UpdateProfile();
        // Empty strings clear the id, token and secret; socialTwitter is not included.
        updateProfile.twitterId = "";
        updateProfile.twitterAccesssToken = "";
        updateProfile.twitterAccesssSecret = "";

        ProfileParam postProfile = new ProfileParam();
        postProfile.setParam(updateProfile);
        updateProfile(resultProfileListener, null, postProfile);
    }

    /**
     * インスタ連携
     */
    private void instagramConnect() {
        // Builds the authorization URL with response_type=token, so the redirect delivers the
        // access token inside the URL itself rather than a code to exchange.
        String url = getString(R.string.instagram_api_url) + "/oauth/authorize/?client_id="
                + getString(R.string.instagram_client_id) + "&redirect_uri="
                + getString(R.string.instagram_redirect_uri) + "&response_type=token";

        FragmentTransaction ft = _activity.getSupportFragmentManager().beginTransaction();
        // Added to the back stack so back closes the login dialog.
        ft.addToBackStack(null);

        OAuthDialogFragment.newInstance(url, new OAuthListner() {

            @Override
            public boolean findToken(String url) {
                // The redirect is recognized by the presence of "access_token=" anywhere in the
                // URL.
                return url.contains("access_token=");
            }

            @Override
            public void saveToken(String url) {
                String access_token = url.split("access_token=")[1];

                ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                // Permits the synchronous OkHttp call below to run on the current thread.
                StrictMode.setThreadPolicy(policy);

                // Asks the users/self endpoint for the owner of the token, to learn the Instagram
                // user id.
                Request request = new Request.Builder()
                        .url(getString(R.string.instagram_api_url) + "/v1/users/self/?access_token="
                                + access_token).get().build();
                OkHttpClient client = new OkHttpClient();

                try {
                    // Blocking call; its body is read once below.
                    com.squareup.okhttp.Response response = client.newCall(request).execute();

                    Gson gson = new Gson();
                    // The reply is mapped onto InstagramProfile, and only data.id is used.
                    InstagramProfile profile = gson.fromJson(response.body().string(), InstagramProfile.class);

                    // Sends the id and token through updateProfile.
                    updateInstagramConnect(profile.data.id, access_token);

                } catch (IOException e) {
                    // An IOException ends the flow silently: no message appears and the profile is
                    // not updated.
                    return;
                }
            }

        }).show(ft, "dialog");
    }

    /**
     * 連携解除ダイアログ
     */
    private void instagramReleaseDialog() {

        // Confirming runs instagramRelease; cancelling does nothing.
        AlertDialogUtil
                .showYesCancelDialog(
                        _activity,
                        _activity.getString(R.string.setting_dialog_disconnect_instagram_title),
                        _activity.getString(R.string.setting_dialog_disconnect_instagram_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                instagramRelease();
                            }
                        }, null);
    }

    /**
     * 連携解除
     */
    private void instagramRelease() {
        // Only the server record is cleared; no local Instagram state is held here.
        updateInstagramRelease();
    }

    private void updateInstagramConnect(String id, String token) {

        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {
                // On success the reply replaces _profile, so the next click on the Instagram
                // button offers release.
                _profile = response;
                _topActivity.setProfile(_profile);

                ImageButton setting_instagram = (ImageButton) _view
                        .findViewById(R.id.setting_instagram_button);
                setting_instagram.setBackgroundResource(R.drawable.sns_ig_on);
            }
        };

        UpdateProfile updateProfile = new UpdateProfile();
        // Sends the token and id taken from the OAuth redirect and the users/self call.
        updateProfile.instagramAccessToken = token;
        updateProfile.instagramId = id;

        ProfileParam postProfile = new ProfileParam();
        postProfile.setParam(updateProfile);

        updateProfile(resultProfileListener, null, postProfile);

        if (_progress != null) {
            _progress.dismiss();
        }
    }

    private void updateInstagramRelease() {

        // Same shape as the other release listeners: store the reply, show the unlinked image,
        // dismiss the dialog if present.
        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(Profile response) {
                _profile = response;
                _topActivity.setProfile(_profile);

                ImageButton setting_instagram = (ImageButton) _view
                        .findViewById(R.id.setting_instagram_button);
                setting_instagram.setBackgroundResource(R.drawable.sns_ig_of);
                if (_progress != null) {
                    _progress.dismiss();
                }

                LogUtil.d(TAG, "result");
            }
        };

        UpdateProfile updateProfile = new UpdateProfile();
        // Empty strings clear both Instagram fields on the server.
        updateProfile.instagramAccessToken = "";
        updateProfile.instagramId = "";

        ProfileParam postProfile = new ProfileParam();
        postProfile.setParam(updateProfile);
        updateProfile(resultProfileListener, null, postProfile);
    }

    /**
     * メールアドレス変更
     */
    private void changeMail() {

        FragmentTransaction fragmentTransaction;

        ChangeMailFragment changeMailFragment = new ChangeMailFragment();
        fragmentTransaction = _activity.getSupportFragmentManager().beginTransaction();
        // Replaces the main content area with the mail-change screen. With no addToBackStack call,
        // back does not return here through the fragment back stack.
        fragmentTransaction.replace(R.id.main_content_layout, changeMailFragment);
        fragmentTransaction.commit();
    }

    /**
     * 会員登録解除
     */
    private void deactiveAccount() {

        // Starts the deactivation screen from the application context; this fragment stays
        // underneath.
        Intent i = new Intent(getActivity().getApplicationContext(),
                SettingDeactiveAccountActivity.class);
        startActivity(i);
    }

    /**
     * パスワード変更
     */
    private void changePassword() {

        FragmentTransaction fragmentTransaction;
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        fragmentTransaction = _activity.getSupportFragmentManager().beginTransaction();
        // Same replace-without-back-stack pattern as changeMail.
        fragmentTransaction.replace(R.id.main_content_layout, changePasswordFragment);
        fragmentTransaction.commit();
    }

    /**
     * logout実行ダイアログ
     */
    private void logoutDialog() {

        // The title is null, so only the logout message is shown. Cancelling does nothing.
        AlertDialogUtil.showYesCancelDialog(_activity, null,
                _activity.getString(R.string.setting_dialog_logout),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before logout finishes the activity.
                        dialog.dismiss();
                        logout();
                    }
                }, null);
    }

    /**
     * ログアウトボタンを押した後の処理
     */
    private void logout() {

        // セッション情報のクリア
        SharedPreferences mSharedPreferences = _activity.getSharedPreferences(
                _activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = mSharedPreferences.edit();
        // The token is overwritten with "" rather than removed, so later reads get "" instead of
        // the "xxxx" fallback.
        prefsPrivateEditor.putString(_activity.getString(R.string.key_access_token), "");
        // commit writes synchronously, so the cleared token is saved before the login screen
        // starts.
        prefsPrivateEditor.commit();

        Intent intent = new Intent(_activity, LoginActivity.class);
        startActivity(intent);
        // Finishing the hosting activity means back cannot return to the logged-in screens.
        _activity.finish();
    }

}
