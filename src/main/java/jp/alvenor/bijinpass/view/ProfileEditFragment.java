/*
 * Lets the signed-in user view and edit their profile. It loads the profile with a
 * token-authenticated GET and fills spinners, text fields, radio groups, checkbox grids and four
 * photo slots from it. Saving goes through a confirmation dialog, then isValidation, then
 * postImage, which uploads each newly picked photo in slot order and finally calls postProfile;
 * the body of that request is built from the views by setPostProfile. The photo slots live in
 * _profileImageDesc and are filled either by camera or gallery results in onActivityResult or by
 * trimmed server images from createImageListener. Facebook, Twitter and Instagram links are added
 * or removed through small profile updates sent by updateProfile, and each response replaces
 * _profile and the copy held by TopActivity.
 */
package jp.alvenor.bijinpass.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.facebook.FacebookRequestError;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.Log;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiErrorUtils;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.NoticeAPI;
import jp.alvenor.bijinpass.api.UploadImageRequest;
import jp.alvenor.bijinpass.api.data.InstagramProfile;
import jp.alvenor.bijinpass.api.data.Location;
import jp.alvenor.bijinpass.api.data.Profile;
import jp.alvenor.bijinpass.api.data.ProfileParam;
import jp.alvenor.bijinpass.api.data.UpdateProfile;
import jp.alvenor.bijinpass.utils.AlertDialogUtil;
import jp.alvenor.bijinpass.utils.CheckUtil;
import jp.alvenor.bijinpass.utils.CheckboxUtility;
import jp.alvenor.bijinpass.utils.ImageUtil;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ProfileImageDesc;
import jp.alvenor.bijinpass.utils.ProgressDialogUtils;
import jp.alvenor.bijinpass.utils.SelectCameraDialog;
import jp.alvenor.bijinpass.utils.TimerUtillity;
import jp.alvenor.bijinpass.utils.UsPhoneNumberFormatter;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

/**
 * Implements OnClickListener itself, so one onClick method handles the section headers, the links,
 * the photo buttons, the birthday row, the save button and the three SNS buttons, choosing by view
 * ID.
 */
public class ProfileEditFragment extends BaseFragment implements OnClickListener{
	private static final String TAG = ProfileEditFragment.class.getSimpleName();
	/**
	 * Stays null until the response of requestProfNow arrives, and is replaced by the response of
	 * each SNS update. onClick reads its SNS fields to decide between connecting and releasing a
	 * link.
	 */
	private Profile _profile;

	private LayoutInflater _inflater;
	/**
	 * One dialog reference is shared by the save flow and the SNS updates. It is created in
	 * updateProfile or in the save dialogs, and the request listeners dismiss it.
	 */
	private Dialog _progress;
	private View _view;
	/**
	 * Built inside the POST body callback of postProfile by setPostProfile, and set back to null
	 * when the save succeeds.
	 */
	private UpdateProfile upProfile;
	
	private static final int NO_CAMERA_SELECT_IMAGE = -1;
	/**
	 * Holds the photo slot (0 to 3) that is waiting for a camera or gallery result.
	 * NO_CAMERA_SELECT_IMAGE means no slot is waiting, and onActivityResult then treats the result
	 * as belonging to the Facebook session.
	 */
	private int _cameraSelectImageNo = NO_CAMERA_SELECT_IMAGE;
	/**
	 * One instance is kept for the fragment's lifetime because it holds the camera output URI
	 * between camera() and onActivityResult.
	 */
	private SelectCameraDialog _cameraDialog = new SelectCameraDialog();
	private List<ProfileImageDesc> _profileImageDesc = new ArrayList<ProfileImageDesc>();
	/**
	 * Created in onCreateView. Every request made by this fragment, including the NoticeAPI call,
	 * is added to this queue.
	 */
	private RequestQueue _queue;
	private FragmentActivity _activity;
	private TopActivity _topActivity;
	/**
	 * Added to the Facebook session in facebookConnect and removed again in onStop.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Replaced by a new client on each call to twitterConnect and to twitterGetIntent.
	 */
	private OAuthAuthorization _twitterOAuth = null;
	/**
	 * Callback URL sent with the Twitter request token. The dialog listener in twitterConnect
	 * recognises the redirect by its scheme prefix.
	 */
	private final static String CALL_BACK = "bijinpass://Top/Value/";
	private LinearLayout dreamEtcLayout;
	private LinearLayout activitiesExperiencEtcLayout;
	private LinearLayout occupationDetailLayout;
	private LinearLayout productionDetailLayout;
	
	private TextView bijinModelActionText;
	private EditText occupationDetailText;

	private LinearLayout layout_birthday;
	private TextView editBirthday;
	private TextView tv_base;
	private TextView tv_beginner;
	private TextView tv_regular;
	private TextView tv_profile;
	private TextView tv_others;
	private LinearLayout layout_base;
	private LinearLayout layout_beginner;
	private LinearLayout layout_regular;
	private LinearLayout layout_profile;
	private LinearLayout layout_others;
	Calendar calender;
	/**
	 * Shown when isUser20Older is false for the current birthday. While it is visible,
	 * isValidation also requires the P name, address, phone and mail fields.
	 */
	private LinearLayout require18Layout;
	/**
	 * Icon font loaded in onCreateView and applied to the chevrons and the link glyphs.
	 */
	private Typeface font;
	private RelativeLayout layoutBaseClick;
	private RelativeLayout layoutBeginnerClick;
	private RelativeLayout layoutRegularClick;
	private RelativeLayout layoutProfileClick;
	private RelativeLayout layoutOthersClick;
    /**
     * Set to true in requestProfNow when the profile's tags contain "is_prof_model". Nothing in
     * this class sets it back to false.
     */
    Boolean isProfModelFlg = false;
    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_inflater = inflater;
		View view = inflater.inflate(R.layout.profile_edit_fragment, container, false);
		// _view and _activity must be assigned before initArraySpinner and setClick below, because
		// both read them.
		_view = view;
		this._activity = this.getActivity();
		// The cast fails if the host activity is not a TopActivity. The SNS and save listeners
		// rely on this reference to pass updated profiles back.
		this._topActivity = (TopActivity) this._activity;
		_queue = ApiUtils.newRequestQueueBySSL(_activity);

		// Each spinner gets its display array here. requestProfNow and setPostProfile translate
		// between spinner positions and the matching *_value_spinner arrays.
		initArraySpinner(R.id.profile_edit_occupation_spinner, R.array.occupation_spinner);
		initArraySpinner(R.id.profile_edit_prefecture_spinner, R.array.prefecture_spinner);
		initArraySpinner(R.id.profile_edit_birthplace_spinner, R.array.birthplace_spinner);
		initArraySpinner(R.id.spinner_status_school, R.array.status_school_spinner);
		initArraySpinner(R.id.spinner_school_year, R.array.school_year_spinner);
		
		occupationDetailLayout = (LinearLayout)view.findViewById(R.id.layout_occupation_detail);
		
