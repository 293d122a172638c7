/*
 * Hosts the app's main screen: a content area whose fragment is swapped from a slide-out side
 * menu, plus a notice panel toggled on top of it. onCreate builds one transaction that adds the
 * notice fragment if none was restored and puts HomeFragment in the content area, unless the
 * launch intent carries a data URI, which it hands to onNewIntent instead. The side menu is built
 * lazily by createMenu, which reads the profile, so setProfile must be called before it. The slide
 * button only opens the drawer once setMenuFlg(true) has been called. Every click, from the top
 * bar, the layout behind it and the menu icons, goes through the single onClick switch.
 */
package jp.alvenor.bijinpass.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.navdrawer.SimpleSideDrawer;

import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.NoticeAPI;
import jp.alvenor.bijinpass.api.data.Location;
import jp.alvenor.bijinpass.api.data.Profile;
import jp.alvenor.bijinpass.utils.ReportEditData;

import twitter4j.auth.RequestToken;

public class TopActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = TopActivity.class.getSimpleName();

    /**
     * Level strings compared against Profile.bijin_pass_level in createMenu, which copies the
     * matching one into bijinPassLevel.
     */
    public static final String BIJIN_PASS_LEVEL_ENTRY = "entry";
    public static final String BIJIN_PASS_LEVEL_BEGINNER = "beginner";
    public static final String BIJIN_PASS_LEVEL_REGULAR = "regular";
    public static final String BIJIN_PASS_LEVEL_PREMIUM = "premium";

    /**
     * Created once by createMenu and null until then; the menu icon listeners are registered in
     * that same call, so the icon click paths that toggle the drawer can rely on it existing.
     */
    private SimpleSideDrawer _slideMenu;
    /**
     * Gate for the slide menu button: until setMenuFlg(true) is called, tapping that button only
     * hides the keyboard.
     */
    private Boolean _menuFlg = false;
    private Location _location;
    private NoticeAPI noticeApi;
    private RequestQueue _queue;

    // Menu Icon
    private ImageView homeMenu;
    /**
     * Looked up in createMenu after the drawer inflates its menu layout, so these stay null before
     * that. Each navigation case in onClick sets six of them to their action image and the chosen
     * one to its _on image; reporteditaMenu is never re-imaged.
     */
    private ImageView reporteditaMenu;
    private ImageView offerMenu;
    private ImageView reportlistMenu;
    private ImageView profileMenu;
    private ImageView contractMenu;
    private ImageView settingMenu;

    /**
     * Must be set through setProfile before createMenu or isReporter run, since both dereference
     * it; the notice branch of onClick tolerates null.
     */
    private Profile _profile;
    private Bitmap _profImageS;

    /**
     * Notice panel overlay, switched only between VISIBLE and INVISIBLE by onClick and
     * onBackPressed.
     */
    private FrameLayout noticeLayout;
    private NoticeFragment _noticeFragment;

    public String bijinPassLevel;

    /**
     * Set in onCreate on arrival from the photo confirm screen; createMenu then lights the profile
     * icon instead of home.
     */
    public Boolean isTopPhotoConfirmActivity = false;

    /* Twitter Oauth */
    private static RequestToken _twitterRequestToken = new RequestToken("", "");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_activity);
        // init
        noticeLayout = (FrameLayout) findViewById(R.id.notice_fragment_layout);
        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        topLayout.setOnClickListener(this);
        ImageButton noticeButton = (ImageButton) findViewById(R.id.notice_button);
        noticeButton.setOnClickListener(this);
        findViewById(R.id.slide_menu_button).setOnClickListener(this);

        // お知らせfragment
        FragmentManager manager = getSupportFragmentManager();
        // The notice fragment add and the Home replace go through this one transaction, so they
        // are applied together by the single commit below. A recreated activity gets its notice
        // fragment back from the saved state, so none is added then.
        FragmentTransaction transaction = manager.beginTransaction();
        // _noticeFragment must be non-null after this block, because the notice branch of onClick
        // calls it directly.
        _noticeFragment = (NoticeFragment) manager.findFragmentById(R.id.notice_fragment_layout);
        if (_noticeFragment == null) {
            _noticeFragment = new NoticeFragment();
            transaction.add(R.id.notice_fragment_layout, _noticeFragment);
        }

        // noticeAPI
        _queue = ApiUtils.newRequestQueueBySSL(this);
        // The queue built above is shared with NoticeAPI, which onClick uses to fetch the notice
        // list each time the panel is opened.
        noticeApi = new NoticeAPI(this, _queue, TAG);

        // Twitter認証用 intentデータ取得
        Uri uri = getIntent().getData();
        // The intent is routed through onNewIntent, and in that case this transaction puts no
        // fragment in the main content area.
        if (uri != null) {
            onNewIntent(getIntent());
        } else {
            // Twitter認証以外の場合、Homeを設定する
            transaction.replace(R.id.main_content_layout, new HomeFragment());
        }
        // One commit applies both the add and the replace; commit only schedules the transaction,
        // so the fragments are not attached yet when the next lines run.
        transaction.commit();
        
        // 写真確認画面からの遷移の場合、プロフィール編集画面に飛ばす。
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Only a plain launch (no URI) whose extras hold a non-empty "activity" string counts, as
        // sent by the photo confirm screen's edit button. The second transaction is committed
        // after the first, so ProfileEditFragment replaces the HomeFragment just queued.
        if (uri == null && 
            extras != null && 
            extras.getString("activity") != null && extras.getString("activity").isEmpty() == false) {
            isTopPhotoConfirmActivity = true;
            replaceProfileEditFragment();
        }
        
    }

    @Override
    public void onClick(View v) {

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();

        // The transaction is begun up front but committed only by the cases that swap the main
        // content; the default case is reached by taps on the background top_layout.
        switch (v.getId()) {
            case R.id.slide_menu_button:
                InputMethodManager immM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                immM.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Opening the drawer also hides the notice panel so it doesn't stay open behind
                // the menu.
                if (_menuFlg) {
                    noticeLayout.setVisibility(View.INVISIBLE);
                    _slideMenu.toggleLeftDrawer();
                }
                break;
            case R.id.notice_button:
                InputMethodManager immN = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                immN.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Toggles between VISIBLE and INVISIBLE; only the opening path refreshes text and
                // data.
                if (noticeLayout.getVisibility() == View.VISIBLE) {
                    noticeLayout.setVisibility(View.INVISIBLE);
                } else if (noticeLayout.getVisibility() == View.INVISIBLE) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    if (_profile != null) {
                        // An empty or null daily_cheer_count is shown as "0"; with no profile yet
                        // the text is left as it was.
                        if (TextUtils.isEmpty(_profile.daily_cheer_count)) {
                            _noticeFragment.setNorticeDailyCheerText("0");
                        } else {
                            _noticeFragment.setNorticeDailyCheerText(_profile.daily_cheer_count);
                        }
                    }
                    // Each opening refetches the notice list and sends one NoticeList screen view
                    // to Analytics.
                    noticeApi.requestNoticeList();
                    Tracker v3Tracker = EasyTracker.getInstance(getApplicationContext());
                    v3Tracker.set(Fields.SCREEN_NAME, "NoticeList");
                    v3Tracker.send(MapBuilder.createAppView().build());
                }
                break;
            // Navigation cases reset the icon images, replace the main content with a fresh
            // fragment instance, commit, then close the drawer.
            case R.id.menu_home_icon:
                homeMenu.setImageResource(R.drawable.menu_home_on);
                offerMenu.setImageResource(R.drawable.menu_offer_action);
                reportlistMenu.setImageResource(R.drawable.menu_reportlist_action);
                profileMenu.setImageResource(R.drawable.menu_profile_action);
                contractMenu.setImageResource(R.drawable.menu_contract_action);
                settingMenu.setImageResource(R.drawable.menu_setting_action);

                fragmentTransaction.replace(R.id.main_content_layout, new HomeFragment());
                fragmentTransaction.commit();
                _slideMenu.toggleLeftDrawer();
                break;

            // Report editing opens a separate activity with a fresh ReportEditData, so the content
            // area and icon highlights stay unchanged.
            case R.id.menu_reportedita_icon:
                Intent edit = new Intent(this, ReportEditActivity.class);
                edit.putExtra(getString(R.string.key_report_edit_data), new ReportEditData(this, null, null));
                startActivity(edit);
                _slideMenu.toggleLeftDrawer();
                break;
                
            case R.id.menu_offer_icon:
                homeMenu.setImageResource(R.drawable.menu_home_action);
                offerMenu.setImageResource(R.drawable.menu_offer_on);
                reportlistMenu.setImageResource(R.drawable.menu_reportlist_action);
                profileMenu.setImageResource(R.drawable.menu_profile_action);
                contractMenu.setImageResource(R.drawable.menu_contract_action);
                settingMenu.setImageResource(R.drawable.menu_setting_action);

                fragmentTransaction.replace(R.id.main_content_layout, new TopicListFragment());
                fragmentTransaction.commit();
                _slideMenu.toggleLeftDrawer();
                break;
            case R.id.menu_reportlist_icon:
                homeMenu.setImageResource(R.drawable.menu_home_action);
                offerMenu.setImageResource(R.drawable.menu_offer_action);
                reportlistMenu.setImageResource(R.drawable.menu_reportlist_on);
                profileMenu.setImageResource(R.drawable.menu_profile_action);
                contractMenu.setImageResource(R.drawable.menu_contract_action);
                settingMenu.setImageResource(R.drawable.menu_setting_action);

                fragmentTransaction.replace(R.id.main_content_layout, new ReportListFragment());
                fragmentTransaction.commit();
                _slideMenu.toggleLeftDrawer();
                break;
            case R.id.menu_profile_icon:
                homeMenu.setImageResource(R.drawable.menu_home_action);
                offerMenu.setImageResource(R.drawable.menu_offer_action);
                reportlistMenu.setImageResource(R.drawable.menu_reportlist_action);
                profileMenu.setImageResource(R.drawable.menu_profile_on);
                contractMenu.setImageResource(R.drawable.menu_contract_action);
                settingMenu.setImageResource(R.drawable.menu_setting_action);
                fragmentTransaction.replace(R.id.main_content_layout, new ProfileEditFragment());
                fragmentTransaction.commit();
                _slideMenu.toggleLeftDrawer();
                break;
            case R.id.menu_contract_icon:
                homeMenu.setImageResource(R.drawable.menu_home_action);
                offerMenu.setImageResource(R.drawable.menu_offer_action);
                reportlistMenu.setImageResource(R.drawable.menu_reportlist_action);
                profileMenu.setImageResource(R.drawable.menu_profile_action);
                contractMenu.setImageResource(R.drawable.menu_contract_on);
                settingMenu.setImageResource(R.drawable.menu_setting_action);

                _slideMenu.toggleLeftDrawer();
                break;
            case R.id.menu_setting_icon:
                homeMenu.setImageResource(R.drawable.menu_home_action);
                offerMenu.setImageResource(R.drawable.menu_offer_action);
                reportlistMenu.setImageResource(R.drawable.menu_reportlist_action);
                profileMenu.setImageResource(R.drawable.menu_profile_action);
                contractMenu.setImageResource(R.drawable.menu_contract_action);
                settingMenu.setImageResource(R.drawable.menu_setting_on);

                fragmentTransaction.replace(R.id.main_content_layout, new SettingsFragment());
                fragmentTransaction.commit();
                _slideMenu.toggleLeftDrawer();
                break;
            default:
                // それ以外を押したらお知らせ画面を非表示
                noticeLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With the notice panel open, the first back press only closes it; the next one gets the
        // default behaviour.
        if (noticeLayout.getVisibility() == View.VISIBLE) {
            noticeLayout.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Commits its own transaction, queued after any already committed, and leaves the menu icons
     * alone; createMenu handles the highlight through isTopPhotoConfirmActivity.
     */
    public void replaceProfileEditFragment() {
        ProfileEditFragment profileEditFragment = new ProfileEditFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(R.id.main_content_layout, profileEditFragment);
        fragmentTransaction.commit();

    }

    /**
     * サイドメニュー作成
     * 
     * @param fragment
     */
    public void createMenu(Fragment fragment) {

        // This guard makes the build run once per activity: later calls do nothing, even with a
        // different fragment, so later highlights come only from onClick.
        if (_slideMenu == null) {
            _slideMenu = new SimpleSideDrawer(this);
            // The drawer inflates the menu layout here, which is why the icon lookups below only
            // find their views after this line.
            _slideMenu.setLeftBehindContentView(R.layout.slideout_menu);

            homeMenu = (ImageView) findViewById(R.id.menu_home_icon);
            reporteditaMenu = (ImageView) findViewById(R.id.menu_reportedita_icon);
            offerMenu = (ImageView) findViewById(R.id.menu_offer_icon);
            reportlistMenu = (ImageView) findViewById(R.id.menu_reportlist_icon);
            profileMenu = (ImageView) findViewById(R.id.menu_profile_icon);
            contractMenu = (ImageView) findViewById(R.id.menu_contract_icon);
            settingMenu = (ImageView) findViewById(R.id.menu_setting_icon);

            homeMenu.setOnClickListener(this);
            reporteditaMenu.setOnClickListener(this);
            offerMenu.setOnClickListener(this);
            reportlistMenu.setOnClickListener(this);
            profileMenu.setOnClickListener(this);
            contractMenu.setOnClickListener(this);
            settingMenu.setOnClickListener(this);

            // Copies the matching constant into bijinPassLevel; the comparison dereferences
            // bijin_pass_level, so the profile must carry one.
            if (_profile.bijin_pass_level.equals(BIJIN_PASS_LEVEL_ENTRY)) {
                bijinPassLevel = BIJIN_PASS_LEVEL_ENTRY;
            } else if (_profile.bijin_pass_level.equals(BIJIN_PASS_LEVEL_BEGINNER)) {
                bijinPassLevel = BIJIN_PASS_LEVEL_BEGINNER;
            } else if (_profile.bijin_pass_level.equals(BIJIN_PASS_LEVEL_REGULAR)) {
                bijinPassLevel = BIJIN_PASS_LEVEL_REGULAR;
            } else if (_profile.bijin_pass_level.equals(BIJIN_PASS_LEVEL_PREMIUM)) {
                bijinPassLevel = BIJIN_PASS_LEVEL_PREMIUM;
            }

            if (bijinPassLevel.equals(BIJIN_PASS_LEVEL_ENTRY)) {
                reporteditaMenu.setVisibility(View.GONE);
                offerMenu.setVisibility(View.GONE);
                reportlistMenu.setVisibility(View.GONE);
            } else {
                reporteditaMenu.setVisibility(View.VISIBLE);
                offerMenu.setVisibility(View.VISIBLE);
                reportlistMenu.setVisibility(View.VISIBLE);
            }
            // This reporter check runs last, so it sets the final visibility of the three
            // reporting items.
            if (isReporter()) {
                reporteditaMenu.setVisibility(View.VISIBLE);
                offerMenu.setVisibility(View.VISIBLE);
                reportlistMenu.setVisibility(View.VISIBLE);
            } else {
                reporteditaMenu.setVisibility(View.GONE);
                offerMenu.setVisibility(View.GONE);
                reportlistMenu.setVisibility(View.GONE);
            }
            // Only the initial fragment's icon is highlighted here; any other fragment leaves the
            // icons as inflated.
            if (fragment instanceof HomeFragment) {
                // ホーム
                if (isTopPhotoConfirmActivity == true) {
                    homeMenu.setImageResource(R.drawable.menu_home_action);
                    profileMenu.setImageResource(R.drawable.menu_profile_on);
                } else {
                    homeMenu.setImageResource(R.drawable.menu_home_on);
                }
            } else if (fragment instanceof SettingsFragment) {
                // 設定
                settingMenu.setImageResource(R.drawable.menu_setting_on);
            }
        }
    }

    /*
     * プロフィールのタグにトピックモデルが含まれる場合のみtrueを返す
     */
    public boolean isReporter() {
        // Dereferences _profile, so setProfile must come first; null tags count as not a reporter,
        // and the marker text comes from the is_topic_model string resource.
        if (_profile.tags != null && _profile.tags.contains(getString(R.string.is_topic_model))) {
            return true;
        }
        return false;
    }

    public Profile getProfile() {
        return _profile;
    }

    public void setProfile(Profile _profile) {
        this._profile = _profile;
    }

    public Bitmap getProfImageS() {
        return _profImageS;
    }

    public void setProfImageS(Bitmap _profImageS) {
        this._profImageS = _profImageS;
    }

    public Location getLocation() {
        return _location;
    }

    public void setLocation(Location location) {
        _location = location;
    }

    public RequestToken get_twitterRequestToken() {
        return _twitterRequestToken;
    }

    /**
     * Writes the static field, so one token is shared by every TopActivity instance and survives
     * activity recreation within the same process.
     */
    public void set_twitterRequestToken(RequestToken _twitterRequestToken) {
        TopActivity._twitterRequestToken = _twitterRequestToken;
    }

    /**
     * Enables or disables the slide menu button; nothing else in this class reads _menuFlg.
     */
    public void setMenuFlg(Boolean _menuFlg) {
        this._menuFlg = _menuFlg;
    }

}
