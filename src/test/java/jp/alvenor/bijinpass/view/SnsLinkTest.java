/*
 * Tests linking and unlinking the three social accounts on the settings screen, against the
 * accounts StubServer keeps. Unlinking goes through unlink, which confirms the disconnect dialog.
 * Facebook links through its SDK session, while Twitter and Instagram open an OAuth dialog whose
 * WebView oauthWebView returns. The tests act as the user's browser, fetching the authorize page
 * or its redirect over HTTP and handing the callback URL to the dialog's WebViewClient. Each test
 * then waits for the button image and reads the stored ids and tokens back from the server.
 */
package jp.alvenor.bijinpass.view;

import static jp.alvenor.bijinpass.view.SettingsFragmentTest.background;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.click;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.dialog;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.dialogText;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.openSettings;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.press;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.serverUpdate;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.serverValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.Session;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

/** Issue 8, jobs 7 to 9: linking and unlinking Facebook, Twitter and Instagram in the settings. */
public class SnsLinkTest extends AppTestCase {

  /** Asks to unlink with the given button and confirms the disconnect dialog. */
  private static void unlink(TopActivity top, int button, int message) {
    click(top, button);
    assertEquals(app().getString(message), dialogText());
    press(AlertDialog.BUTTON_POSITIVE);
  }

  /** The WebView of the OAuth dialog SettingsFragment shows, once it is up. */
  private static WebView oauthWebView(TopActivity top) throws Exception {
    // The dialog fragment is found by the tag "dialog"; its view is created after the fragment is
    // added, so the test waits until both exist.
    waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("dialog") != null
        && top.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
    // support-v4 wraps a fragment's view in a frame of its own.
    return (WebView) ((ViewGroup) top.getSupportFragmentManager()
        .findFragmentByTag("dialog").getView()).getChildAt(0);
  }

  @Test
  public void facebookLinksThroughTheSessionAndUnlinks() throws Exception {
    TopActivity top = openSettings(REPORTER, REPORTER_PASSWORD);
    click(top, R.id.setting_facebook_button);
    // Linking completes later, so the on image is what the test waits for before reading the
    // server.
    waitFor(() -> background(top, R.id.setting_facebook_button) == R.drawable.sns_fb_on);
    Session session = Session.getActiveSession();
    String id = serverValue(REPORTER, "facebook_id");
    assertEquals(session.getAccessToken(), serverValue(REPORTER, "facebook_access_token"));
    assertTrue(id.length() > 0);
    // The stored profile link is built from the Facebook id.
    assertEquals("https://www.facebook.com/" + id, serverValue(REPORTER, "social_facebook"));

    unlink(top, R.id.setting_facebook_button, R.string.setting_dialog_disconnect_facebook_message);
    // Unlinking closes the SDK session right away, before the server update has finished.
    assertTrue(session.isClosed());
    waitFor(() -> background(top, R.id.setting_facebook_button) == R.drawable.sns_fb_of);
    assertEquals("", serverValue(REPORTER, "facebook_id"));
    assertEquals("", serverValue(REPORTER, "facebook_access_token"));
  }

  @Test
  public void twitterUnlinksAndLinksThroughTheAuthorizePage() throws Exception {
    TopActivity top = openSettings(REPORTER, REPORTER_PASSWORD);
    unlink(top, R.id.setting_twitter_button, R.string.setting_dialog_disconnect_twitter_message);
    waitFor(() -> background(top, R.id.setting_twitter_button) == R.drawable.sns_tw_of);
    // Each key is spelled as the server stores it, and each must be cleared to an empty string.
    for (String key : new String[] {"twitter_id", "twitter_accesss_token", "twitter_accesss_secret"}) {
      assertEquals(key, "", serverValue(REPORTER, key));
    }

    // The location is cleared here so that the later wait on getLocation() can show it was set
    // again after the link.
    top.setLocation(null);
    click(top, R.id.setting_twitter_button);
    WebView web = oauthWebView(top);
    String authorize = shadowOf(web).getLastLoadedUrl();
    // The expected prefix comes from the twitter4j system property, so the test follows whichever
    // authorize host is configured.
    assertTrue(authorize, authorize.startsWith(
        System.getProperty("twitter4j.oauth.authorizationURL") + "?oauth_token="));
    String callback = twitterCallback(web);
    assertTrue(callback, callback.startsWith("bijinpass://Top/Value/?oauth_token="));
    WebViewClient client = shadowOf(web).getWebViewClient();
    // The client lets the authorize page load in the WebView and takes over only on the app's
    // callback URL.
    assertFalse(client.shouldOverrideUrlLoading(web, authorize));
    assertTrue(client.shouldOverrideUrlLoading(web, callback));

    waitFor(() -> background(top, R.id.setting_twitter_button) == R.drawable.sns_tw_on
        && top.getLocation() != null);
    // A finished link must also remove the OAuth dialog.
    assertNull(top.getSupportFragmentManager().findFragmentByTag("dialog"));
    assertEquals("1001", serverValue(REPORTER, "twitter_id"));
    assertTrue(serverValue(REPORTER, "twitter_accesss_token").startsWith("1001-"));
    // The secret must be 40 characters long, and the token must begin with the user id.
    assertEquals(40, serverValue(REPORTER, "twitter_accesss_secret").length());
    assertEquals("https://twitter.com/hanako_pass", serverValue(REPORTER, "social_twitter"));
    assertEquals("1001", top.getProfile().twitter_id);
  }

