/*
 * Checks the screens built on BaseWebViewActivity. Each loads its own URL with the stored token as
 * a Bearer Authorization header, and its close control finishes it. The page navigation buttons
 * follow the WebView history, and the share dialog opens, copies or mails the current URL. The
 * main test walks a table of screens. view() finds controls by id name, so one loop serves every
 * layout, and pageLoaded() replays the WebViewClient callbacks a real page load makes.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

public class WebViewScreensTest extends AppTestCase {

  /**
   * Put in the extra of each screen that takes its URL from the intent, and then expected as that
   * screen's loaded URL.
   */
  private static final String EXTRA_URL = StubServer.BASE + "/model/abc";

  private static String url(int id) {
    return app().getString(id);
  }

  private static <T extends BaseWebViewActivity> T open(Class<T> screen, Intent intent) {
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static View view(Activity a, String name) {
    int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
    // getIdentifier returns 0 when the layout defines no id by that name; mapping that to null
    // lets the caller test whether a control exists.
    return id == 0 ? null : a.findViewById(id);
  }

  /** Reports a page load to the screen as the WebView does, after the given history. */
  private static void pageLoaded(WebView web, String... history) {
    ShadowWebView shadow = shadowOf(web);
    for (String entry : history) {
      // History entries are pushed before the callbacks, so the screen sees the new back and
      // forward state when it reacts to the finished load.
      shadow.pushEntryToHistory(entry);
    }
    WebViewClient client = shadow.getWebViewClient();
    client.onPageStarted(web, web.getUrl(), null);
    client.onPageFinished(web, web.getUrl());
  }

  @Test
  public void eachScreenLoadsItsUrlWithTheTokenAndItsBackButtonCloses() throws Exception {
    String token = signIn(REPORTER, REPORTER_PASSWORD);
    String lang = Locale.getDefault().getLanguage();
    // screen, id prefix, expected URL, extra that carries it
    Object[][] screens = {
        {LoginContactActivity.class, "login_contact", url(R.string.url_login_contact), null},
        {LoginPasswordResetActivity.class, "login_password_reset",
            url(R.string.url_login_password_reset), null},
        {LoginNewRegistActivity.class, "login_new_regist", url(R.string.url_login_new_regist), null},
        {PrivacyPolicyActivity.class, "privacy_policy", url(R.string.url_privacy_policy), null},
        {LoginProfileTerms.class, "login_profile_terms", url(R.string.url_login_profile_terms), null},
        {LoginRecruitActivity.class, "login_recruit", url(R.string.url_login_recruit), null},
        {BannerActivity.class, "banner", EXTRA_URL, "URL_LINK"},
        {BibleActivity.class, "bible",
            String.format(url(R.string.url_home_report_toranomaki), lang), null},
        {BijinModelActionActivity.class, "bijin_model_action", url(R.string.url_bijin_model_action),
            null},
        {BijinProfileActivity.class, "profile_create", url(R.string.bijin_profile_url), null},
        {ChanceActivity.class, "chance", url(R.string.url_chance), null},
        {CloudCastingActivity.class, "profile_create", url(R.string.cloud_casting_url), null},
        {DismissActivity.class, "dismiss", url(R.string.url_dismiss), null},
        {NoticeDetailActivity.class, "web_view", EXTRA_URL, "URL_LINK"},
        {NoveltyActivity.class, "novelty", url(R.string.url_novelty), null},
        {PassActivity.class, "profile_create", url(R.string.pass_url), null},
        {ProfileCreateActivity.class, "profile_create", url(R.string.url_profile_create), null},
        {ProfileUserActivity.class, "profile_user", EXTRA_URL, "url_profile_user"},
        {ReporterTermsActivity.class, "terms",
            String.format(url(R.string.url_reporter_terms), lang), null},
        {ReporterUserActivity.class, "reporter_user", EXTRA_URL, "url_report_user"},
        {SettingMailChangeActivity.class, "setting_mail_change", url(R.string.url_setting_mail_change),
            null},
        {SupportActivity.class, "support", url(R.string.url_support), null},
        {YoutubeMovieActivity.class, "youtube_movie", url(R.string.url_youtube_movie), null},
    };
    // Rows that share a prefix, such as the four using profile_create, are looked up by the same
    // id names.
    for (Object[] s : screens) {
      @SuppressWarnings("unchecked")
      Class<? extends BaseWebViewActivity> screen = (Class<? extends BaseWebViewActivity>) s[0];
      String prefix = (String) s[1];
      Intent intent = new Intent(app(), screen);
      // resolveActivity is non-null only if the manifest declares the screen, so an undeclared one
      // fails with its class name.
      assertNotNull(screen.getName(), app().getPackageManager().resolveActivity(intent, 0));
      // Only rows with an extra key get EXTRA_URL. The others must load their URL from resources,
      // with Bible and the terms formatted with the device language.
      if (s[3] != null) {
        intent.putExtra((String) s[3], EXTRA_URL);
      }
      BaseWebViewActivity a = open(screen, intent);
      ShadowWebView web = shadowOf(a.webView);
      assertEquals(screen.getName(), s[2], web.getLastLoadedUrl());
      assertEquals(screen.getName(), "Bearer " + token,
          web.getLastAdditionalHttpHeaders().get("Authorization"));

      View close = view(a, prefix + "_cancel_button");
      // A screen without a cancel button has a navigation bar instead. After two history entries
      // its web back button must be enabled and its title text must match the page title, and its
      // back button is what closes it.
      if (close == null) {
        pageLoaded(a.webView, s[2] + "#1", s[2] + "#2");
        assertTrue(screen.getName(), view(a, prefix + "_web_back_button").isEnabled());
        assertEquals(a.webView.getTitle(),
            ((TextView) view(a, prefix + "_title_text")).getText().toString());
        close = view(a, prefix + "_back_button");
      }
      close.performClick();
      assertTrue(screen.getName(), a.isFinishing());
      // Every screen except Bible and the reporter terms must close with the in_left/out_right
      // transition.
      if (!screen.equals(BibleActivity.class) && !screen.equals(ReporterTermsActivity.class)) {
        ShadowActivity shadow = shadowOf(a);
        assertEquals(R.anim.in_left, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.out_right, shadow.getPendingTransitionExitAnimationResourceId());
      }
    }
  }

  @Test
  public void blankTokenLoadsWithoutAuthorization() {
    storeToken("");
    // A null intent, since the privacy screen needs no extra.
    PrivacyPolicyActivity a = open(PrivacyPolicyActivity.class, null);
    assertEquals(url(R.string.url_privacy_policy), shadowOf(a.webView).getLastLoadedUrl());
    // With the blank token the page still loads, but the header is left out entirely.
    assertFalse(shadowOf(a.webView).getLastAdditionalHttpHeaders().containsKey("Authorization"));
  }

  private static void assertButton(View button, boolean enabled, int drawable) {
    assertEquals(enabled, button.isEnabled());
    // Checks both the enabled state and the background image, since the screen swaps the drawable
    // as well as enabling the button.
    assertEquals(drawable, shadowOf(button.getBackground()).getCreatedFromResId());
  }

  @Test
  public void webButtonsFollowTheHistoryAndActOnTheWebView() {
    LoginContactActivity a = open(LoginContactActivity.class, null);
    WebView webView = a.webView;
    ShadowWebView web = shadowOf(webView);
    View back = a.findViewById(R.id.login_contact_web_back_button);
    View next = a.findViewById(R.id.login_contact_next_button);
    // A load with no history has nothing to go back or forward to, so both buttons are off.
    pageLoaded(webView);
    assertButton(back, false, R.drawable.back_off);
    assertButton(next, false, R.drawable.next_off);

    pageLoaded(webView, StubServer.BASE + "/web/a", StubServer.BASE + "/web/b");
    assertButton(back, true, R.drawable.back);
    assertButton(next, false, R.drawable.next_off);

    back.performClick();
    assertEquals(1, web.getGoBackInvocations());
    // After one goBack from two entries there is a page ahead but none behind, so back turns off
    // and next turns on.
    pageLoaded(webView);
    assertButton(back, false, R.drawable.back_off);
    assertButton(next, true, R.drawable.next);

    next.performClick();
    assertEquals(1, web.getGoForwardInvocations());
    a.findViewById(R.id.login_contact_reload_button).performClick();
    assertEquals(1, web.getReloadInvocations());

    // The device's back key goes back in the page while it can, then leaves.
    a.onBackPressed();
    // Next moved forward again, so this back key makes the second goBack and keeps the screen; the
    // following press finds nothing behind and finishes it.
    assertEquals(2, web.getGoBackInvocations());
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void safariDialogOpensCopiesOrMailsTheUrl() {
    CloudCastingActivity a = open(CloudCastingActivity.class, null);
    String url = url(R.string.cloud_casting_url);
    View safari = a.findViewById(R.id.profile_create_safari_button);
    String[] items = {a.getString(R.string.web_dialog_safari), a.getString(R.string.web_dialog_copy),
        a.getString(R.string.web_dialog_mail), a.getString(R.string.cancel)};

    safari.performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog's four items, in order: open in browser, copy, mail and cancel.
    assertEquals(Arrays.toString(items), Arrays.toString(shadowOf(dialog).getItems()));
    shadowOf(dialog).clickOnItem(0);
    // The first item starts an ACTION_VIEW intent on the screen's URL, read here straight from the
    // shadow activity.
    Intent browser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(url, browser.getDataString());

    safari.performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    // Copy puts the URL on the clipboard and starts no activity.
    assertEquals(url, clip.getText().toString());
    assertNull(startedBy(a));

    safari.performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    Intent mail = startedBy(a);
    // Mail uses SENDTO with a bare mailto: address and the URL as the body text.
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:", mail.getDataString());
    assertEquals(url, mail.getStringExtra(Intent.EXTRA_TEXT));

    safari.performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    // Cancel only dismisses the dialog.
    assertNull(startedBy(a));
  }
}
