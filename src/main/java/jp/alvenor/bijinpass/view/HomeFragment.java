/*
 * Builds the signed-in user's home screen by chaining Volley requests on one queue: profile first,
 * then area, then banners, each started from the previous one's success handler. The profile
 * response sets bijinPassLevel and hands the profile to the hosting TopActivity. It also fills the
 * name, emblem, counters, SNS icons and photo. The location response fills the area label and
 * stores the division that banner filtering needs, and it is the one place that hides the progress
 * bar and reveals the main layout. Banners are filtered by area, level, prefecture and gender and
 * laid out two per table row, while taps on the photo, icons and buttons go through one
 * id-switched onClick that reads the profile back from TopActivity.
 */
package jp.alvenor.bijinpass.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galrevia.GalreViaConfig;
import com.galrevia.gcm.GcmRegister;
import com.crittercism.app.Crittercism;

import java.util.ArrayList;
import java.util.List;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiErrorUtils;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.GsonRequest;
import jp.alvenor.bijinpass.api.NoticeAPI;
import jp.alvenor.bijinpass.api.data.Banner;
import jp.alvenor.bijinpass.api.data.BannerItems;
import jp.alvenor.bijinpass.api.data.Location;
import jp.alvenor.bijinpass.api.data.Profile;
import jp.alvenor.bijinpass.utils.ImageUtil;
import jp.alvenor.bijinpass.utils.LocaleCheck;
import jp.alvenor.bijinpass.utils.LogUtil;
import jp.alvenor.bijinpass.utils.ReportEditData;
import jp.alvenor.bijinpass.utils.TimerUtillity;