  /** The user's browser: the callback the dialog's authorize page links back to. */
  static String twitterCallback(WebView web) throws Exception {
    // The \A delimiter makes next() return the whole page as a single string.
    String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8")
        .useDelimiter("\\A").next();
    Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
    assertTrue(page, link.find());
    // Takes the first href on the page and turns &amp; back into &, so the query keeps its
    // separate parameters.
    return link.group(1).replace("&amp;", "&");
  }

  /** No dialog but the alerts is left showing, such as the upload progress. */
  static boolean onlyAlertsShowing() {
    // Robolectric records every dialog shown; any non-alert dialog still showing, such as a
    // progress dialog, makes this return false.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (!(d instanceof AlertDialog) && d.isShowing()) {
        return false;
      }
    }
    return true;
  }

  @Test
  public void twitterLinkWhoseProfileUpdateFailsClosesTheProgress() throws Exception {
    // Blanking twitter_id first gives a known value to compare with after the failed update.
    serverUpdate(signIn(REPORTER, REPORTER_PASSWORD), "{\"twitter_id\":\"\"}");
    TopActivity top = openSettings(REPORTER, REPORTER_PASSWORD);
    click(top, R.id.setting_twitter_button);
    WebView web = oauthWebView(top);
    String callback = twitterCallback(web);
    // The app's session ends while the user is on Twitter's page.
    storeToken("expired");
    // The callback is still handled, but the profile update made with the replaced token fails.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
    // The location request fails on the same token and may show the message first.
    waitFor(() -> dialog() != null
        && dialogText().equals(app().getString(R.string.error_msg_token)) && onlyAlertsShowing());
    // The failed update leaves the blank id in place.
    assertEquals("", serverValue(REPORTER, "twitter_id"));
  }

  /** The user's browser on the dialog's authorize page: where the stand-in's answer sends it. */
  static String authorizeRedirect(WebView web) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl())
        .openConnection();
    // Redirects are not followed, so the Location header can be read from the 302 response itself.
    c.setInstanceFollowRedirects(false);
    assertEquals(302, c.getResponseCode());
    return c.getHeaderField("Location");
  }

  @Test
  public void instagramUnlinksAndLinksThroughTheAuthorizeRedirect() throws Exception {
    // Seeding an Instagram id and token makes the button start in the linked state.
    serverUpdate(signIn(REPORTER, REPORTER_PASSWORD),
        "{\"instagram_id\":\"4242\",\"instagram_access_token\":\"ig-old\"}");
    TopActivity top = openSettings(REPORTER, REPORTER_PASSWORD);
    assertEquals(R.drawable.sns_ig_on, background(top, R.id.setting_instagram_button));
    unlink(top, R.id.setting_instagram_button,
        R.string.setting_dialog_disconnect_instagram_message);
    waitFor(() -> background(top, R.id.setting_instagram_button) == R.drawable.sns_ig_of);
    assertEquals("", serverValue(REPORTER, "instagram_id"));
    assertEquals("", serverValue(REPORTER, "instagram_access_token"));

    click(top, R.id.setting_instagram_button);
    WebView web = oauthWebView(top);
    String redirectUri = app().getString(R.string.instagram_redirect_uri);
    // The authorize URL must match exactly, including response_type=token for the OAuth implicit
    // flow.
    assertEquals(app().getString(R.string.instagram_api_url) + "/oauth/authorize/?client_id="
        + app().getString(R.string.instagram_client_id) + "&redirect_uri=" + redirectUri
        + "&response_type=token", shadowOf(web).getLastLoadedUrl());
    String redirect = authorizeRedirect(web);
    assertTrue(redirect, redirect.startsWith(redirectUri + "#access_token="));
    WebViewClient client = shadowOf(web).getWebViewClient();
    // An error redirect to the same URI is left to load, and only a redirect carrying a token is
    // handled.
    assertFalse(client.shouldOverrideUrlLoading(web, redirectUri + "?error=access_denied"));
    assertTrue(client.shouldOverrideUrlLoading(web, redirect));

    waitFor(() -> background(top, R.id.setting_instagram_button) == R.drawable.sns_ig_on);
    assertNull(top.getSupportFragmentManager().findFragmentByTag("dialog"));
    assertEquals("3003", serverValue(REPORTER, "instagram_id"));
    // The stored token is the text after access_token=; for example, a redirect ending
    // #access_token=abc stores abc.
    assertEquals(redirect.split("access_token=")[1], serverValue(REPORTER, "instagram_access_token"));
  }
}
