/*
 * Edits the career section of the user's profile: creation builds two radio groups from paired
 * string arrays, then fetches the current profile with a GET request and fills the form, revealing
 * it only once filled. Tapping save asks for confirmation; on OK a progress dialog appears and
 * postProfile snapshots the form into a fresh UpdateProfile through setPostProfile and POSTs it as
 * JSON. Both requests use the one queue made in onCreateView, carry the access token from shared
 * preferences, and report to listeners that update this fragment's view, the progress dialog and,
 * after a successful save, the hosting TopActivity.
 */
package jp.alvenor.bijinpass.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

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
import jp.alvenor.bijinpass.api.NoticeAPI;
import jp.alvenor.bijinpass.api.data.Profile;
import jp.alvenor.bijinpass.api.data.ProfileParam;
import jp.alvenor.bijinpass.api.data.UpdateProfile;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ProgressDialogUtils;
import jp.alvenor.bijinpass.utils.TimerUtillity;

public class CareerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag, also passed to NoticeAPI and the error helpers.
     */
    private static final String TAG = CareerFragment.class.getSimpleName();

    /**
     * Root view kept from onCreateView so helpers and response listeners can find the form's
     * controls later.
     */
    private View _view;
    private Activity _activity;
    private LayoutInflater _inflater;
    /**
     * Upload progress dialog; created in the save confirmation's OK handler and dismissed by
     * either postProfile listener, so postProfile relies on it already existing.
     */
    private Dialog _progress;
    /**
     * Created once per onCreateView and shared by the profile fetch, the save and NoticeAPI.
     */
    private RequestQueue _queue;

    /**
     * Snapshot of the form built by setPostProfile just before a save and set back to null after a
     * successful one.
     */
    private UpdateProfile upProfile;

    // ***********************************************************************************
    // Override
    // ***********************************************************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        _inflater = inflater;
        View view = inflater.inflate(R.layout.career_fragment, container,
                false);

        _view = view;
        _activity = getActivity();
        // Made before anything below, since NoticeAPI, requestProfNow and later postProfile all
        // add their requests to this queue.
        _queue = ApiUtils.newRequestQueueBySSL(_activity);

        // 転職回数
        initArrayRadioGroup(
                R.id.career_edit_find_work_job_change_radio_group, 
                R.array.find_work_job_change_radio_group, 
                R.array.find_work_job_change_value_radio_group);

        // 希望従業員数
        initArrayRadioGroup(R.id.career_edit_hope_employee_number_radio_group, 
                R.array.hope_employee_number_radio_group, 
                R.array.hope_employee_number_value_radio_group);
        
        Button save = (Button) view.findViewById(R.id.save_button);
        save.setOnClickListener(this);

        // NoticeNum取得
        NoticeAPI noticeApi = new NoticeAPI(_activity, _queue, TAG);
        noticeApi.requestNoticeNum();

        // The dynamic radio buttons are created above before this fetch is queued, so the response
        // listener can set the two dynamic groups among existing buttons.
        requestProfNow();

        return view;
    }

    
    /*
     * (非 Javadoc)
     * 
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // 隠すキーボードを作成
        InputMethodManager imm = (InputMethodManager) _activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden on every click, before the timer check, so even an ignored tap
        // closes it.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // When TimerUtillity.isClickEvent reports false the click is dropped entirely.
        if (false == TimerUtillity.isClickEvent()) {
            return;
        }

        switch (v.getId()) {

        // プロフィール編集完了
        case R.id.save_button:

            // Passed as the OK listener; the progress dialog is created and shown before
            // postProfile so its listeners have a dialog to dismiss.
            final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                        final int which) {
                    _progress = new ProgressDialogUtils(_activity)
                            .createUploadDialog();
                    _progress.show();

                    LogUtil.d(TAG, "post init");
                    postProfile();
                }
            };

            LogUtil.d(TAG, "save button");
            // Cancel gets a null listener, so declining sends nothing.
            AlertDialogUtil.showYesCancelDialog(_activity, "", 
                    _activity.getString(R.string.profile_edit_dialog_message), 
                    okListener, null);
            break;
        default:
            break;
        }
    }

    /**
     * Fills an existing RadioGroup with one new RadioButton per label in array_name, tagging each
     * with the same-index entry of array_tag. Example: labels {A, B, C} with tags {1, 2, 3} give
     * three buttons, the second showing B and tagged 2. The tag array must be at least as long as
     * the label array or the loop throws ArrayIndexOutOfBoundsException; buttons are appended, so
     * a second call on the same group adds a second set.
     */
    public void initArrayRadioGroup(int radio_group_id, int array_name, int array_tag) {
        
        RadioButton itemRadioButton;
        RadioGroup itemRadioGroup = (RadioGroup) _view.findViewById(radio_group_id);
        String[] itemArray = _activity.getResources().getStringArray(array_name);
        String[] itemTag = _activity.getResources().getStringArray(array_tag);
        
        for (int i = 0; i < itemArray.length; i++) {
            String item = itemArray[i];
            itemRadioButton = new RadioButton(_activity);
            itemRadioButton.setText(item);
            itemRadioButton.setTag(itemTag[i]);
            itemRadioGroup.addView(itemRadioButton);
        }
    }

    // ***********************************************************************************
    // Private
    // ***********************************************************************************
    private void requestProfNow() {

        // When no token is stored under the access-token key, the literal default is used and the
        // request is still sent with it.
        final String url = _activity.getString(R.string.get_profile);
        SharedPreferences sharedPreferences = _activity.getSharedPreferences(
                _activity.getString(R.string.key_auth_info),
                Context.MODE_PRIVATE);
        String token = sharedPreferences.getString(
                _activity.getString(R.string.key_access_token),
                "xxxx");

        Response.Listener<Profile> resultListener = new Response.Listener<Profile>() {
            @Override
            public void onResponse(final Profile response) {
                // A null profile hides both the loading bar and the form, leaving the screen
                // empty.
                if (null == response) {
                    // Any exception while finding or hiding the progress bar is swallowed, so the
                    // form is still hidden after it.
                    try {
                        ProgressBar pb = (ProgressBar) _view
                                .findViewById(R.id.career_edit_loading_progress);
                        pb.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                    }

                    ScrollView scv = (ScrollView) _view
                            .findViewById(R.id.edit_scroll_view);
                    scv.setVisibility(View.INVISIBLE);
                } else {

                    // Only the four listed level strings are copied into bijinPassLevel; any other
                    // value leaves its previous value in place.
                    if (response.bijin_pass_level.equals("entry")) {
                        bijinPassLevel = "entry";
                    } else if (response.bijin_pass_level.equals("beginner")) {
                        bijinPassLevel = "beginner";
                    } else if (response.bijin_pass_level.equals("regular")) {
                        bijinPassLevel = "regular";
                    } else if (response.bijin_pass_level.equals("premium")) {
                        bijinPassLevel = "premium";
                    }

                    // 転職回数　setText => setDynamicRadioButton
                    commonSetDynamicRadioButton(R.id.career_edit_find_work_job_change_radio_group, 
                            response.job_change);
                    // 海外留学経験　
                    commonSetRadionButton(response.study_abroad, "y", 
                            R.id.study_abroad_experience_radio_n,
                            R.id.study_abroad_experience_radio_y, "n");
                    // 海外留学先（最大３０文字学校名・期間）
                    commonSetEditText(R.id.career_edit_study_abroad_destination_period_text, 
                            response.study_abroad_detail);
                    // クラブ活動経験
                    commonSetEditText(R.id.career_edit_club_activities_experience_text, 
                            response.club);
                    // 母国語
                    commonSetEditText(R.id.career_edit_mother_tongue_text, 
                            response.nativeLanguage);
                    // 外国語学習レベル
                    commonSetEditText(R.id.career_edit_language_study_level_text, 
                            response.languages);
                    // これまでの経歴
                    commonSetEditText(R.id.career_edit_job_history_text, 
                            response.job_history);
                    // 転職の理由、自己PR(この会社を選んだ理由)　》転職の理由、自己PR
                    commonSetEditText(R.id.career_edit_find_work_job_change_pr_text, 
                            response.work_pr);
                    // 将来のキャリアプラン、意気込み　》将来のキャリアプラン、意気込み
                    commonSetEditText(R.id.career_edit_career_plan_pr_text, 
                            response.career_plan);
                    // 希望事業分類名(最大50文字)(テキスト）
                    commonSetEditText(R.id.career_edit_hope_business_category_text, 
                            response.type_of_industry);
                    // 希望職業分類名(最大50文字)(テキスト）
                    commonSetEditText(R.id.career_edit_hope_business_occupation_text, 
                            response.type_of_occupation);
                    // 希望従業員数
                    commonSetDynamicRadioButton(R.id.career_edit_hope_employee_number_radio_group, 
                            response.employee_number);
                    // 希望雇用形態(最大30文字)(テキスト）
                    commonSetEditText(R.id.career_edit_hope_employment_arrangement_text, 
                            response.work_location);
                    // 希望年収(最大30文字)(テキスト）
                    commonSetEditText(R.id.career_edit_hope_income_text, 
                            response.yearly_income);
                    
                    // The bar is hidden only after every field is set, and the form shown after
                    // that, so a half-filled form is never visible.
                    try {
                        ProgressBar pb = (ProgressBar) _view
                                .findViewById(R.id.career_edit_loading_progress);
                        pb.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                    }

                    // 情報が取れたら、情報がそろった状態のScrollViewにする。

                    ScrollView scv = (ScrollView) _view
                            .findViewById(R.id.edit_scroll_view);
                    scv.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {

                // On failure the form stays hidden, and the error goes to the shared handler after
                // the view is updated.
                try {
                    ProgressBar pb = (ProgressBar) _view
                            .findViewById(R.id.career_edit_loading_progress);
                    pb.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                }

                ScrollView scv = (ScrollView) _view
                        .findViewById(R.id.edit_scroll_view);
                scv.setVisibility(View.INVISIBLE);

                ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
            }
        };

        // GET for a Profile, with the token handed to GsonRequest alongside the two listeners.
        GsonRequest<Profile> request = new GsonRequest<Profile>(
                Request.Method.GET, url, token, Profile.class, resultListener,
                errorListener);

        _queue.add(request);
    }

    private void postProfile() {

        // Reads the token the same way as requestProfNow, with the same fallback default.
        final String url = _activity.getString(R.string.update_profile);
        SharedPreferences mSharedPreferences = _activity
                .getSharedPreferences(_activity.getString(R.string.key_auth_info),
                        Context.MODE_PRIVATE);
        String token = mSharedPreferences.getString(
                _activity.getString(R.string.key_access_token),
                "xxxx");
        Response.Listener<Profile> resultProfileListener = new Response.Listener<Profile>() {

            @Override
            public void onResponse(final Profile response) {

                LogUtil.d(TAG, "Profile=getFirstname_ja:"
                        + response.firstname_ja);
                LogUtil.d(TAG, "Profile=getLastname_ja:"
                        + response.lastname_ja);

                // The cast requires this fragment to be hosted by TopActivity; any other host
                // makes it throw ClassCastException.
                TopActivity topActivity = (TopActivity) _activity;
                // The returned profile replaces the one TopActivity holds, and the log lines below
                // read it back from there.
                topActivity.setProfile(response);

                LogUtil.d(TAG, "topActivity=getFirstname_ja:"
                        + topActivity.getProfile().firstname_ja);
                LogUtil.d(TAG, "topActivity=getLastname_ja:"
                        + topActivity.getProfile().lastname_ja);

                // 　閉じる

                _progress.dismiss();
                // Cleared after success so no stale snapshot remains; the next save rebuilds it
                // through setPostProfile.
                upProfile = null;

                // アラートを出し、OKを押してもらいその後の処理
                AlertDialogUtil.showSimpleOkDialog(_activity, null,
                        _activity.getString(R.string.profile_edit_dialog_finish), null);

            }
        };

        Response.ErrorListener errorProfileListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {

                // Dismissed before error handling so the dialog does not stay up on failure;
                // upProfile keeps its value until the next save replaces it.
                _progress.dismiss();

                ApiErrorUtils.commonUploadErrorResponse(error, _activity, TAG);
            }
        };

        // The fields are read here on the main thread, when OK was tapped; getBody runs on
        // Volley's thread and only serializes this param.
        final ProfileParam postProfile = new ProfileParam();
        // setPostProfile must run before setParam, because it creates the UpdateProfile that
        // setParam receives.
        setPostProfile();
        postProfile.setParam(upProfile);

        GsonRequest<Profile> request = new GsonRequest<Profile>(
                Request.Method.POST, url, token, Profile.class,
                resultProfileListener, errorProfileListener) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                LogUtil.d(TAG, "*****Update profile getBody()");

                // A new Gson serializes postProfile each time the body is requested.
                Gson gson = new Gson();

                String json = gson.toJson(postProfile);
                LogUtil.d(TAG, "json=" + json);

                // getBytes() without arguments uses the platform default charset, which is UTF-8
                // on Android.
                return json.getBytes();
            }

            @Override
            public String getBodyContentType() {
                // Declares the body as JSON to match the Gson output from getBody.
                return "application/json";
            }

        };

        _queue.add(request);
    }

    /**
     * Builds a new UpdateProfile from the current state of every form control, replacing any
     * earlier snapshot. Text fields are read with commonGetEditText, the study-abroad pair maps
     * its two buttons to y and n, and the two dynamic groups are read with the label arrays passed
     * here.
     */
    private void setPostProfile() {

        upProfile = new UpdateProfile();

        // 転職回数
        upProfile.jobChange = commonGetDynamicRadioButton(
                R.id.career_edit_find_work_job_change_radio_group,
                R.array.find_work_job_change_radio_group);
        // 海外留学経験
        upProfile.studyAbroad = commonGetRadioButton(
                R.id.study_abroad_experience_radio_y, "y", 
                R.id.study_abroad_experience_radio_n, "n");
        // 海外留学先（最大３０文字学校名・期間）
        upProfile.studyAbroadDetail = commonGetEditText(
                R.id.career_edit_study_abroad_destination_period_text);
        // クラブ活動経験
        upProfile.club = commonGetEditText(
                R.id.career_edit_club_activities_experience_text);
        // 母国語
        upProfile.nativeLanguage = commonGetEditText(
                R.id.career_edit_mother_tongue_text);
        // 外国語学習レベル
        upProfile.languages = commonGetEditText(
                R.id.career_edit_language_study_level_text);
        // これまでの経歴
        upProfile.jobHistory = commonGetEditText(
                R.id.career_edit_job_history_text);
        // 転職の理由、自己PR
        upProfile.workPr = commonGetEditText(
                R.id.career_edit_find_work_job_change_pr_text);
        // 将来のキャリアプラン、意気込み
        upProfile.careerPlan = commonGetEditText(
                R.id.career_edit_career_plan_pr_text);
        // 希望事業分類名(最大50文字)
        upProfile.typeOfIndustry = commonGetEditText(
                R.id.career_edit_hope_business_category_text);
        // 希望職業分類名(最大50文字)
        upProfile.typeOfOccupation = commonGetEditText(
                R.id.career_edit_hope_business_occupation_text);
        // 希望従業員数
        upProfile.employeeNumber = commonGetDynamicRadioButton(
                R.id.career_edit_hope_employee_number_radio_group,
                R.array.hope_employee_number_radio_group);
        // 希望雇用形態(最大30文字)
        upProfile.workLocation = commonGetEditText(
                R.id.career_edit_hope_employment_arrangement_text);
        // 希望年収(最大30文字)
        upProfile.yearlyIncome = commonGetEditText(
                R.id.career_edit_hope_income_text);
        
    }
}