/**
 * The fragment is its own click listener for the photo, the SNS icons and the buttons, so every
 * such view shares the single onClick below and is told apart by its id.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Holds the same object as _topActivity. It is kept as a plain Activity for contexts and
     * resources, and cast to TopActivity wherever profile, location or menu calls are needed.
     */
    private Activity _activity;
    private FrameLayout _view;
    private TopActivity _topActivity;
    private ImageUtil _imageUtil;
    /**
     * Created once in onCreateView before any request is made; the profile, location, banner and
     * image requests and each banner ImageLoader all share it.
     */
    private RequestQueue _queue;
    /**
     * Set only by a successful location response, which arrives before the banner request is sent.
     * It is read by isNotBannerArea and substituted for {area} in banner links.
     */
    private String _divisionArea;

    /**
     * Replaced wholesale by the gender-filtered list in setHomeBanner; banner click handlers look
     * their link up here by index when tapped, not when the listener is created.
     */
    List<BannerItems> bannerList = new ArrayList<BannerItems>();

    /**
     * Set to true when the tapped profile carries the is_prof_model tag; nothing in this class
     * sets it back to false.
     */
    Boolean isProfModelFlg = false;

    /**
     * Half the display width in pixels, used to size the profile photo and each banner cell; on a
     * 1080 px wide display it is 540.
     */
    int widthHalf;
    int width;
    int height;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The hosting activity must be a TopActivity, since the cast on the next line throws
        // otherwise.
        _activity = getActivity();
        _topActivity = (TopActivity) _activity;

        this._imageUtil = new ImageUtil(this._activity);

        // FrameLayoutを準備
        _view = (FrameLayout) inflater.inflate(R.layout.home_fragment, container, false);

        // disp size
        WindowManager wm = (WindowManager)_activity.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // getWidth and getHeight return the display size in pixels, so widthHalf is integer
        // division: a 1081 px width gives 540.
        width = disp.getWidth();
        height = disp.getHeight();
        widthHalf = width / 2;

        // non visible until loading
        ScrollView topLayout = (ScrollView)_view.findViewById(R.id.home_top_layout);
        // INVISIBLE keeps the layout's space while hiding it; only the location success handler
        // makes it visible again after both profile and area have loaded.
        topLayout.setVisibility(View.INVISIBLE);
        topLayout.setOnClickListener(this);

        ProgressBar loadingProgress = (ProgressBar)_view.findViewById(R.id.loading_progress);
        // The spinner stays until either a request error or the location success handler sets it
        // to GONE.
        loadingProgress.setVisibility(View.VISIBLE);

        // The queue must exist before requestProfile runs, because that method and every later
        // request in the chain add to it.
        this._queue = ApiUtils.newRequestQueueBySSL(_activity);
        requestProfile();

        return _view;
    }

    @Override
    public void onClick(final View v) {

        // One gate covers every case below, so a tap that TimerUtillity does not count as a click
        // event does nothing at all.
        if (TimerUtillity.isClickEvent()) {

            switch (v.getId()) {
                case R.id.photo_image:
                    Intent intentPhoto = new Intent(_activity, TopPhotoConfirmActivity.class);
                    // Passes the profile's image1 value rather than the bitmap; the profile here
                    // is the one stored by the profile success handler.
                    intentPhoto.putExtra("profile_image", ((TopActivity)_activity).getProfile().image1);
                    startActivity(intentPhoto);
                    // The TopActivity is finished right after the confirm screen starts, so
                    // returning from that screen does not come back to this home view.
                    _topActivity.finish();
                    break;
                case R.id.home_facebook_image:
                    // The facebook_id is formatted into the url_facebook template and opened with
                    // ACTION_VIEW, so any app that handles that URI can receive it.
                    String urlFB = String.format(_activity.getString(R.string.url_facebook), ((TopActivity)_activity).getProfile().facebook_id);
                    LogUtil.d(TAG, urlFB);
                    Intent intentFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFB));
                    startActivity(intentFacebook);
                    break;
                case R.id.home_twitter_image:
                    String urlTw = String.format(_activity.getString(R.string.url_twitter), ((TopActivity)_activity).getProfile().twitter_id);
                    Intent intentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(urlTw));
                    startActivity(intentTwitter);
                    break;
                case R.id.home_my_profile_button:

                    // Scans every tag, with no early exit, for the exact string is_prof_model; a
                    // null tags list would throw here.
                    for (String s : ((TopActivity)_activity).getProfile().tags) {
                        if (s.equals("is_prof_model")) {
                            isProfModelFlg = true;
                        }
                    }

                    // Users with the tag get their public profile page, built from the
                    // url_profile_user template and their hash; the rest go to profile creation.
                    if (isProfModelFlg) {
                        String urlProfileUser = String.format(
                                _activity.getString(R.string.url_profile_user), ((TopActivity)_activity).getProfile().hash);
                        Intent profileUser = new Intent(_activity, ProfileUserActivity.class);
                        profileUser.putExtra("url_profile_user", urlProfileUser);
                        startActivity(profileUser);
                    } else {
                        Intent profileCreate = new Intent(_activity, ProfileCreateActivity.class);
                        startActivity(profileCreate);
                    }

                    break;
                case R.id.home_my_topic_button:
                    // The user's hash is formatted into the report list template and passed to
                    // ReporterUserActivity under url_report_user.
                    String urlReport = String.format(_activity.getString(R.string.url_report_list_user_change), ((TopActivity)_activity).getProfile().hash);
                    Intent reporterUser = new Intent(_activity, ReporterUserActivity.class);
                    reporterUser.putExtra("url_report_user", urlReport);
                    startActivity(reporterUser);
                    break;
                case R.id.home_report_button:
                    Intent intentReportEdit = new Intent(_activity, ReportEditActivity.class);
                    // A fresh ReportEditData built from the activity and two nulls is passed under
                    // the key_report_edit_data string key.
                    intentReportEdit.putExtra(_activity.getString(R.string.key_report_edit_data), new ReportEditData(_activity, null, null));
                    startActivity(intentReportEdit);
                    break;
            }
        }
    }

    private void requestProfile() {

        String url = _activity.getString(R.string.get_profile);

        SharedPreferences mSharedPreferences = _activity.getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        // Reads the access token saved in the key_auth_info preferences; if none is stored, the
        // literal fallback string is sent instead, and any failure then reaches the error
        // listener.
        String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

        _queue.add(new GsonRequest<>(Request.Method.GET, url, token, Profile.class,
                new Response.Listener<Profile>() {
                    @Override
                    public void onResponse(Profile response) {
                        if (response != null) {
                            NoticeAPI noticeApi = new NoticeAPI(_activity, _queue, TAG);
                            // The notice count request is sent on the same queue, only once a
                            // non-null profile has arrived.
                            noticeApi.requestNoticeNum();

                            LogUtil.d(TAG, "token : " + response.hash);
                            LogUtil.d(TAG, "status : " + response.status);
                            LogUtil.d(TAG, "nickname : " + response.nickname_ja);
                            LogUtil.d(TAG, "firstname_ja : " + response.firstname_ja);
                            for (String s : response.tags) {
                                LogUtil.d(TAG, "tags : " + s);
                            }
                            // The user's hash becomes the user id for GalreVia and the username
                            // for Crittercism reports; the GalreVia id is set again further down.
                            GalreViaConfig.setUserId(response.hash);
                            Crittercism.setUsername(response.hash);

                            // ユーザーレベルの設定
                            if ("entry".equals(response.bijin_pass_level)) {
                                bijinPassLevel = "entry";
                            } else if ("beginner".equals(response.bijin_pass_level)) {
                                bijinPassLevel = "beginner";
                            } else if ("regular".equals(response.bijin_pass_level)) {
                                bijinPassLevel = "regular";
                            } else if ("premium".equals(response.bijin_pass_level)) {
                                bijinPassLevel = "premium";
                            }

                            GalreViaConfig.setUserId(response.hash);
                            GcmRegister register = new GcmRegister(_activity.getApplicationContext());

                            try {
                                // Push registration is attempted on each profile load, and any
                                // exception it throws is swallowed so the rest of the screen still
                                // builds.
                                register.regist();
                            } catch( Exception exception ) {
                                // do nothing.
                            }

                            // Together with the chain above, the net result is this: null, empty
                            // or entry gives entry; beginner, regular or premium gives that value.
                            // Any other string, for example gold, leaves bijinPassLevel as it was
                            // before this response.
                            if( response.bijin_pass_level != null && !response.bijin_pass_level.equals("") && !response.bijin_pass_level.equals("entry") ) {
                                if( response.bijin_pass_level.equals("beginner") ) {
                                    bijinPassLevel = "beginner";
                                } else if( response.bijin_pass_level.equals("regular") ) {
                                    bijinPassLevel = "regular";
                                } else if( response.bijin_pass_level.equals("premium") ) {
                                    bijinPassLevel = "premium";
                                }
                            } else {
                                bijinPassLevel = "entry";
                            }

                            // The location request is sent here, so the area, and after it the
                            // banners, load only after a non-null profile. Profile errors stop the
                            // chain.
                            requestLocation();

                            // プロフィールをセット
                            ((TopActivity)_activity).setProfile(response);

                            // メニュー作成
                            ((TopActivity)_activity).createMenu(HomeFragment.this);

                            // setHomeProfile reads bijinPassLevel and TopActivity's reporter
                            // state, so it runs after the level is decided and the profile is
                            // stored.
                            setHomeProfile(response);

                            // プロフィール画像を取得・設定

                            final ImageView image = (ImageView) _view.findViewById(R.id.photo_image);

                            // This asks for a square trimmed image of widthHalf px. The null
                            // error listener leaves whatever the view already shows when loading
                            // fails.
                            ApiUtils.requestTrimImage(_activity, _queue, response.image1,
                                    widthHalf,
                                    widthHalf,
                                    new Response.Listener<Bitmap>() {
                                        @Override
                                        public void onResponse(Bitmap bm) {
                                            // The photo only becomes clickable, and the magnifier
                                            // icon only appears, once a bitmap arrives; if loading
                                            // fails, the photo stays without a listener.
                                            image.setImageBitmap(bm);
                                            // A 60 dp square copy is given to TopActivity, for
                                            // example 180 px at a 3.0 density, as the small
                                            // profile image; the false flag skips filtering while
                                            // scaling.
                                            final int px = _imageUtil.convertDpToPx(60);
                                            ((TopActivity) _activity).setProfImageS(Bitmap.createScaledBitmap(bm, px, px, false));

                                            // 画像にクリックリスナーを設定
                                            image.setOnClickListener(HomeFragment.this);

                                            // 拡大アイコンを表示
                                            ImageView photoIconMagnifier = (ImageView) _view.findViewById(R.id.photo_icon_magnifier);
                                            photoIconMagnifier.setVisibility(View.VISIBLE);
                                        }
                                    }, null);

                            // Sets the photo view to a square 30 px smaller than the requested
                            // image: at widthHalf 540 the image is 540 px and the view 510 px.
                            // After this, an empty home_village swaps in a level-specific
                            // placeholder, which a trimmed bitmap arriving later would overwrite.
                            RelativeLayout.LayoutParams params =
                                    new RelativeLayout.LayoutParams(widthHalf - 30, widthHalf - 30);
                            image.setLayoutParams(params);

                            // 出身地が未設定の場合
                            if( TextUtils.isEmpty(response.home_village) )
                                // エントリーかそれ以外か
                                if( bijinPassLevel.equals("entry") )
                                    image.setImageResource(R.drawable.noimg_entry);
                                else
                                    image.setImageResource(R.drawable.noimg);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // プログレスバーをViewから消す
                        ProgressBar loadingProgress = (ProgressBar)_view.findViewById(R.id.loading_progress);
                        // On a profile error the spinner is removed but the layout stays hidden,
                        // so the screen stays blank apart from whatever ApiErrorUtils shows.
                        loadingProgress.setVisibility(View.GONE);

                        // メインのレイアウトを非表示にする
                        ScrollView topLayout = (ScrollView)_view.findViewById(R.id.home_top_layout);
                        topLayout.setVisibility(View.INVISIBLE);

                        ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
                    }
                }));


    }

    private void requestLocation() {
        String url = _activity.getString(R.string.get_area);

        SharedPreferences mSharedPreferences = _activity.getSharedPreferences(_activity.getString(R.string.key_auth_info), Context.MODE_PRIVATE);
        String token = mSharedPreferences.getString(_activity.getString(R.string.key_access_token), "xxxx");

        _queue.add(new GsonRequest<>(Request.Method.GET, url, token, Location.class,
                new Response.Listener<Location>() {
                    @Override
                    public void onResponse(Location response) {

                        if (response != null) {

                            // Must be stored before requestBanner is called below, since banner
                            // filtering and link substitution both read it.
                            _divisionArea = response.getDivision();

                            ((TopActivity)_activity).setLocation(response);

                            setHomeArea(response);

                            // プログレスバーをViewから消す
                            ProgressBar loadingProgress = (ProgressBar)_view.findViewById(R.id.loading_progress);
                            // Only this success path shows the main layout, so a null location
                            // response leaves the spinner running and the layout hidden.
                            loadingProgress.setVisibility(View.GONE);

                            // メインのレイアウトを表示にする
                            ScrollView topLayout = (ScrollView)_view.findViewById(R.id.home_top_layout);
                            topLayout.setVisibility(View.VISIBLE);

                            // メニューを表示
                            ((TopActivity)_activity).setMenuFlg(true);

                            // バナーAPIのリクエスト
                            requestBanner();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // プログレスバーをViewから消す
                        ProgressBar loadingProgress = (ProgressBar)_view.findViewById(R.id.loading_progress);
                        loadingProgress.setVisibility(View.GONE);

                        // メインのレイアウトを非表示にする
                        ScrollView topLayout = (ScrollView)_view.findViewById(R.id.home_top_layout);
                        topLayout.setVisibility(View.INVISIBLE);
                        ApiErrorUtils.commonErrorResponse(error, _activity, TAG);
                    }
                }));
    }

    private void requestBanner() {
        String url = _activity.getString(R.string.get_banner);
        // The banner request is sent without an access token, unlike the profile and area
        // requests.
        _queue.add(new GsonRequest<>(Request.Method.GET, url, null, Banner.class,
                new Response.Listener<Banner>() {
                    @Override
                    public void onResponse(Banner response) {

                        if (response != null) {
                            setHomeBanner(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Banner errors are ignored: the banner area stays empty and the rest of the
                    // screen stays as it is.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }));
    }

    private void setHomeProfile(Profile profile) {

        ImageView iconBijinPassLevel = (ImageView) _view.findViewById(R.id.photo_icon_pass_level);

        // Each of the four known levels maps to its emblem; any other value hides the emblem.
        if( bijinPassLevel.equals("entry") ) {
            iconBijinPassLevel.setImageResource(R.drawable.icon_emblem_e);
            iconBijinPassLevel.setVisibility(View.VISIBLE);
        } else if( bijinPassLevel.equals("beginner") ) {
            iconBijinPassLevel.setImageResource(R.drawable.icon_emblem_b);
            iconBijinPassLevel.setVisibility(View.VISIBLE);
        } else if( bijinPassLevel.equals("regular") ) {
            iconBijinPassLevel.setImageResource(R.drawable.icon_emblem_r);
            iconBijinPassLevel.setVisibility(View.VISIBLE);
        } else if( bijinPassLevel.equals("premium") ) {
            iconBijinPassLevel.setImageResource(R.drawable.icon_emblem_p);
            iconBijinPassLevel.setVisibility(View.VISIBLE);
        } else {
            iconBijinPassLevel.setVisibility(View.GONE);
        }

        TextView nameText = (TextView) _view.findViewById(R.id.home_name_text);

        // ** 今月の応援数 **
        TextView monthlyCheerNum = (TextView) _view.findViewById(R.id.monthly_cheer_num);
        // An empty or null monthly_cheer_count is shown as 0; any other string is shown as given,
        // with no check that it is a number.
        if (TextUtils.isEmpty(profile.monthly_cheer_count)) {
            monthlyCheerNum.setText("0");
        } else {
            monthlyCheerNum.setText(profile.monthly_cheer_count);
        }

        // ** ボタンの表示・非表示 **
        RelativeLayout reportButton = (RelativeLayout) _view.findViewById(R.id.home_report_button);
        // This level-based choice is overwritten a few lines below, where TopActivity.isReporter
        // alone decides the report button's final visibility and listener.
        if( this.bijinPassLevel.equals("entry") )
            reportButton.setVisibility(View.GONE);
        else
            reportButton.setVisibility(View.VISIBLE);

        // ** 名前 **
        String name = "<b><big>%s</big></b>";
        // The nickname is wrapped in bold and big tags and rendered through Html.fromHtml, so it
        // is formatted as HTML, not shown as plain text.
        nameText.setText(Html.fromHtml(String.format(name, profile.nickname_ja)));

        if (((TopActivity)_activity).isReporter() == true) {
            reportButton.setVisibility(View.VISIBLE);
            reportButton.setOnClickListener(this);
        } else {
            reportButton.setVisibility(View.GONE);
        }

        // ** FB icon **
        ImageView facebookButton = (ImageView) _view.findViewById(R.id.home_facebook_image);
        // The icon state depends on facebook_access_token, but the click handler builds its URL
        // from facebook_id.
        if (TextUtils.isEmpty(profile.facebook_access_token)) {
            facebookButton.setClickable(false);
            facebookButton.setImageDrawable(_activity.getResources().getDrawable(R.drawable.icon_sns_fb_off));
        } else {
            facebookButton.setOnClickListener(this);
            facebookButton.setImageDrawable(_activity.getResources().getDrawable(R.drawable.icon_sns_fb_on));
        }

        // ** Twitter icon **
        ImageView twitterButton = (ImageView) _view.findViewById(R.id.home_twitter_image);
        if (TextUtils.isEmpty(profile.twitter_id)) {
            twitterButton.setClickable(false);
            twitterButton.setImageDrawable(_activity.getResources().getDrawable(R.drawable.icon_sns_tw_off));
        } else {
            twitterButton.setOnClickListener(this);
            twitterButton.setImageDrawable(_activity.getResources().getDrawable(R.drawable.icon_sns_tw_on));
        }

        // ** Instagram icon **
        ImageView instagramButton = (ImageView) _view.findViewById(R.id.home_instagram_image);
        // The Instagram icon only changes its image; no click listener is ever set on it.
        if (TextUtils.isEmpty(profile.instagram_id)) {
            instagramButton.setImageDrawable(_activity.getResources().getDrawable(R.drawable.icon_sns_ig_off));
        } else {
            instagramButton.setImageDrawable(_activity.getResources().getDrawable(R.drawable.icon_sns_ig_on));
        }

        // ** プロフィールボタン **
        Button myProfileButton = (Button) _view.findViewById(R.id.home_my_profile_button);
        myProfileButton.setOnClickListener(this);

        // ** Report Edit 入門者の注意書き **
        TextView reportEditBeginnerUseText = (TextView)_view.findViewById(R.id.home_report_edit_beginner_use_text);

        // ** マイレポート ボタン / マイレポート 左の空白 **
        TextView myTopicButtonSpace = (TextView)_view.findViewById(R.id.home_my_topic_button_space);
        // The My Report button gets a listener for every level; only the beginner note below
        // depends on the level.
        _view.findViewById(R.id.home_my_topic_button).setOnClickListener(this);


        // The spacer is VISIBLE in both branches; only the beginner note differs, and it is shown
        // just for entry users.
        if( this.bijinPassLevel.equals("entry") ) {
            myTopicButtonSpace.setVisibility(View.VISIBLE);
            reportEditBeginnerUseText.setVisibility(View.VISIBLE);
        }
        else {
            myTopicButtonSpace.setVisibility(View.VISIBLE);
            reportEditBeginnerUseText.setVisibility(View.GONE);
        }
    }

    private void setHomeArea(Location locationData) {

        TextView areaText = (TextView) _view.findViewById(R.id.area_text);

        // Japanese locales show the short label; all others show the name.
        if( LocaleCheck.isJapanLocale() )
            areaText.setText(locationData.getLabel_short());
        else
            areaText.setText(locationData.getName());
    }

    private void setHomeBanner(Banner bannerData) {

        // A response whose item list is null leaves the banner area empty.
        if (bannerData.getItems() == null) {
            return;
        }

        // **ステップ1**  APIをもとにバナーを選ぶ
        // 美人証レベル、都道府県、性別で絞り込む

        List<BannerItems> bannerListTemp = new ArrayList<BannerItems>();
        List<BannerItems> bannerListAll = bannerData.getItems();
        List<BannerItems> bannerListPassLevel = new ArrayList<BannerItems>();
        List<BannerItems> bannerListPrefecture = new ArrayList<BannerItems>();
        List<BannerItems> bannerListGender = new ArrayList<BannerItems>();

        // First pass: a banner is kept for each entry in its pass-level list that equals
        // bijinPassLevel. There is no break, so a list naming the user's level twice adds the
        // banner twice.
        for (BannerItems bannerItems : bannerListAll) {

            // 除外エリアに指定されているか
            if (isNotBannerArea(bannerItems.getArea())) {
                continue;
            }

            // 美人証レベルがあっているか
            for (String s : bannerItems.getPassLevelList()) {
                if (s.equals(bijinPassLevel)) {
                    bannerListPassLevel.add(bannerItems);
                }
            }
        }

        // Second pass, over banners that survived the level pass; the area test repeats with the
        // same result, so it drops nothing new.
        for (BannerItems bannerItems : bannerListPassLevel) {

            // 除外エリアに指定されているか（NOTエリア参照）
            if (isNotBannerArea(bannerItems.getArea())) {
                continue;
            }

            // プロフィールの都道府県とあっているか
            for (String s : bannerItems.getPrefectureList()) {
                // A prefecture entry of "all" matches every user. Otherwise the entry must equal
                // the profile's prefecture exactly. The first match takes the banner, once.
                if (s.equals("all")) {
                    bannerListPrefecture.add(bannerItems);
                    break;
                }

                // The profile is read back from TopActivity, where the profile success handler
                // stored it before the location and banner requests ran.
                if (s.equals(((TopActivity) _activity).getProfile().prefecture)) {
                    bannerListPrefecture.add(bannerItems);
                    break;
                }
            }
        }

        for (BannerItems bannerItems : bannerListPrefecture) {

            // 除外エリアに指定されているか（NOTエリア参照）
            if (isNotBannerArea(bannerItems.getArea())) {
                continue;
            }

            // ユーザーの性別を指定されているか（男性か、女性か、）
            String s = bannerItems.getGender();

            // Both checks run, so a banner whose gender is all is added twice when the profile's
            // gender is also the string all.
            if (s.equals("all")) {
                bannerListGender.add(bannerItems);
            }

            if (s.equals(((TopActivity) _activity).getProfile().gender)) {
                bannerListGender.add(bannerItems);
            }
        }

        // Only banners that passed area, level, prefecture and gender survive, in their original
        // order, with any duplicates from the passes kept.
        bannerList = bannerListGender;

        // **ステップ2**  バナーを表示

        // バナーを表示
        LinearLayout bannerPlace = (LinearLayout) _view.findViewById(R.id.banner_layout);

        // Each call adds a new table to the banner layout; this method is reached once per
        // successful banner response.
        TableLayout layout = new TableLayout(_activity);

        // 背景色（デフォルトと同じにする）
        layout.setBackgroundColor(_activity.getResources().getColor(R.color.home_background));

        // 配置
        bannerPlace.addView(layout);

        TableRow row = null;

        for (int j = 0; j < bannerList.size(); j++) {

            // 2件ごとに新しい行を作る
            if (j == 0 || j % 2 == 0) {
                // A new row starts at every even index, so the banners at indexes 0 and 1 share
                // row one and 2 and 3 row two. With three banners, the second row holds one cell.
                row = new TableRow(_activity);
                row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                row.setPadding(5, 15, 5, 15);
                layout.addView(row);
            }

            BannerItems itemBanner = bannerList.get(j);

            LinearLayout cellLayout = new LinearLayout(_activity);

            // 背景色（デフォルトと同じにする）
            cellLayout.setBackgroundColor(_activity.getResources().getColor(R.color.home_background));

            cellLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Each cell is half the screen wide, and with weight 1 in the row, a row's cells share
            // the width equally.
            cellLayout.setLayoutParams(new LinearLayout.LayoutParams( widthHalf, LinearLayout.LayoutParams.WRAP_CONTENT ));
            row.addView(cellLayout, new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            final NetworkImageView bannerImage = new NetworkImageView(_activity);
            // The image is 10 px narrower than its cell, keeps its aspect ratio through
            // adjustViewBounds, and is drawn from the top-left with FIT_START.
            bannerImage.setLayoutParams(new LinearLayout.LayoutParams(widthHalf - 10, LinearLayout.LayoutParams.WRAP_CONTENT));

            bannerImage.setScaleType(ImageView.ScaleType.FIT_START);

            bannerImage.setPadding(18, 5, 18, 5);
            cellLayout.setGravity(Gravity.LEFT);
            cellLayout.addView(bannerImage);

            // This cache never stores or returns a bitmap, so each banner image is fetched through
            // the queue every time it loads.
            ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return null;
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {

                }
            };

            // Each banner gets its own ImageLoader over the shared queue and the empty cache
            // above.
            bannerImage.setImageUrl(itemBanner.getImage_url(), new ImageLoader(_queue, imageCache));
            bannerImage.setAdjustViewBounds(true);

            // Copies the loop index into a final local so the click listener can capture it.
            final int linkNum = j;

            // Banners with a null link get no click listener.
            if (bannerList.get(j).getLink() != null) {
                bannerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (TimerUtillity.isClickEvent()) {

                            TopActivity ta = (TopActivity)_activity;

                            // Replaces every {area} with the stored division and every {token}
                            // with the user's hash, then opens the result in BannerActivity under
                            // URL_LINK.
                            String urlStr = bannerList.get(linkNum).getLink();
                            urlStr = urlStr.replace("{area}", _divisionArea);
                            urlStr = urlStr.replace("{token}", ta.getProfile().hash);

                            Intent intent = new Intent(_activity, BannerActivity.class);
                            intent.putExtra("URL_LINK", urlStr);
                            _activity.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true, meaning skip the banner, when the banner has an area list that lacks the
     * user's division. A null list never excludes: with division X, the list [X, Y] keeps the
     * banner, [Y] drops it, and null keeps it.
     */
    private boolean isNotBannerArea(List<String> areaList) {

        if (areaList != null) {
            return !areaList.contains(_divisionArea);
        }
        return false;
    }
}