    	final Spinner spinner = (Spinner)view.findViewById(R.id.profile_edit_occupation_spinner);
    	// The occupation detail row is shown for list positions 6, 8, 9 and 10 and hidden for
    	// every other position. Focus is cleared in both branches before the visibility changes,
    	// so no field keeps focus across the layout change.
    	spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				if(position == 6 || position == 8 || position == 9 || position == 10){
					if(_activity.getWindow().getCurrentFocus() != null){
						_activity.getWindow().getCurrentFocus().clearFocus();
					}	
					occupationDetailLayout.setVisibility(View.VISIBLE);
				}else{
					if(_activity.getWindow().getCurrentFocus() != null){
						_activity.getWindow().getCurrentFocus().clearFocus();
					}
					occupationDetailLayout.setVisibility(View.GONE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
    	occupationDetailText = (EditText)view.findViewById(R.id.edit_occupation_detail);
    	// Html.fromHtml turns the marked-up hint string into styled text. The labels set below are
    	// built the same way.
    	occupationDetailText.setHint(Html.fromHtml(getString(R.string.profile_edit_occupation_detail_hint)));
    	
//    	get font type
    	font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
		TextView profileCode = (TextView)view.findViewById(R.id.profile_code);
		// Tapping the profile code copies its text to the clipboard; see onClick.
		profileCode.setOnClickListener(this);
		TextView requireInfo1 = (TextView)view.findViewById(R.id.profile_edit_require_info_1);
		requireInfo1.setText(Html.fromHtml(getString(R.string.profile_edit_profile_image_require_info_1)));
		
		TextView bijinProfile = (TextView)view.findViewById(R.id.tv_bijin_profile_link);
		bijinProfile.setText(Html.fromHtml(getString(R.string.profile_edit_profile_image_require_info_21)));
		TextView bijinFaExternalLink = (TextView)view.findViewById(R.id.tv_fa_external_link);
		bijinFaExternalLink.setTypeface(font);
		// Opens BijinProfileActivity through onClick.
		bijinProfile.setOnClickListener(this);
		
		TextView faceText = (TextView)view.findViewById(R.id.profile_image_face_text);
		faceText.setText(Html.fromHtml(getString(R.string.profile_edit_profile_image_face)));
		TextView bodyText = (TextView)view.findViewById(R.id.profile_image_body_text);
		bodyText.setText(Html.fromHtml(getString(R.string.profile_edit_profile_image_body)));
		TextView favorite1Text = (TextView)view.findViewById(R.id.profile_favorite_1_text);
		favorite1Text.setText(Html.fromHtml(getString(R.string.profile_edit_profile_image_favorite_1)));
		TextView favorite2Text = (TextView)view.findViewById(R.id.profile_favorite_2_text);
		favorite2Text.setText(Html.fromHtml(getString(R.string.profile_edit_profile_image_favorite_2)));
		
		TextView editPass = (TextView)view.findViewById(R.id.profile_edit_pass);
		editPass.setText(Html.fromHtml(getString(R.string.profile_edit_pass)));
		TextView passFaExternalLink =  (TextView)view.findViewById(R.id.tv_pass_fa_external_link);
		passFaExternalLink.setTypeface(font);
		// Opens PassActivity through onClick.
		editPass.setOnClickListener(this);

//		open/close element
		tv_base = (TextView)view.findViewById(R.id.tv_base_fa_chevron_down);
		tv_beginner = (TextView)view.findViewById(R.id.tv_beginner_fa_chevron_down);
		tv_regular = (TextView)view.findViewById(R.id.tv_regular_fa_chevron_down);
		tv_profile = (TextView)view.findViewById(R.id.tv_profile_fa_chevron_down);
		tv_others = (TextView)view.findViewById(R.id.tv_other_fa_chevron_down);
		
		// The chevron's text also serves as the open or closed state that open_close_layout reads.
		tv_base.setTypeface(font);
		tv_beginner.setTypeface(font);
		tv_regular.setTypeface(font);
		tv_profile.setTypeface(font);
		tv_others.setTypeface(font);
		
		layout_base = (LinearLayout)view.findViewById(R.id.layout_base);
		layout_beginner = (LinearLayout)view.findViewById(R.id.layout_beginner);
		layout_regular = (LinearLayout)view.findViewById(R.id.layout_regular);
		layout_profile = (LinearLayout)view.findViewById(R.id.layout_profile);
		layout_others = (LinearLayout)view.findViewById(R.id.layout_others);
		
		// Each section header sends its taps to onClick, which toggles the matching body layout
		// and its chevron.
		layoutBaseClick = (RelativeLayout)view.findViewById(R.id.layout_base_click);
		layoutBaseClick.setOnClickListener(this);
		layoutBeginnerClick = (RelativeLayout)view.findViewById(R.id.layout_beginner_click);
		layoutBeginnerClick.setOnClickListener(this);
		layoutRegularClick = (RelativeLayout)view.findViewById(R.id.layout_regular_click);
		layoutRegularClick.setOnClickListener(this);
		layoutProfileClick = (RelativeLayout)view.findViewById(R.id.layout_profile_click);
		layoutProfileClick.setOnClickListener(this);
		layoutOthersClick = (RelativeLayout)view.findViewById(R.id.layout_other_click);
		layoutOthersClick.setOnClickListener(this);
		
		require18Layout = (LinearLayout)view.findViewById(R.id.layout_require_18);
		
		// Each call makes a whole row tappable: a tap anywhere on the row shows the soft keyboard
		// and focuses the row's EditText.
		setClick(view,R.id.layout_family_name,R.id.edit_uji);
		setClick(view,R.id.layout_name,R.id.edit_name);
		setClick(view,R.id.layout_name,R.id.edit_name);
		setClick(view,R.id.layout_uji_kana,R.id.edit_uji_kana);
		setClick(view,R.id.layout_name_kana,R.id.edit_name_kana);
		setClick(view,R.id.layout_birthday,R.id.edit_birthday);
		setClick(view,R.id.layout_p_firstname_ja,R.id.edit_p_firstname_ja);
		setClick(view,R.id.layout_p_address,R.id.edit_p_address);
		setClick(view,R.id.layout_p_tel,R.id.edit_p_tel);
		setClick(view,R.id.layout_p_mail_address,R.id.edit_p_mail_address);
		setClick(view,R.id.layout_phone,R.id.edit_phone);
		
		
    	// editBirthday is never typed into. setRequestBirthday or the date picker sets its text,
    	// and setPostProfile and showDatePickerDialog read it back.
    	editBirthday = (TextView)view.findViewById(R.id.edit_birthday);
		layout_birthday = (LinearLayout)view.findViewById(R.id.layout_birthday);
    	// A view keeps only one click listener, so this replaces the listener that setClick gave
    	// the same row above. A tap on the row therefore opens the date picker.
    	layout_birthday.setOnClickListener(this);
    	
		
		TextView faExclamationTriangle = (TextView)view.findViewById(R.id.tv_fa_exclamation_triangle);
		faExclamationTriangle.setTypeface(font);
		TextView baseLink = (TextView)view.findViewById(R.id.tv_base_link);
		baseLink.setText(Html.fromHtml(getString(R.string.profile_edit_regular_title_22)));
		// This link scrolls to the base section header; see the tv_base_link case in onClick.
		baseLink.setOnClickListener(this);
		
    	EditText editActivity = (EditText)view.findViewById(R.id.edit_activity);
		editActivity.setHint(Html.fromHtml(getString(R.string.career_edit_activities_experience_info)));
		setClick(view,R.id.layout_production_detail,R.id.edit_production_detail);
		setClick(view,R.id.layout_bust,R.id.edit_bust);
		setClick(view,R.id.layout_waist,R.id.edit_waist);
		setClick(view,R.id.layout_hip,R.id.edit_hip);
		setClick(view,R.id.layout_shoe_size,R.id.edit_shoe_size);
		setClick(view,R.id.layout_ability,R.id.edit_ability);
		setClick(view,R.id.layout_enthusiast,R.id.edit_enthusiast);
		
		TextView beginnerCloudCasting = (TextView)view.findViewById(R.id.tv_cloudcasting);
		beginnerCloudCasting.setText(Html.fromHtml(getString(R.string.profile_edit_cloud_casting)));
		TextView beginnerFaExternalLink = (TextView)view.findViewById(R.id.tv_beginner_fa_external_link);
		beginnerFaExternalLink.setTypeface(font);
		// Opens CloudCastingActivity through onClick.
		beginnerCloudCasting.setOnClickListener(this);
		
		EditText postcode = (EditText)view.findViewById(R.id.edit_postcode);
		// The formatter watches the postcode field through a WeakReference and reformats the text
		// as it changes.
		postcode.addTextChangedListener(new UsPhoneNumberFormatter(new WeakReference<EditText>(postcode)));
		setClick(view,R.id.layout_postcode,R.id.edit_postcode);
		setClick(view,R.id.layout_city,R.id.edit_city);
		setClick(view,R.id.layout_address_1,R.id.edit_address_1);
		setClick(view,R.id.layout_address_2,R.id.edit_address_2);
		setClick(view,R.id.layout_occupation_detail,R.id.edit_occupation_detail);
		setClick(view,R.id.layout_height,R.id.edit_height);
		setClick(view,R.id.layout_weight,R.id.edit_weight);
		setClick(view,R.id.profile_edit_dream_etc_layout,R.id.edit_dream_etc);
		setClick(view,R.id.layout_pr,R.id.edit_pr);
		setClick(view,R.id.layout_school_name,R.id.edit_name_school);
		setClick(view,R.id.layout_faculty,R.id.edit_school_faculty);
		setClick(view,R.id.layout_department,R.id.edit_school_department);
		setClick(view,R.id.layout_along,R.id.edit_along);
		setClick(view,R.id.layout_nearest_station,R.id.edit_nearest_station);
		setClick(view,R.id.layout_line_id,R.id.edit_line_id);
		
		TextView profileEditOccupationDetailTitle = (TextView)view.findViewById(R.id.profile_edit_occupation_detail_title);
		profileEditOccupationDetailTitle.setText(Html.fromHtml(getString(R.string.profile_edit_occupation_detail)));
		
		this.dreamEtcLayout = (LinearLayout) view.findViewById(R.id.profile_edit_dream_etc_layout);
		this.activitiesExperiencEtcLayout = (LinearLayout) view.findViewById(R.id.profile_edit_activities_category_etc_layout);
		this.productionDetailLayout = (LinearLayout)view.findViewById(R.id.layout_production_detail);
		
		setClick(view,R.id.layout_youtube_url,R.id.edit_youtube_url);
		setClick(view,R.id.layout_blog,R.id.edit_blog_url);
		setClick(view,R.id.layout_media_url_1,R.id.edit_media_url_1);
		setClick(view,R.id.layout_media_url_2,R.id.edit_media_url_2);
		setClick(view,R.id.layout_media_url_3,R.id.edit_media_url_3);
		setClick(view,R.id.layout_capacity_1,R.id.edit_capacity_1);
		setClick(view,R.id.layout_capacity_2,R.id.edit_capacity_2);
		setClick(view,R.id.layout_capacity_3,R.id.edit_capacity_3);

		// Slot order is fixed. Index 0 to 3 here is the index used by the photo buttons,
		// getImageHash, createImageListener and setPostProfile. Each call of onCreateView makes
		// the list anew, so it holds these four entries only.
		this._profileImageDesc.clear();
		this._profileImageDesc.add(new ProfileImageDesc(R.id.profile_edit_photo0_image, R.id.profile_edit_icon0_image, null, ""));
		this._profileImageDesc.add(new ProfileImageDesc(R.id.profile_edit_photo1_image, R.id.profile_edit_icon1_image, null, ""));
		this._profileImageDesc.add(new ProfileImageDesc(R.id.profile_edit_photo2_image, R.id.profile_edit_icon2_image, null, ""));
		this._profileImageDesc.add(new ProfileImageDesc(R.id.profile_edit_photo3_image, R.id.profile_edit_icon3_image, null, ""));
		
		// The save button runs saveOption, which leads to confirmation, validation, the photo
		// uploads and the profile POST.
		Button btn_save_all = (Button) view.findViewById(R.id.btn_save_all);
		btn_save_all.setOnClickListener(this);
		
		Button photo0_image = (Button) view.findViewById(R.id.profile_edit_photo0_image);
		// The four photo buttons record their slot index in onClick before the picker opens.
		photo0_image.setOnClickListener(this);
		Button photo1_image = (Button) view.findViewById(R.id.profile_edit_photo1_image);
		photo1_image.setOnClickListener(this);
		Button photo2_image = (Button) view.findViewById(R.id.profile_edit_photo2_image);
		photo2_image.setOnClickListener(this);
		Button photo3_image = (Button) view.findViewById(R.id.profile_edit_photo3_image);
		photo3_image.setOnClickListener(this);	

		// Requests the notice count through NoticeAPI, using this fragment's queue and TAG.
		new NoticeAPI(this._activity, this._queue, TAG).requestNoticeNum();
		
		// The profile is loaded last, after _profileImageDesc is filled, because the response
		// handler loops over those slots to fetch the stored images.
		this.requestProfNow();
		
		return view;
	}
	@Override
	public void onStop() {
		super.onStop();
		
		if(Session.getActiveSession() != null){
			Session.getActiveSession().removeCallback(statusCallback);
		}
	}

	/**
	 * The row's EditText is looked up at tap time inside the passed view. The keyboard is asked to
	 * show before the field takes focus.
	 */
	public void setClick(final View view,int layoutId, final int editextId){
		LinearLayout layout = (LinearLayout)view.findViewById(layoutId);
        final InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final EditText editText = (EditText)view.findViewById(editextId);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				editText.requestFocus();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
	    // The keyboard is hidden for every tap, before the click gate below. A tap that the gate
	    // rejects still closes the keyboard.
	    final InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // A tap is handled only when TimerUtillity.isClickEvent returns true.
        if(TimerUtillity.isClickEvent() == true){
			switch (v.getId()) {
			case R.id.profile_code:
				// Copies the displayed profile code, which requestProfNow filled from the profile
				// hash, and shows a short confirmation toast.
				TextView profileLabelCordText = (TextView)_view.findViewById(R.id.profile_code);	        	
	        	CharSequence cs = profileLabelCordText.getText();
	        	ClipboardManager cm = (ClipboardManager)_activity.getSystemService(Context.CLIPBOARD_SERVICE);
	        	cm.setText(cs);
	        	Toast.makeText(this._activity,getString(R.string.profile_edit_dialog_clipboard),Toast.LENGTH_SHORT).show();
	        	
				break;
			case R.id.tv_bijin_profile_link:
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        Intent bijin_profile = new Intent(this._activity, BijinProfileActivity.class);
		        startActivity(bijin_profile);
				break;	
				
			case R.id.profile_edit_photo0_image:
				// Records which of the four slots the picked image belongs to, then opens the
				// picker. onActivityResult uses this index to store the result.
				this._cameraSelectImageNo = 0;
				LogUtil.d("profile_photo0_image", "IN");
				this.camera();
				break;
			case R.id.profile_edit_photo1_image:
				this._cameraSelectImageNo = 1;
				LogUtil.d("profile_photo1_image", "IN");
				this.camera();
				break;
			case R.id.profile_edit_photo2_image:
				this._cameraSelectImageNo = 2;
				LogUtil.d("profile_photo2_image", "IN");
				this.camera();
				break;
			case R.id.profile_edit_photo3_image:
				this._cameraSelectImageNo = 3;
				LogUtil.d("profile_photo3_image", "IN");
				this.camera();
				break;
				
			case R.id.profile_edit_pass://pass
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				Intent pass = new Intent(this._activity, PassActivity.class);
				startActivity(pass);
				break;
			case R.id.layout_base_click :
				// All five section headers share open_close_layout, each passing its own chevron
				// and body layout.
				open_close_layout(tv_base,layout_base);
				break;
			case R.id.layout_beginner_click :
				open_close_layout(tv_beginner,layout_beginner);
				break;
			case R.id.layout_regular_click:
				open_close_layout(tv_regular,layout_regular);
				break;
			case R.id.layout_profile_click :
				open_close_layout(tv_profile,layout_profile);
				break;
			case R.id.layout_other_click :
				open_close_layout(tv_others,layout_others);
				break;
			case R.id.btn_save_all :
		    	saveOption();
				break;	
			case R.id.layout_birthday:
				// The date picker opens with the current birthday text as its initial date.
				showDatePickerDialog();
				break;
				
			case R.id.tv_cloudcasting:
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				Intent cloudCasting = new Intent(_activity, CloudCastingActivity.class);
				startActivity(cloudCasting);
				break;
			// The three SNS buttons get this listener only in setViewProfile, which runs after the
			// profile has loaded, so _profile is set when these cases run. An empty stored ID or
			// token starts a connect; otherwise a release confirmation is shown.
			case R.id.setting_twitter_button:
				Log.e("twitter");
	            if(TextUtils.isEmpty(_profile.twitter_id)){
	                twitterConnect();
	            }else{
	                twitterReleaseDialog();
	            }
	            break;
	            
	        case R.id.setting_instagram_button:
				if(TextUtils.isEmpty(_profile.instagram_id)){
					instagramConnect();
					}else{
					 instagramReleaseDialog();
					}
				break;
			case R.id.setting_facebook_button:
				if(TextUtils.isEmpty(_profile.facebook_access_token)){
					facebookConnect();
				}else{
	              	  facebookReleaseDialog();
				}
				break;
				
			case R.id.tv_base_link :
				// Scrolls to the base section header and focuses it, but only when
				// getGlobalVisibleRect reports that the header is not on screen.
				ScrollView scv = (ScrollView)getActivity().findViewById(R.id.edit_scroll_view);
				RelativeLayout layout = (RelativeLayout)getActivity().findViewById(R.id.layout_base_click);
				Rect rect =new Rect();
				if (!layout.getGlobalVisibleRect(rect)){
				    scv.smoothScrollTo(rect.left, rect.top);
				    layout.requestFocus();
				    
				}
				break;
			default:
				break;
				    		
			}
        }
	}
	
	/**
	 * The chevron text is the only state kept. If it equals the down glyph, the body is shown and
	 * the chevron changes to the up glyph; otherwise the body is hidden and the down glyph comes
	 * back. The typeface is set again after each text change, and focus is cleared before each
	 * visibility change.
	 */
	private void open_close_layout(TextView textView, LinearLayout layout) {
		if(textView.getText().equals(getResources().getString(R.string.profile_edit_fa_chevron_down))){
			if(_activity.getWindow().getCurrentFocus() != null){
				_activity.getWindow().getCurrentFocus().clearFocus();
			}	
			layout.setVisibility(View.VISIBLE);
			textView.setText(getResources().getString(R.string.profile_edit_fa_chevron_up));
			textView.setTypeface(font);
		}else{
			if(_activity.getWindow().getCurrentFocus() != null){
				_activity.getWindow().getCurrentFocus().clearFocus();
			}
			layout.setVisibility(View.GONE);
			
			textView.setText(getResources().getString(R.string.profile_edit_fa_chevron_down));
			textView.setTypeface(font);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Handles results from two sources: the photo picker started through camera(), and the
		// Facebook login started in facebookConnect.
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.d(TAG, "return OK");
		
		// When no photo slot is waiting, the result goes to the active Facebook session, which
		// finishes the login that facebookConnect opened.
		if(_cameraSelectImageNo == NO_CAMERA_SELECT_IMAGE){
			   
			   Session.getActiveSession().onActivityResult(_activity, requestCode, resultCode, data);
		}
        // Photos are handled only when the result is RESULT_OK and a slot is waiting. The waiting
        // slot's button gives the target width and height used to decode the preview bitmap.
        if(resultCode == Activity.RESULT_OK && (this._cameraSelectImageNo != NO_CAMERA_SELECT_IMAGE)) { 
        	Bitmap bm = null;
        	ImageUtil imageUtil = new ImageUtil(_activity);
			Button image = (Button)_view.findViewById(this._profileImageDesc.get(_cameraSelectImageNo).getPhotoID());
			// Stays -1 until a rotation is read from the source file.
			int degree = -1;
			LogUtil.e(requestCode+"");
			switch(requestCode){
				case 1://カメラ
				  LogUtil.d(TAG, "camera IN");
				  // If the dialog holds no output URI, nothing is decoded, bm stays null and the
				  // icon below receives a null bitmap.
				  if(this._cameraDialog.getBitmapUri() == null){
					  LogUtil.d(TAG, "NULL");
					  break;
				  }
				  LogUtil.d(TAG, "NULL NOT");
				  // The rotation is read from the camera file path. The slot is flagged as new so
				  // that postImage uploads it, and its upload bytes come from the dialog's test
				  // method for that rotation.
				  degree = this._cameraDialog.getCameraRotateDegree(this._cameraDialog.getBitmapUri().getPath());
				  this._profileImageDesc.get(_cameraSelectImageNo).setPhotoNewFlg(true);
				  this._profileImageDesc.get(_cameraSelectImageNo).setImageData(this._cameraDialog.test(degree));
				  // The preview is decoded from the same camera file and scaled to the slot
				  // button's current size.
				  bm = imageUtil.getCameraImage(this._cameraDialog.getBitmapUri().getPath(), 
					                                                                 R.drawable.picture, 
					                                                                 image.getWidth(), 
					                                                                 image.getHeight());
				break;
				case 2: //ギャラリー
					// The media DATA column gives the file path, which is used only to read the
					// rotation. The upload bytes and the preview both come from the intent data
					// through the dialog.
					String[] columns = { MediaStore.Images.Media.DATA };
					Cursor c = _activity.managedQuery(data.getData(), columns, null, null,null);
					if (c != null) {
						c.moveToFirst();
						String filePath = c.getString(0);
						degree = this._cameraDialog.getGallaryRotateDegree(filePath);
						this._profileImageDesc.get(_cameraSelectImageNo).setPhotoNewFlg(true);
						this._profileImageDesc.get(_cameraSelectImageNo).setImageData(this._cameraDialog.getGallaryImageData(data));
		                bm = imageUtil.getImage((this._cameraDialog.getFileUri(this._activity, data)).getPath(), R.drawable.picture, image.getWidth(), image.getHeight(),degree); 
		                
					}else{
						// Without a cursor, the URI's own path is decoded with degree still -1,
						// and the slot is not flagged as new, so postImage does not upload it.
						bm = imageUtil.getImage((data.getData()).getPath(), R.drawable.picture, image.getWidth(), image.getHeight(),degree); 
					}
			}
			// The slot's icon view shows the new preview. Resetting the index afterwards sends any
			// later result to the Facebook session again.
			ImageView iconImage = (ImageView)_view.findViewById(this._profileImageDesc.get(_cameraSelectImageNo).getIconID());
			iconImage.setImageBitmap(bm);
			iconImage.setVisibility(View.VISIBLE);
			//初期化
			this._cameraSelectImageNo = NO_CAMERA_SELECT_IMAGE;
        }else{
        	LogUtil.d(TAG, "NOT RESULT_OK");
        }
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtil.d(TAG, "onSaveInstanceState");
	    Session session = Session.getActiveSession();
	    // Stores the active Facebook session in the state bundle so the login can survive
	    // recreation.
	    Session.saveSession(session, outState);
	}
	
	private void camera(){
		// The dialog receives this fragment, so the camera or gallery result comes back to
		// onActivityResult here.
		this._cameraDialog.select(this._activity,this);
	}
	
	/**
	 * spinner arrayを設定する
	 */
	public void initArraySpinner(int spinnerId, int arrayId){
		
		// Reads from _view, so it must run after onCreateView has assigned it. The closed spinner
		// uses text_item and the drop-down rows use profile_edit_drop.
		Spinner itemSpinner = (Spinner) this._view.findViewById(spinnerId);
        ArrayAdapter<CharSequence> itemAdapter = ArrayAdapter.createFromResource(_activity, arrayId, R.layout.text_item);
        itemAdapter.setDropDownViewResource(R.layout.profile_edit_drop);
        itemSpinner.setAdapter(itemAdapter);	
	}
	
	/**
	 * request profile
	 */
	private void requestProfNow(){
		// Reads the token from the auth preferences, with a fixed default when the key is absent.
		// GsonRequest sends the token and parses the reply into a Profile.
		String url = this._activity.getString(R.string.get_profile);
		SharedPreferences sharedPreferences = this._activity.getSharedPreferences(this._activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
		String token = sharedPreferences.getString(this._activity.getString(R.string.key_access_token), "xxxx");

		Listener<Profile> resultListener = new Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				
				if(response != null){
					_profile = response;
					
//					set global variable					
					if(response.bijin_pass_level.equals("entry")){
						
						bijinPassLevel = "entry";
						
					}else if(response.bijin_pass_level.equals("beginner")){
						
						bijinPassLevel = "beginner";
						
					}else if(response.bijin_pass_level.equals("regular")){
						
						bijinPassLevel = "regular";
						
					}else if(response.bijin_pass_level.equals("premium")){
						
						bijinPassLevel = "premium";		
					}
					
					// Sets the state of the SNS buttons before the text fields are filled.
					setViewProfile(response);
					
					commonSetTextView(R.id.profile_code, response.hash);
					// Scans every tag; finding "is_prof_model" only ever sets the flag and never
					// clears it.
					for (String s: response.tags){
						if(s.equals("is_prof_model")){
							isProfModelFlg = true;
						}
					}
					commonSetEditText(R.id.edit_dream_etc, response.dream_detail);
					commonSetEditText(R.id.edit_activity, response.activity);
					commonSetEditText(R.id.edit_p_firstname_ja, response.p_firstname_ja);
					commonSetEditText(R.id.edit_p_address, response.p_address);
					commonSetEditText(R.id.edit_p_tel, response.p_tel);
					commonSetEditText(R.id.edit_p_mail_address, response.p_mailaddress);
					commonSetEditText(R.id.edit_uji, response.lastname_ja);
					commonSetEditText(R.id.edit_name, response.firstname_ja);
					commonSetEditText(R.id.edit_uji_kana, response.lastname_en);
					commonSetEditText(R.id.edit_name_kana, response.firstname_en);
					commonSetRadionButton(response.gender, "male", R.id.profile_edit_women_radio, R.id.profile_edit_men_radio, "female");
					// Also sets require18Layout from the age check, so the P section matches the
					// stored birthday before any edit.
					setRequestBirthday(response.birthday);
					// Each spinner receives the server value together with the value array that
					// setPostProfile later uses to turn its position back into a value.
					setRequestArraySpinner(response.occupation, R.id.profile_edit_occupation_spinner, R.array.occupation_value_spinner);
					commonSetEditText(R.id.edit_occupation_detail, response.occupation_detail);
					commonSetRadionButton(response.marriged, "marriaged", R.id.profile_edit_single_radio, R.id.profile_edit_marriage_radio, "single");
					commonSetRadionButton(response.child, "n", R.id.profile_edit_child_y_radio, R.id.profile_edit_child_n_radio, "n");
					commonSetEditText(R.id.edit_postcode, response.zipcode);
					setRequestArraySpinner(response.prefecture, R.id.profile_edit_prefecture_spinner, R.array.prefecture_value_spinner);
					commonSetEditText(R.id.edit_city, response.city);
					commonSetEditText(R.id.edit_address_1, response.address1);
					commonSetEditText(R.id.edit_address_2, response.address2);
					commonSetEditText(R.id.edit_phone, response.tel);
					setRequestArraySpinner(response.birthplace, R.id.profile_edit_birthplace_spinner, R.array.birthplace_value_spinner);
					commonSetEditText(R.id.edit_along, response.along);
					commonSetEditText(R.id.edit_nearest_station, response.nearest_station);
					commonSetEditText(R.id.edit_name_school, response.school);
					commonSetEditText(R.id.edit_school_faculty, response.faculty);
					commonSetEditText(R.id.edit_school_department, response.department);
					setRequestArraySpinner(response.status_school, R.id.spinner_status_school, R.array.status_school_value_spinner);
					setRequestArraySpinner(response.school_year, R.id.spinner_school_year, R.array.school_year_value_spinner);
					commonSetEditText(R.id.edit_height, response.height);
					commonSetEditText(R.id.edit_weight, response.weight);
					commonSetEditText(R.id.edit_bust, response.bust);
					commonSetEditText(R.id.edit_waist, response.waist);
					commonSetEditText(R.id.edit_hip, response.hip);
					commonSetEditText(R.id.edit_shoe_size, response.shoe_size);
					commonSetEditText(R.id.edit_blog_url, response.blog);
					commonSetEditText(R.id.edit_line_id, response.line_id);
					commonSetEditText(R.id.edit_media_url_1, response.media_url1);
					commonSetEditText(R.id.edit_media_url_2, response.media_url2);
					commonSetEditText(R.id.edit_media_url_3, response.media_url3);
					commonSetEditText(R.id.edit_youtube_url, response.tag_youtube);
					commonSetEditText(R.id.edit_ability, response.ability);
					commonSetEditText(R.id.edit_enthusiast, response.enthusiast);
					commonSetEditText(R.id.edit_capacity_1, response.capacity1);
					commonSetEditText(R.id.edit_capacity_2, response.capacity2);
					commonSetEditText(R.id.edit_capacity_3, response.capacity3);
					// The dream grid has one column and the activity grid has two. Both are built
					// from label and value arrays, with the stored selections and their etc
					// layouts passed in.
					CheckboxUtility.createSingleColumnCheckboxEtc(_activity,_view, R.id.profile_edit_dream_layout, R.layout.row_profile_checkbox, R.array.dream_array, R.array.dream_value_array, response.dream,dreamEtcLayout );
					CheckboxUtility.createTwoColumnCheckboxEtc(_activity, _view, R.id.profile_edit_activities_category_left_layout, R.id.profile_edit_activities_category_right_layout, R.layout.row_profile_checkbox, R.array.activities_array, R.array.activities_value_array, response.activity_tag.getListActivityTag(),activitiesExperiencEtcLayout);
		
					commonSetEditText(R.id.edit_pr, response.self_pr);
					// The production radio pair also controls whether productionDetailLayout is
					// shown.
					commonSetRadionButtonVisibilieLayout(_activity, response.is_production_model,"1", R.id.profile_edit_production_model_n_radio, R.id.profile_edit_production_model_y_radio, "0",productionDetailLayout);
					commonSetEditText(R.id.edit_production_detail, response.production_detail);
						
					//トリミング
					ImageUtil imageUtility = new ImageUtil(_activity);
					
					//set persist data
	    			LogUtil.d(TAG, "_profileImageDesc.size()="+_profileImageDesc.size());
					// For every slot with a stored hash, a square trimmed image 145 dp on each
					// side is requested. The listener from createImageListener shows the image and
					// keeps its bytes. Slots with an empty hash keep null image data.
					for (int i=0; i < _profileImageDesc.size(); i++) {
						LogUtil.d(TAG, "loopCount:"+i);
						Response.Listener<Bitmap> resultBitmapListener = createImageListener(_profileImageDesc.get(i).getPhotoID(), _profileImageDesc.get(i).getIconID());
						
						String nowImageHash = getImageHash(i,response);
						if(!TextUtils.isEmpty(nowImageHash)){
							ApiUtils.requestTrimImage(_activity, _queue, 
								    nowImageHash, 
								    imageUtility.convertDpToPx(145), imageUtility.convertDpToPx(145),
									resultBitmapListener, null);
							
						}
					}
				
					// The progress bar is hidden and the form shown only after all fields are
					// filled. On a null response or an error, the form stays invisible.
					ProgressBar load = (ProgressBar)_view.findViewById(R.id.profile_edit_loading_progress);
					load.setVisibility(View.INVISIBLE);
					ScrollView scv = (ScrollView)_view.findViewById(R.id.edit_scroll_view);
					scv.setVisibility(View.VISIBLE);
					
				} else {
					LogUtil.e(TAG, "Response 1");
					ProgressBar load = (ProgressBar)_view.findViewById(R.id.profile_edit_loading_progress);
					load.setVisibility(View.INVISIBLE);
					ScrollView scv = (ScrollView)_view.findViewById(R.id.edit_scroll_view);
					scv.setVisibility(View.INVISIBLE);
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ProgressBar load = (ProgressBar)_view.findViewById(R.id.profile_edit_loading_progress);
				load.setVisibility(View.INVISIBLE);
				ScrollView scv = (ScrollView)_view.findViewById(R.id.edit_scroll_view);
				scv.setVisibility(View.INVISIBLE);
				
				ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
			}};
			
			GsonRequest<Profile> gsrequest = new GsonRequest<>(Method.GET, url, token, Profile.class, resultListener, errorListener);
			this._queue.add(gsrequest);	
	}

	private String getImageHash(int imageNumber, Profile profile){
		// Maps slot 0 to image1 through slot 3 to image4. Any other index returns "", which the
		// caller treats as no image.
		if(imageNumber == 0){
			return profile.image1;
			
		}else if(imageNumber == 1){
			return profile.image2;
		
		}else if(imageNumber == 2){
			return profile.image3;
			
		}else if(imageNumber == 3){
			return profile.image4;

		}else{
			return "";
		}
	}
	
	/**
	 * The icon ID identifies the slot the bitmap belongs to, so one factory serves all four slots.
	 */
	private Listener<Bitmap> createImageListener(final int photoID, final int iconID){
		LogUtil.d(TAG, "photoID="+photoID);
		LogUtil.d(TAG, "iconID="+iconID);
		Response.Listener<Bitmap> resultBitmapListener = new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				ImageView image = (ImageView)_view.findViewById(iconID);
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The bytes are stored as JPEG at quality 70 without setting the new flag.
					// isValidation then sees the slot as filled, while postImage skips uploading
					// it again.
					response.compress(CompressFormat.JPEG, 70, baos);
					byte[] bytes = baos.toByteArray();
					if(iconID == R.id.profile_edit_icon0_image){
						_profileImageDesc.get(0).setImageData(bytes);	
					}else if(iconID == R.id.profile_edit_icon1_image){
						_profileImageDesc.get(1).setImageData(bytes);
					}else if(iconID == R.id.profile_edit_icon2_image){
						_profileImageDesc.get(2).setImageData(bytes);
					}else if(iconID == R.id.profile_edit_icon3_image){
						_profileImageDesc.get(3).setImageData(bytes);
					}
				}catch(Exception e){}
				image.setImageBitmap(response);
			}
		};
		return resultBitmapListener;
	}
	
	private void setRequestBirthday(String responseBirthday){
		// Expects a non-null "year-month-day" text and shows it as it is. When it splits into
		// three parts, each part must parse as an int, or Integer.parseInt throws
		// NumberFormatException. Any other number of parts leaves require18Layout unchanged.
		commonSetTextView(R.id.edit_birthday, responseBirthday);
		
		String[] birthday = responseBirthday.split("-");
		
		if(birthday.length == 3){
			int year = Integer.parseInt(birthday[0]);
			// isUser20Older expects a zero-based month
			int month = Integer.parseInt(birthday[1]) - 1;
			int day = Integer.parseInt(birthday[2]);
			
			if(isUser20Older(year, month, day)){
				require18Layout.setVisibility(View.GONE);
			}else{
				require18Layout.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	private void postImage(final int loopCount){
		// Uploads the slots one at a time, from index 0 to 3. Each new slot's upload starts only
		// from the previous upload's response, and postProfile runs once loopCount passes 3.
		// Example: if only slots 1 and 3 are new, slot 0 is skipped, slot 1 is uploaded and its
		// response calls postImage(2), slot 2 is skipped, slot 3 is uploaded, and then postProfile
		// runs.
		LogUtil.d(TAG, "nowLoop="+loopCount);
		    	if(loopCount > 3){
		    //4枚登録完了後の処理
				LogUtil.d("profile", "update");
				this.postProfile();
		    	}else{
		//4枚まで繰り返し
		        	if(this._profileImageDesc.get(loopCount).isPhotoNew()){
		            	LogUtil.d(TAG, "image not null");
			    
		        		String url = this._activity.getString(R.string.upload_image_api);
		            	SharedPreferences mSharedPreferences = this._activity.getSharedPreferences(this._activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
		            	String token = mSharedPreferences.getString(this._activity.getString(R.string.key_access_token),"xxxx");
		    			ImageUtil imageUtil = new ImageUtil(this._activity);
		    			
		    			// The slot's stored bytes are wrapped as a multipart entity under the name
		    			// "profile".
		    			MultipartEntity mEntity = imageUtil.getMultiparEntity(this._profileImageDesc.get(loopCount).getImageData(), "profile");
		    	    	Response.Listener<JSONObject> imageListener = new Response.Listener<JSONObject>() {
		    				@Override
		    				public void onResponse(JSONObject response) {
		    					
		    					// Only a non-empty JSON response moves on to the next slot.
		    					if(response == null){
		    						LogUtil.d(TAG, "JSON empty");
		    						
		    					}else if(response.toString().equals("")){
		    						LogUtil.d(TAG, "JSON empty");
		    						
		    					}else{
		    						try{
		    							// The returned hash is stored on the slot for
		    							// setPostProfile. If the "hash" key is missing, the error
		    							// is logged, the slot's hash is left as it was, and the
		    							// chain still moves on.
		    							_profileImageDesc.get(loopCount).setImageHash(response.getString("hash"));
		    						}catch (JSONException e){
		    							LogUtil.d(TAG, "JSONException : " + e);
		    						}
		    						postImage(loopCount+1);
		    					}
		    				}
		    			};
		    			Response.ErrorListener errorListener = new Response.ErrorListener() {
		    				@Override
		    				public void onErrorResponse(VolleyError error) {
		    					// A failed upload dismisses the dialog and ends the chain, so
		    					// postProfile is not reached.
		    					_progress.dismiss();
		    					ApiErrorUtils.commonUploadErrorResponse(error, _activity, TAG);
		    				}
		    			};
		    			UploadImageRequest req =  new UploadImageRequest(url, token, imageListener, errorListener);
		    			req.setParams(mEntity);
		    			_queue.add(req);
		        	
		        	}else{
			//一枚スキップ
		        		this.postImage(loopCount+1);
		        	}
		    	}
	}
	
	/** profile 発行*/
	private void postProfile(){
		// Sends the whole form. On success TopActivity receives the returned Profile, the dialog
		// is dismissed, upProfile is cleared and a finish dialog is shown.
		String url = this._activity.getString(R.string.update_profile);
		SharedPreferences mSharedPreferences = this._activity.getSharedPreferences(this._activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
		String token = mSharedPreferences.getString(this._activity.getString(R.string.key_access_token),"xxxx");

		Listener<Profile> resultProfileListener = new Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				LogUtil.d(TAG, "Profile=getFirstname_ja:"+response.firstname_ja);
				LogUtil.d(TAG, "Profile=getLastname_ja:"+response.lastname_ja);
				TopActivity topActivity = (TopActivity)_activity;
				topActivity.setProfile(response);
				LogUtil.d(TAG, "topActivity=getFirstname_ja:"+topActivity.getProfile().firstname_ja);
				LogUtil.d(TAG, "topActivity=getLastname_ja:"+topActivity.getProfile().lastname_ja);
				_progress.dismiss();					
				upProfile = null;
				AlertDialogUtil.showSimpleOkDialog(_activity, null, _activity.getString(R.string.profile_edit_dialog_finish), null);
			}
				
		};
				
		Response.ErrorListener errorProfileListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {	
				// A failure only dismisses the dialog and reports the error. Slots already
				// uploaded keep their hashes.
				_progress.dismiss();
				ApiErrorUtils.commonUploadErrorResponse(error, _activity, TAG);
			}
		};
		GsonRequest<Profile> gsProfilerequest = new GsonRequest<Profile>(Method.POST,
		url, 
		token,
		Profile.class,  
		resultProfileListener, 
		errorProfileListener){
							@Override
			public byte[] getBody() throws AuthFailureError {
				LogUtil.d(TAG, "*****Update profile getBody()");
				LogUtil.e(TAG, "Request");
				//set post Profile
				ProfileParam postProfile = new ProfileParam();
				setPostProfile();
				postProfile.setParam(upProfile);
				Gson gson = new Gson();
				String jsonProfile = gson.toJson(postProfile);
				LogUtil.d(TAG, "json="+jsonProfile);
				return jsonProfile.getBytes();
			}
			@Override
			public String getBodyContentType() {
				return "application/json";
			}				
		};
		this._queue.add(gsProfilerequest);		
	}
	
	private void setPostProfile(){
		// Rebuilds upProfile from the current views on every call. Each radio pair maps to two
		// fixed strings, and each spinner maps its position through the same value array that
		// requestProfNow used.
		upProfile = new UpdateProfile();
		upProfile.activity = this.commonGetEditText(R.id.edit_activity) ;
		upProfile.pFirstNameJa = this.commonGetEditText(R.id.edit_p_firstname_ja) ;
		upProfile.pAddress = this.commonGetEditText(R.id.edit_p_address) ;
		upProfile.pTel = this.commonGetEditText(R.id.edit_p_tel) ;
		upProfile.pMailAddress = this.commonGetEditText(R.id.edit_p_mail_address) ;
		upProfile.lastnameJa = this.commonGetEditText(R.id.edit_uji) ;
		upProfile.firstnameJa = this.commonGetEditText(R.id.edit_name) ;
		upProfile.lastnameEn = this.commonGetEditText(R.id.edit_uji_kana) ;
		upProfile.firstnameEn = this.commonGetEditText(R.id.edit_name_kana) ;
		upProfile.gender = this.commonGetRadioButton(R.id.profile_edit_women_radio, "female", R.id.profile_edit_men_radio, "male") ;
		// Sends whatever text editBirthday holds, such as "1995-4-10" after a date is picked.
		upProfile.birthday = this.editBirthday.getText().toString() ;
		upProfile.occupation = this.commonGetArraySpinner(R.id.profile_edit_occupation_spinner, R.array.occupation_value_spinner);
		upProfile.occupationDetail = this.commonGetEditText(R.id.edit_occupation_detail) ;
		upProfile.marriged = this.commonGetRadioButton(R.id.profile_edit_single_radio, "single", R.id.profile_edit_marriage_radio, "marriaged") ;
		upProfile.child = this.commonGetRadioButton(R.id.profile_edit_child_y_radio, "y", R.id.profile_edit_child_n_radio, "n") ;
		upProfile.zipcode = this.commonGetEditText(R.id.edit_postcode) ;
		upProfile.address1 = this.commonGetEditText(R.id.edit_address_1) ;
		upProfile.address2 = this.commonGetEditText(R.id.edit_address_2) ;
		upProfile.prefecture = this.commonGetArraySpinner(R.id.profile_edit_prefecture_spinner, R.array.prefecture_value_spinner);
		upProfile.city = this.commonGetEditText(R.id.edit_city) ;
		upProfile.tel = this.commonGetEditText(R.id.edit_phone) ;
		upProfile.birthplace = this.commonGetArraySpinner(R.id.profile_edit_birthplace_spinner, R.array.birthplace_value_spinner);
		upProfile.along = this.commonGetEditText(R.id.edit_along) ;
		upProfile.nearestStation = this.commonGetEditText(R.id.edit_nearest_station) ;
		upProfile.school = this.commonGetEditText(R.id.edit_name_school) ;
		upProfile.faculty = this.commonGetEditText(R.id.edit_school_faculty) ;
		upProfile.department = this.commonGetEditText(R.id.edit_school_department) ;
		upProfile.statusSchool = this.commonGetArraySpinner(R.id.spinner_status_school, R.array.status_school_value_spinner);
		upProfile.schoolYear = this.commonGetArraySpinner(R.id.spinner_school_year, R.array.school_year_value_spinner);
		upProfile.height = this.commonGetEditText(R.id.edit_height) ;
		upProfile.weight = this.commonGetEditText(R.id.edit_weight) ;
		upProfile.bust = this.commonGetEditText(R.id.edit_bust) ;
		upProfile.waist = this.commonGetEditText(R.id.edit_waist) ;
		upProfile.hip = this.commonGetEditText(R.id.edit_hip) ;
		upProfile.shoeSize = this.commonGetEditText(R.id.edit_shoe_size) ;
		upProfile.blog = this.commonGetEditText(R.id.edit_blog_url) ;
		upProfile.lineId = this.commonGetEditText(R.id.edit_line_id) ;
		upProfile.mediaUrl1 = this.commonGetEditText(R.id.edit_media_url_1) ;
		upProfile.mediaUrl2 = this.commonGetEditText(R.id.edit_media_url_2) ;
		upProfile.mediaUrl3 = this.commonGetEditText(R.id.edit_media_url_3) ;
		upProfile.tagYoutube = this.commonGetEditText(R.id.edit_youtube_url) ;
		upProfile.ability = this.commonGetEditText(R.id.edit_ability) ;
		upProfile.enthusiast = this.commonGetEditText(R.id.edit_enthusiast) ;
		upProfile.capacity1 = this.commonGetEditText(R.id.edit_capacity_1) ;
		upProfile.capacity2 = this.commonGetEditText(R.id.edit_capacity_2) ;
		upProfile.capacity3 = this.commonGetEditText(R.id.edit_capacity_3) ;
		upProfile.dream = CheckboxUtility.getCheckValues(_activity,_view,R.id.profile_edit_dream_layout);
		upProfile.dreamDetail =  this.commonGetEditText(R.id.edit_dream_etc);
		upProfile.selfPr =  this.commonGetEditText(R.id.edit_pr);
		upProfile.activityTag = CheckboxUtility.getCheckValues(_activity,_view,R.id.profile_edit_activities_category_left_layout,R.id.profile_edit_activities_category_right_layout);
		
		upProfile.isProductionModel =  this.commonGetRadioButton(R.id.profile_edit_production_model_n_radio,"0", R.id.profile_edit_production_model_y_radio,"1");
		upProfile.productionDetail =  this.commonGetEditText(R.id.edit_production_detail);
		
		//set image hash
		for(int i=0; i < _profileImageDesc.size(); i++){
			if(!TextUtils.isEmpty(_profileImageDesc.get(i).getImageHash())){
				if(i == 0){
					upProfile.image1 = _profileImageDesc.get(i).getImageHash();
				}else if(i == 1){
					upProfile.image2 = _profileImageDesc.get(i).getImageHash();
				}else if(i == 2){
					upProfile.image3 = _profileImageDesc.get(i).getImageHash();
				}else if(i == 3){
					upProfile.image4 = _profileImageDesc.get(i).getImageHash();
				}
			}
		}
	}
	
	/**
	 * 入力値チェック
	 * @return true => 入力値OK
	 */
	private boolean isValidation(){
		// Checks stop at the first failure, which shows a dialog or scrolls to the field and
		// returns false. The photo rule applies to every level except entry and beginner: each of
		// the four slots needs image data, either from a pick or from a downloaded server image.
		if(!bijinPassLevel.equals("entry") && !bijinPassLevel.equals("beginner")){
			boolean isEmpty = false;
			
			//image
			for (int i=0; i < this._profileImageDesc.size(); i++) {
				if(this._profileImageDesc.get(i).getImageData() == null){
					isEmpty = true;
					break;
				}
			}
			if(isEmpty){
				AlertDialogUtil.showSimpleOkDialog(_activity, _activity.getString(R.string.validation_title), _activity.getString(R.string.validation_null,_activity.getString(R.string.validation_image)), null);
				return false;
			}
		}
		//family name
				if(simpleRequireCheck(R.id.edit_uji,R.string.validation_null,R.string.validation_family_name)){
					scrollAndFocus(R.id.profile_edit_family_name_title);
					return false;
				}
				
				//name
				if(simpleRequireCheck(R.id.edit_name,R.string.validation_null,R.string.validation_name)){
					scrollAndFocus(R.id.profile_edit_name_title);
					return false;
				}	
				
				//family name kana
				if(simpleRequireCheck(R.id.edit_uji_kana,R.string.validation_null,R.string.validation_english_family_name)){
					scrollAndFocus(R.id.profile_edit_family_name_kana_title);
					return false;
				}
				
				//name kana
				if(simpleRequireCheck(R.id.edit_name_kana,R.string.validation_null,R.string.validation_english_name)){
					scrollAndFocus(R.id.profile_edit_name_kana_title);
					return false;
				}
				//tel
				EditText telEyitText = (EditText)this._view.findViewById(R.id.edit_phone);
				String tel = telEyitText.getText().toString();
				// The phone number must be filled in and must also pass CheckUtil.isTelno.
				if(simpleRequireCheck(R.id.edit_phone,R.string.validation_null,R.string.validation_tel)){
					scrollAndFocus(R.id.profile_edit_tel_title);
					return false;
				
				}else if(!CheckUtil.isTelno(tel)){
					AlertDialogUtil.showSimpleOkDialog(_activity, 
							_activity.getString(R.string.validation_title), 
							_activity.getString(R.string.validation_profile_not,getString(R.string.validation_tel)), null);
					scrollAndFocus(R.id.profile_edit_tel_title);
					return false;
				}
				
				// The P fields are checked only while require18Layout is visible, that is, while
				// the birthday does not pass isUser20Older.
				if(require18Layout.getVisibility() == View.VISIBLE){
					
					//P first name
					if(simpleRequireCheck(R.id.edit_p_firstname_ja,R.string.validation_null,R.string.validation_p_first_name)){
						scrollAndFocus(R.id.profile_edit_p_firstname_ja_title);
						return false;
					}
					
					//P address
					if(simpleRequireCheck(R.id.edit_p_address,R.string.validation_null,R.string.validation_p_address)){
						scrollAndFocus(R.id.profile_edit_p_address_title);
						return false;
					}	
					
					
					//P tel
					EditText p_telPhoneEtitText = (EditText)this._view.findViewById(R.id.edit_p_tel);
					String p_tel = p_telPhoneEtitText.getText().toString();
					
					if(simpleRequireCheck(R.id.edit_p_tel,R.string.validation_null,R.string.validation_p_tel)){
						scrollAndFocus(R.id.profile_edit_p_tel_title);
						return false;
					
					}else if(!CheckUtil.isTelno(p_tel)){
						AlertDialogUtil.showSimpleOkDialog(_activity, 
								_activity.getString(R.string.validation_title), 
								_activity.getString(R.string.validation_profile_not,getString(R.string.validation_p_tel)), null);
						scrollAndFocus(R.id.profile_edit_p_tel_title);
						return false;
					}
					
					//P mail address
					
					EditText p_mail_address_EtitText = (EditText)this._view.findViewById(R.id.edit_p_mail_address);
					String p_mail_address = p_mail_address_EtitText.getText().toString();
			
					// The mail address goes through CheckUtil.isMailAddress first and through
					// simpleRequireCheck after that.
					if(!CheckUtil.isMailAddress(p_mail_address)){
						AlertDialogUtil.showSimpleOkDialog(_activity, 
								_activity.getString(R.string.validation_title), 
								_activity.getString(R.string.validation_profile_not,getString(R.string.validation_p_mail_address)), null);
						scrollAndFocus(R.id.profile_edit_p_mail_address_title);
						return false;
					
					}else if(simpleRequireCheck(R.id.edit_p_mail_address,R.string.validation_null,R.string.validation_p_mail_address)){
						scrollAndFocus(R.id.profile_edit_p_mail_address_title);
						return false;
					}
				}
		
		return true;
	
	}
	
	/**
	 * SNSの設定
	 * @param profile
	 */
	private void setViewProfile(Profile profile){
		
    	//Facebook
        ImageButton facebookButton = (ImageButton)this._view.findViewById(R.id.setting_facebook_button);
        facebookButton.setOnClickListener(this);
        
        if(TextUtils.isEmpty(profile.facebook_access_token)){
            facebookButton.setBackgroundResource(R.drawable.sns_fb_of);
        }else{
            facebookButton.setBackgroundResource(R.drawable.sns_fb_on);
        }
        
        //twitter
        ImageButton twitterButton = (ImageButton)this._view.findViewById(R.id.setting_twitter_button);
        twitterButton.setOnClickListener(this);
        
        if(TextUtils.isEmpty(profile.twitter_id)){
            twitterButton.setBackgroundResource(R.drawable.sns_tw_of);
        }else{
            twitterButton.setBackgroundResource(R.drawable.sns_tw_on);
        }
        //instagram
        ImageButton instagramButton = (ImageButton)this._view.findViewById(R.id.setting_instagram_button);
        instagramButton.setOnClickListener(this);
        
        if(TextUtils.isEmpty(profile.instagram_id)){
        	instagramButton.setBackgroundResource(R.drawable.sns_ig_of);
        }else{
        	instagramButton.setBackgroundResource(R.drawable.sns_ig_on);
        }
	}
	
	/**
	 * プロフィール更新
	 */
    private void updateProfile(Listener<Profile> resultListener, ErrorListener errorListener, final ProfileParam postProfile){
    	//progress bar on
    	this._progress = new ProgressDialogUtils(this._activity).createUploadDialog();
    	this._progress.show();
        //update profile
        	String url = this._activity.getString(R.string.update_profile);
        	SharedPreferences mSharedPreferences = this._activity.getSharedPreferences(this._activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        	final String token = mSharedPreferences.getString(this._activity.getString(R.string.key_access_token),"xxxx");          	
        	
    //header
            final Map<String,String> profileHeaders = new HashMap<String,String>();
    profileHeaders.put("Content-Type","application/json");
    profileHeaders.put("Authorization", "Bearer "+token);
    
    if(errorListener == null){
    	errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	_progress.dismiss();
            	ApiErrorUtils.commonUploadErrorResponse(error, _activity, TAG);
          	  }
          };
    }

    GsonRequest<Profile> gsrequest = new GsonRequest<Profile>(Method.POST,
                                                              url, 
                                                              token,
                                                              Profile.class, 
                                                              resultListener, 
                                                              errorListener){
        @Override
        public byte[] getBody() throws AuthFailureError {
            LogUtil.d(TAG, "*****Update profile getBody()");
            //set post Profile
            Gson gson = new Gson();
            
            String jsonProfile = gson.toJson(postProfile);
            LogUtil.d(TAG, "json = " + jsonProfile);
            return jsonProfile.getBytes();
        }
        @Override
        public String getBodyContentType() {
            return "application/json";
        }
    };
    this._queue.add(gsrequest);   
    }
	
    private void facebookReleaseDialog(){
      	// Pressing yes runs facebookRelease; cancel has no listener, so the dialog just closes.
      	String title = this._activity.getString(R.string.setting_dialog_disconnect_facebook_title);
      	String message = this._activity.getString(R.string.setting_dialog_disconnect_facebook_message);
      	
      	AlertDialogUtil.showYesCancelDialog(this._activity, title, message, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
          	  
        	  facebookRelease();
        	  	
          }
      }, null);
    }
    
    private void twitterReleaseDialog(){
      	// Pressing yes runs twitterRelease; cancel does nothing.
      	String title = this._activity.getString(R.string.setting_dialog_disconnect_twitter_title);
      	String message = this._activity.getString(R.string.setting_dialog_disconnect_twitter_message);
      	
      	AlertDialogUtil.showYesCancelDialog(this._activity, title, message,  new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              twitterRelease();      	  	
          }
      }, null);
    }
    
	private void facebookConnect(){
	    // Adds access tokens to the Facebook SDK's log output.
	    Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
	    Session.getActiveSession();
	    
	    // Replaces the active session with a new one and registers statusCallback. The session is
	    // then opened for publish with SSO suppressed and the publish_actions permission. The
	    // login ends in onActivityResult (with no slot waiting), then the session calls
	    // SessionStatusCallback, which leads to getFacebookLoginUser and updateFacebookConnect.
	    Session session = new Session(this._activity);
	    Session.setActiveSession(session);
	    Session.getActiveSession().addCallback(this.statusCallback);
	    
	    OpenRequest openRequest = new Session.OpenRequest(this).setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO)
	    		.setCallback(this.statusCallback)
	    		.setPermissions(Arrays.asList("publish_actions"));
	    
	    session.openForPublish(openRequest.setCallback(statusCallback));

	}
	/**
	 * Sends the Facebook ID, the token and the profile link. The response replaces _profile and
	 * TopActivity's copy and switches the button to on.
	 */
	private void updateFacebookConnect(final String facebookId,final String facebookToken, final String facebookUrl){
		Listener<Profile> resultProfileListener = new Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				_profile = response;
				_topActivity.setProfile(_profile);
                ImageButton facebookButton = (ImageButton)_view.findViewById(R.id.setting_facebook_button);
                facebookButton.setBackgroundResource(R.drawable.sns_fb_on);
                _progress.dismiss();
			}
		};
		
	
		UpdateProfile updateProfile = new UpdateProfile();
		updateProfile.facebookId = facebookId;
		updateProfile.facebookAccessToken = facebookToken;
		updateProfile.socialFacebook = facebookUrl;
		
	    ProfileParam postProfile = new ProfileParam();
	    postProfile.setParam(updateProfile);
	    
	    this.updateProfile(resultProfileListener, null, postProfile);
	}

	private void facebookRelease(){
		// Without an active session, a new one is created just to be checked. The local token is
		// cleared when the session is not closed, and the server fields are emptied in either
		// case.
		Session session = Session.getActiveSession();
		if(session == null){
			session = new Session(this._activity);
		}
		if(!session.isClosed()){
			session.closeAndClearTokenInformation();
		}
		updateFacebookRelease();
	}
	private void updateFacebookRelease(){
		Listener<Profile> resultProfileListener = new Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				_profile = response;
				_topActivity.setProfile(_profile);
                ImageButton facebookButton = (ImageButton)_view.findViewById(R.id.setting_facebook_button);
                facebookButton.setBackgroundResource(R.drawable.sns_fb_of);
                _progress.dismiss();
			}
		};
		UpdateProfile updateProfile = new UpdateProfile();
		
		// Empty strings remove the Facebook link on the server. socialFacebook is not set here.
		updateProfile.facebookId = "";
		updateProfile.facebookAccessToken = "";
		
	    ProfileParam postProfile = new ProfileParam();
	    postProfile.setParam(updateProfile);
	    
	    this.updateProfile(resultProfileListener, null, postProfile);
	}

	
    /**
     * Twitterと連携
     */
    private void twitterConnect(){
    	Log.e("twitterConnect");
        // Creates a fresh OAuth client with the consumer key and secret from string resources.
        Configuration conf = ConfigurationContext.getInstance();

        this._twitterOAuth = new OAuthAuthorization(conf);  

        this._twitterOAuth.setOAuthConsumer(this._activity.getString(R.string.twitter_api_key), this._activity.getString(R.string.twitter_api_secret)); 


        // Permits all operations on the current thread's policy, so the blocking network call
        // getOAuthRequestToken below is not rejected on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy); 
        
        try {
        	   
        	// The request token is kept on TopActivity, where twitterGetIntent reads it after the
        	// user has authorised.
        	_topActivity.set_twitterRequestToken(this._twitterOAuth.getOAuthRequestToken(CALL_BACK));
        	FragmentTransaction ft = this._activity.getSupportFragmentManager().beginTransaction();
        	ft.addToBackStack(null);
        	// The dialog loads the authorization URL. findToken is true for any URL that contains
        	// the app scheme, and saveToken reads oauth_verifier from that URL's query and passes
        	// it on.
        	OAuthDialogFragment.newInstance(_topActivity.get_twitterRequestToken().getAuthorizationURL() , new OAuthDialogFragment.OAuthListner() {
        	
        	@Override
        	public boolean findToken(String url) {
	        	//token取得
	        	return url.contains("bijinpass://");
	        }
        	
        	@Override
        	public void saveToken(String url) {
        		
        		String s = url.split("/Value/")[1];

        		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
        		StrictMode.setThreadPolicy(policy); 
           		     		
        		Uri uri = Uri.parse(url);
        		String verifier = uri.getQueryParameter("oauth_verifier");
        		String token = uri.getQueryParameter("oauth_token");
      
        		LogUtil.d(TAG, "verifier="+verifier);
        		LogUtil.d(TAG, "token="+token);

        		twitterGetIntent(verifier);
        	}
        	
        }).show(ft, "dialog");          	
        	
        } catch (Exception e) {   
        	
           	// Any failure is logged, and no dialog is shown.
           	LogUtil.e(TAG, "認証画面に遷移できずエラー : " + e);
        }
    }

    
	private void twitterGetIntent(final String verifierKey){

		LogUtil.d(TAG, "verifier = "+verifierKey);
		
		// A null or empty verifier ends the flow here without a message.
		if(!TextUtils.isEmpty(verifierKey)){
			//verifierが空じゃない場合処理続行。

			Configuration conf = ConfigurationContext.getInstance();

	        this._twitterOAuth = new OAuthAuthorization(conf);  

	        this._twitterOAuth.setOAuthConsumer(this._activity.getString(R.string.twitter_api_key), this._activity.getString(R.string.twitter_api_secret)); 

			//コールバックで認証完了時にここが走る
			AccessToken token;
			try {
				// Exchanges the stored request token and the verifier for an access token, on this
				// thread. A TwitterException is logged and ends the flow.
				token = this._twitterOAuth.getOAuthAccessToken(this._topActivity.get_twitterRequestToken(), verifierKey);
			} catch (TwitterException e) {
				LogUtil.e(TAG, "Twitterトークン生成に失敗 : " + e);
				return;
			}
			
			if(token == null){
				//tokenが空の場合
				LogUtil.e(TAG, "Twitterトークン生成に失敗 : " + "null");
			}else{
				// Queues the Twitter profile update and then the location request. The two
				// requests are independent in the queue.
				updateTwitterConnect(token);
				//set location
				this.requestLocation();
			}
		}
	}

    private void requestLocation(){
    	String url = this._activity.getString(R.string.get_area);
    	SharedPreferences sharedPreferences = this._activity.getSharedPreferences(this._activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        String token = sharedPreferences.getString(this._activity.getString(R.string.key_access_token), "xxxx");
        
		LogUtil.d(TAG, "url = "+url);
		
		Listener<Location> resultLocationListener = new Listener<Location>() {
			@Override
			public void onResponse(Location response) {
				// A non-null area result is stored on TopActivity, and its menu flag is set to
				// true.
				if (response != null) {

					((TopActivity)_activity).setLocation(response);
					((TopActivity)_activity).setMenuFlg(true);
				}
			}
		};
		
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
			}
		};
		
    	GsonRequest<Location> gsrequest = new GsonRequest<>(Method.GET, url, token, Location.class, resultLocationListener, errorListener);
    	_queue.add(gsrequest);  
    }    
	
	private void updateTwitterConnect(final AccessToken postToken){
		
		Listener<Profile> resultProfileListener = new Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				_profile = response;
				_topActivity.setProfile(_profile);
                ImageButton twitterButton = (ImageButton)_view.findViewById(R.id.setting_twitter_button);
                twitterButton.setBackgroundResource(R.drawable.sns_tw_on);
                // Checks _progress for null before dismissing it, in both listeners.
                if(_progress != null){
                	_progress.dismiss();	
                }
                
                LogUtil.d(TAG, "result");
			}
		};
		
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(_progress != null){
					_progress.dismiss();
				}
				ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
			}
		};
		
		UpdateProfile updateProfile = new UpdateProfile();
		
		updateProfile.twitterId = Long.toString(postToken.getUserId());
		updateProfile.twitterAccesssToken = postToken.getToken();
		updateProfile.twitterAccesssSecret = postToken.getTokenSecret();
		updateProfile.socialTwitter = "https://twitter.com/" + postToken.getScreenName();
		//set post Profile
		ProfileParam postProfile = new ProfileParam();
		postProfile.setParam(updateProfile);
		
	    this.updateProfile(resultProfileListener, errorListener, postProfile);

	}

	private void twitterRelease(){
		this.updateTwitterRelease();
	}
		
	private void updateTwitterRelease(){
		Listener<Profile> resultProfileListener = new Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				_profile = response;
				_topActivity.setProfile(_profile);
                ImageButton twitterButton = (ImageButton)_view.findViewById(R.id.setting_twitter_button);
                twitterButton.setBackgroundResource(R.drawable.sns_tw_of);
                _progress.dismiss();
                LogUtil.d(TAG, "result");
			}
		};
		
		UpdateProfile updateProfile = new UpdateProfile();
		
		// Empty strings remove the Twitter link. socialTwitter is not set here.
		updateProfile.twitterId = "";
		updateProfile.twitterAccesssToken = "";
		updateProfile.twitterAccesssSecret = "";
		//set post Profile
		ProfileParam postProfile = new ProfileParam();
		postProfile.setParam(updateProfile);
		
	    this.updateProfile(resultProfileListener, null, postProfile);
	}
	
	//Facebook
	private class SessionStatusCallback implements Session.StatusCallback{

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Acts only on open sessions. Every other state change reaches this callback and is
			// ignored.
			if(session.isOpened()){
				//call graphAPI
                getFacebookLoginUser(session);
			}
			
		}
	}
    /**
     * Facebook連携
     * @param session
     */
    private void getFacebookLoginUser(final Session session){
        // Sends the Graph "me" request asynchronously. An error is only logged, and the result is
        // used only if this session is still the active one, so a result for a session that has
        // been replaced is dropped.
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            // callback after Graph API response with user object
            @Override
            public void onCompleted(GraphUser user, com.facebook.Response response) {
            	FacebookRequestError error = response.getError();
          	  if (error != null) {
          		  LogUtil.d(TAG, "newMeRequest:" + error.getErrorMessage());
          	  } else {
          		  if (session == Session.getActiveSession()) {
          			LogUtil.d(TAG, "userID="+user.getId());  
          			updateFacebookConnect(user.getId(), session.getAccessToken(), user.getLink());
          		  }
          	  }
            }
        });
        request.executeAsync();
    }
    
    //Instagram
    private void instagramConnect() {
    	
		// Builds an authorization URL from string resources with response_type=token, so the token
		// comes back in the redirect URL. The dialog finishes when a loaded URL contains
		// "access_token=".
		String authorizationUrl = getString(R.string.instagram_api_url) + "/oauth/authorize/?client_id=" + 
				getString(R.string.instagram_client_id) + "&redirect_uri=" + getString(R.string.instagram_redirect_uri) + 
				"&response_type=token";
		FragmentTransaction ft = this._activity.getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		OAuthDialogFragment.newInstance(authorizationUrl, new OAuthDialogFragment.OAuthListner() {

			@Override
			public boolean findToken(String url) {
				return url.contains("access_token=");
			}

			@Override
			public void saveToken(String url) {
				// Takes the access token as the text after the first "access_token=".
				String accessToken = url.split("access_token=")[1];
			 		// Relaxes the thread policy so the blocking OkHttp call below can run on this
			 		// thread.
			 		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		    	StrictMode.setThreadPolicy(policy); 
				
		    	//get instagram user information
		    	com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder().url(getString(R.string.instagram_api_url) + "/v1/users/self/?access_token="+accessToken).get().build();
		        OkHttpClient client = new OkHttpClient();

				try {
					// The response body is parsed into InstagramProfile, and its data.id is sent
					// together with the token. An IOException is ignored, so the link is left
					// unchanged.
					com.squareup.okhttp.Response response = client.newCall(request).execute();
					
					Gson gson = new Gson();
					InstagramProfile profile = gson.fromJson( response.body().string(), InstagramProfile.class) ;
					
				    updateInstagramConnect(profile.data.id, accessToken);
					
				} catch (IOException e) {
				}
			}
		}).show(ft, "dialog");
    }	
    
    private void instagramReleaseDialog(){
      	String title = this._activity.getString(R.string.setting_dialog_disconnect_instagram_title);
      	String message = this._activity.getString(R.string.setting_dialog_disconnect_instagram_message);
      	
      	// Pressing yes runs instagramRelease; cancel does nothing.
      	AlertDialogUtil.showYesCancelDialog(this._activity, title, message,  new DialogInterface.OnClickListener() {
    	
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		instagramRelease();       	  	
    	}
      	}, null);
      }
    
    private void instagramRelease(){
			updateInstagramRelease();
    }   
    private void updateInstagramConnect(final String instagramId,final String accessToken){
		Listener<Profile> resultProfileListener = new Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				_profile = response;
				_topActivity.setProfile(_profile);
                ImageButton instagramButton = (ImageButton)_view.findViewById(R.id.setting_instagram_button);
                instagramButton.setBackgroundResource(R.drawable.sns_ig_on);
			}
		};

	
		UpdateProfile updateProfile = new UpdateProfile();
		updateProfile.instagramAccessToken = accessToken;
		updateProfile.instagramId = instagramId;
		
	    ProfileParam postProfile = new ProfileParam();
	    postProfile.setParam(updateProfile);
	    
	    this.updateProfile(resultProfileListener, null, postProfile);
	    // The dialog that updateProfile showed is dismissed right after the request is queued, not
	    // when the response arrives, so the success listener above does not dismiss it.
	    if(_progress != null){
        	_progress.dismiss();	
        }
	}
	
    private void updateInstagramRelease(){
		Listener<Profile> resultProfileListener = new Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				_profile = response;
				_topActivity.setProfile(_profile);
                ImageButton instagramButton = (ImageButton)_view.findViewById(R.id.setting_instagram_button);
                instagramButton.setBackgroundResource(R.drawable.sns_ig_of);
                if(_progress != null){
                	_progress.dismiss();	
                }
                LogUtil.d(TAG, "result");
			}
		};
		
		UpdateProfile updateProfile = new UpdateProfile();
		
		// Empty strings remove the Instagram link on the server.
		updateProfile.instagramAccessToken = "";
		updateProfile.instagramId = "";
		
		ProfileParam postProfile = new ProfileParam();
		postProfile.setParam(updateProfile);
		
	    this.updateProfile(resultProfileListener, null, postProfile);
	}
    
    public void showDatePickerDialog() {       
 	  DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
 	           // The picker's month is zero-based. The text gets monthOfYear + 1, without zero
 	           // padding, and isUser20Older gets the zero-based value.
 	           public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
 	               // ここで取得した日付をテキストフィールドに設定する
 	               editBirthday.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
 	               
 	               if(isUser20Older(year,monthOfYear,dayOfMonth)){
 	            	  require18Layout.setVisibility(View.GONE);
 	               }else{
 	            	  require18Layout.setVisibility(View.VISIBLE);
 	               }
 	           }
 	   };
 	   // 初期表示日付を取得
 	   String strtmp = editBirthday.getText()+"";
 	   // The initial date is parsed from editBirthday, which needs three int parts, or indexing or
 	   // parsing throws. Example: "1995-4-10" opens the picker on year 1995, month 3 (zero-based),
 	   // day 10, and picking that same date writes "1995-4-10" back.
 	   String[] strArrtmp = strtmp.split("-");
 	   int year = Integer.parseInt(strArrtmp[0]);
 	   int month = (Integer.parseInt(strArrtmp[1])-1);
 	   int day = Integer.parseInt(strArrtmp[2]);
 	   
 	   Log.e(day+"-"+month+"-"+year);
 	 
 	   // DatePickerDialogを生成して、ダイアログを表示
 	   DatePickerDialog pic = new DatePickerDialog(_activity, callback, year, month, day);
 	   pic.setTitle("");
 	   pic.show();
 	}
    /**
     * Tells whether the given birth date lies more than 20 years back; month is zero-based, as in
     * Calendar.MONTH. The result decides whether require18Layout, and with it the P field checks
     * in isValidation, is shown.
     */
    public boolean isUser20Older(int year ,int month,int day){
    	// Uses the device clock and the default time zone through Calendar.getInstance().
    	Calendar current = Calendar.getInstance();
    	LogUtil.e(current.get(Calendar.YEAR)+"/"+current.get(Calendar.MONTH));
    	// True when the current year minus the birth year is over 20, or exactly 20 with a later
    	// current month, or the same month and a later day. Example: birth month 4 (zero-based),
    	// day 10; in the year 20 years later, it is false on month 4 day 10 and true from month 4
    	// day 11.
    	return (current.get(Calendar.YEAR)-year > 20)||(current.get(Calendar.YEAR)-year == 20 && (current.get(Calendar.MONTH)>month || (current.get(Calendar.MONTH)==month && current.get(Calendar.DAY_OF_MONTH)>day )));
    }
	/**
	 * Asks for confirmation first. Pressing yes runs isValidation: a failure clears focus, and a
	 * success shows the upload dialog and starts postImage(0), which leads to postProfile.
	 */
	public void save(){
    	//dialog onClick 
    	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	if(!isValidation()){
            		if(_activity.getWindow().getCurrentFocus() != null){
            			_activity.getWindow().getCurrentFocus().clearFocus();
            		}	
                }else{
                	
            	    //progress bar on
                	_progress = new ProgressDialogUtils(_activity).createUploadDialog();
                	_progress.show();
                	                	
                	LogUtil.d(TAG, "post init");
                    	//post  image
                	postImage(0);        
    	
                }              
            }
        };
        
		LogUtil.d(TAG, "save button");
        AlertDialogUtil.showYesCancelDialog(this._activity, "", this._activity.getString(R.string.profile_edit_dialog_message),  okListener, null); 
    }
    /**
     * Runs the same flow as save, with only a different log message.
     */
    public void saveSNS(){
    	//dialog onClick 
    	DialogInterface.OnClickListener okSaveSnsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	if(!isValidation()){
            		if(_activity.getWindow().getCurrentFocus() != null){
            			_activity.getWindow().getCurrentFocus().clearFocus();
            		}	
                }else{
                	
            	    //progress bar on
                	_progress = new ProgressDialogUtils(_activity).createUploadDialog();
                	_progress.show();
                	                	
                	LogUtil.d(TAG, "post init");
                    	//post  image
                	postImage(0);        
    	
                }              
            }
        };
        
		LogUtil.d(TAG, "save sns button");
        AlertDialogUtil.showYesCancelDialog(this._activity, "", this._activity.getString(R.string.profile_edit_dialog_message),  okSaveSnsListener, null); 
    }
    /**
     * Runs the same flow as save. It is the method that the btn_save_all case of onClick calls.
     */
    public void saveOption(){
    	//dialog onClick 
    	DialogInterface.OnClickListener okSaveOptionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	if(!isValidation()){
            		if(_activity.getWindow().getCurrentFocus() != null){
            			_activity.getWindow().getCurrentFocus().clearFocus();
            		}	
                }else{
                	
            	    //progress bar on
                	_progress = new ProgressDialogUtils(_activity).createUploadDialog();
                	_progress.show();
                	                	
                	LogUtil.d(TAG, "post init");
                    	//post  image
                	postImage(0);        
    	
                }              
            }
        };
        
		LogUtil.d(TAG, "save option button");
        AlertDialogUtil.showYesCancelDialog(this._activity, "", this._activity.getString(R.string.profile_edit_dialog_message),  okSaveOptionListener, null); 
    }
    
}
