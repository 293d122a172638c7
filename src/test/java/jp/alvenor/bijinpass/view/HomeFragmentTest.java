/*
 * Checks the home screen that TopActivity shows after sign-in against data served by StubServer.
 * It covers profile text, level emblem, social icons, photo, banners and the activities that the
 * buttons start. home signs in and builds the activity. click arms nextClick and returns the
 * intent that the press started. bannerRows and banner walk the two-column banner table. One test
 * plants a token that the server rejects and checks the sign-in prompt, and another changes the
 * profile over HTTP before opening home.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

public class HomeFragmentTest extends AppTestCase {

  /**
   * Expected in the reporter's profile and reports URLs and as the token parameter of her banner
   * link.
   */
  private static final String HANAKO_HASH = "5f2c8e1a9b7d4c30";
  /**
   * Banner image URL pattern; %d takes the banner's number, and tests compare whole lists of the
   * formatted strings.
   */
  private static final String BANNER = StubServer.BASE + "/img/banner/b4c1e9a7d3f20a0%d/original.jpg";

  /**
   * Set by home, or built directly by a test. The view helpers read from it, so it must be set
   * before they are used.
   */
  private TopActivity top;

  /** Opens TopActivity for the user and waits until home has its area (the layout shows). */
  private void home(String user, String password) throws Exception {
    signIn(user, password);
    top = Robolectric.buildActivity(TopActivity.class).setup().get();
    // home_top_layout only turns visible once home's data has loaded;
    // rejectedTokenAsksToSignInAgain shows it staying INVISIBLE when the token fails.
    waitFor(() -> view(R.id.home_top_layout).getVisibility() == View.VISIBLE);
  }

  private View view(int id) {
    return top.findViewById(id);
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  private int drawable(int id) {
    // Compares the resource id that the drawable was created from, read through the Robolectric
    // shadow, rather than its pixels.
    return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
  }

  private Intent click(int id) {
    // Armed before each press as throughout these tests; the result is whatever startedBy reports
    // for top, and it is null when the press started nothing.
    nextClick();
    view(id).performClick();
    return startedBy(top);
  }

  /** The banners' image URLs row by row, once they are laid out. */
  private List<List<String>> bannerRows() throws Exception {
    ViewGroup place = (ViewGroup) view(R.id.banner_layout);
    // Banners are added only after their data arrives, so this waits for the first child; the
    // table of rows sits at child 0.
    waitFor(() -> place.getChildCount() > 0);
    ViewGroup table = (ViewGroup) place.getChildAt(0);
    List<List<String>> rows = new ArrayList<>();
    for (int r = 0; r < table.getChildCount(); r++) {
      ViewGroup row = (ViewGroup) table.getChildAt(r);
      List<String> urls = new ArrayList<>();
      for (int c = 0; c < row.getChildCount(); c++) {
        // Banners are laid out two per row, so row r, column c is index r*2+c. For example, row 1,
        // column 0 is banner index 2, which matches banner's index/2 and index%2.
        urls.add(banner(r * 2 + c).getImageURL());
      }
      rows.add(urls);
    }
    return rows;
  }

  private NetworkImageView banner(int index) {
    ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) view(R.id.banner_layout)).getChildAt(0))
        .getChildAt(index / 2);
    // Each cell wraps its NetworkImageView as the cell's first child.
    return (NetworkImageView) ((ViewGroup) row.getChildAt(index % 2)).getChildAt(0);
  }

  @Test
  public void reporterHomeShowsProfileAreaLinksAndPhoto() throws Exception {
    home(REPORTER, REPORTER_PASSWORD);
    assertEquals("はなこ", text(R.id.home_name_text));
    assertEquals("Tokyo", text(R.id.area_text));
    assertEquals("42", text(R.id.monthly_cheer_num));
    // The emblem follows the pass level: icon_emblem_r here, icon_emblem_e for the entry user.
    assertEquals(R.drawable.icon_emblem_r, drawable(R.id.photo_icon_pass_level));
    assertEquals(R.drawable.icon_sns_fb_off, drawable(R.id.home_facebook_image));
    assertEquals(R.drawable.icon_sns_tw_on, drawable(R.id.home_twitter_image));
    assertEquals(R.drawable.icon_sns_ig_off, drawable(R.id.home_instagram_image));
    // This user gets the report button; the entry user gets the beginner text in its place.
    assertEquals(View.VISIBLE, view(R.id.home_report_button).getVisibility());
    assertEquals(View.GONE, view(R.id.home_report_edit_beginner_use_text).getVisibility());

    // The magnifier appears once the photo has loaded, so the bitmap check waits on it.
    waitFor(() -> view(R.id.photo_icon_magnifier).getVisibility() == View.VISIBLE);
    assertTrue(((ImageView) view(R.id.photo_image)).getDrawable() instanceof BitmapDrawable);
    assertEquals(ReportEditActivity.class.getName(),
        click(R.id.home_report_button).getComponent().getClassName());
  }

  @Test
  public void entryUserHomeOnJapaneseLocale() throws Exception {
    // The locale is switched only around home so that the area text comes in Japanese. Restoring
    // it in finally keeps later tests in their usual locale even if an assertion fails.
    Locale before = Locale.getDefault();
    Locale.setDefault(Locale.JAPAN);
    try {
      home(ENTRY_USER, ENTRY_PASSWORD);
      assertEquals("大阪", text(R.id.area_text));
    } finally {
      Locale.setDefault(before);
    }
    assertEquals("たろう", text(R.id.home_name_text));
    assertEquals("0", text(R.id.monthly_cheer_num));
    assertEquals(R.drawable.icon_emblem_e, drawable(R.id.photo_icon_pass_level));
    assertEquals(R.drawable.icon_sns_fb_off, drawable(R.id.home_facebook_image));
    assertEquals(R.drawable.icon_sns_tw_off, drawable(R.id.home_twitter_image));
    assertEquals(View.GONE, view(R.id.home_report_button).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.home_report_edit_beginner_use_text).getVisibility());
    assertEquals(R.drawable.noimg_entry, drawable(R.id.photo_image));
    assertEquals(View.GONE, view(R.id.photo_icon_magnifier).getVisibility());
    // Switched-off icons open nothing.
    assertNull(click(R.id.home_twitter_image));
    assertNull(click(R.id.home_facebook_image));
  }

  @Test
  public void rejectedTokenAsksToSignInAgain() throws Exception {
    // A token that the stub server has not issued; no sign-in happens in this test.
    storeToken("0123456789abcdef");
    // Built without home because home would wait for a layout that never becomes visible here.
    top = Robolectric.buildActivity(TopActivity.class).setup().get();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app().getString(R.string.error_msg_token),
        ((TextView) shadowOf(dialog).getView()).getText().toString());
    // The rejected token is cleared to an empty string. After a failed login, by contrast,
    // storedToken is null.
    assertEquals("", storedToken());
    assertEquals(View.INVISIBLE, view(R.id.home_top_layout).getVisibility());
    // The menu never became usable.
    view(R.id.slide_menu_button).performClick();
    assertNull(view(R.id.menu_home_icon));

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idles the main looper so the button's handler runs and its startActivity is recorded.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(LoginActivity.class.getName(), startedBy(top).getComponent().getClassName());
    assertTrue(top.isFinishing());
  }

  @Test
  public void bannersFollowLevelPrefectureGenderAndArea() throws Exception {
    // hanako: regular, 東京都, female, kanto.
    home(REPORTER, REPORTER_PASSWORD);
    // Two banners per row, so three banners give a full first row and a one-banner second row.
    assertEquals(Arrays.asList(
        Arrays.asList(String.format(BANNER, 1), String.format(BANNER, 2)),
        Arrays.asList(String.format(BANNER, 4))), bannerRows());

    // taro: entry, 大阪府, male, kinki.
    home(ENTRY_USER, ENTRY_PASSWORD);
    // The second home replaces top, so from here on the banner helpers read the entry user's
    // screen.
    assertEquals(Arrays.asList(
        Arrays.asList(String.format(BANNER, 1), String.format(BANNER, 3)),
        Arrays.asList(String.format(BANNER, 5))), bannerRows());
    // A banner without a link opens nothing.
    nextClick();
    // Index 1 is the second banner of the first row. performClick returning false shows that it
    // has no click listener at all.
    assertFalse(banner(1).performClick());
    assertNull(startedBy(top));
    nextClick();
    banner(2).performClick();
    // This link carries only the area; bannerTapOpensItsLinkWithAreaAndToken shows another
    // banner's link also getting the token.
    assertEquals(StubServer.BASE + "/web/campaign?area=kinki",
        startedBy(top).getStringExtra("URL_LINK"));
  }

  @Test
  public void bannerTapOpensItsLinkWithAreaAndToken() throws Exception {
    home(REPORTER, REPORTER_PASSWORD);
    // Called only to wait until the banners are laid out.
    bannerRows();
    nextClick();
    banner(0).performClick();
    Intent intent = startedBy(top);
    assertEquals(BannerActivity.class.getName(), intent.getComponent().getClassName());
    // The link is opened in BannerActivity with the area and the same value as in the profile URLs
    // appended as token.
    assertEquals(StubServer.BASE + "/web/campaign?area=kanto&token=" + HANAKO_HASH,
        intent.getStringExtra("URL_LINK"));
  }

  @Test
  public void homeButtonsOpenProfileReportsAndTwitter() throws Exception {
    home(REPORTER, REPORTER_PASSWORD);
    // For this user the profile button starts ProfileUserActivity;
    // withoutProfTagMyProfileCreatesOneAndFacebookFollowsItsToken shows it starting
    // ProfileCreateActivity instead.
    Intent profile = click(R.id.home_my_profile_button);
    assertEquals(ProfileUserActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals(StubServer.BASE + "/model/" + HANAKO_HASH,
        profile.getStringExtra("url_profile_user"));

    Intent reports = click(R.id.home_my_topic_button);
    assertEquals(ReporterUserActivity.class.getName(), reports.getComponent().getClassName());
    assertEquals(StubServer.BASE + "/model/" + HANAKO_HASH + "/reports",
        reports.getStringExtra("url_report_user"));

    Intent twitter = click(R.id.home_twitter_image);
    assertEquals(Intent.ACTION_VIEW, twitter.getAction());
    assertEquals(StubServer.BASE + "/web/twitter/1001", twitter.getDataString());
  }

  @Test
  public void withoutProfTagMyProfileCreatesOneAndFacebookFollowsItsToken() throws Exception {
    // Signs in here only to get a token for updateProfile; home signs in again afterwards.
    String token = signIn(ENTRY_USER, ENTRY_PASSWORD);
    // Gives the entry user a Facebook id and token so that the icon switches on and links to that
    // id.
    updateProfile(token, "{\"param\":{\"facebook_id\":\"fb77\",\"facebook_access_token\":\"t\"}}");
    home(ENTRY_USER, ENTRY_PASSWORD);
    assertEquals(ProfileCreateActivity.class.getName(),
        click(R.id.home_my_profile_button).getComponent().getClassName());

    assertEquals(R.drawable.icon_sns_fb_on, drawable(R.id.home_facebook_image));
    Intent facebook = click(R.id.home_facebook_image);
    assertEquals(Intent.ACTION_VIEW, facebook.getAction());
    assertEquals(StubServer.BASE + "/web/facebook/fb77", facebook.getDataString());
  }

  /**
   * Posts the JSON with the bearer token to the URL held in R.string.update_profile, and fails the
   * test on any status but 200; the response body is not read.
   */
  private static void updateProfile(String token, String json) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(
        app().getString(R.string.update_profile)).openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Authorization", "Bearer " + token);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(json.getBytes("UTF-8"));
    }
    assertEquals(200, connection.getResponseCode());
  }
}
