/*
 * Holds the settings-screen tests and the helpers that the other settings tests import statically.
 * openSettings signs in and walks the side menu to the settings; click, dialogText and press act
 * on views and on the latest alert through Robolectric shadows. serverProfile, serverValue and
 * serverUpdate read or write the account directly on StubServer, so a test can set up or check
 * state without the UI. The tests cover the profile and auto-post checkboxes, log out with its
 * cancel path, and the profile terms row.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

/** Issue 8, jobs 1, 2 and 6: the settings screen, log out and the profile terms row. */
public class SettingsFragmentTest extends AppTestCase {

  /** Signs in, starts TopActivity and goes to the settings through the side menu, as a user does. */
  static TopActivity openSettings(String user, String password) throws Exception {
    // Signing in before TopActivity is built lets the activity start as a logged-in user.
    signIn(user, password);
    TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
    waitFor(() -> top.getLocation() != null);
    top.findViewById(R.id.slide_menu_button).performClick();
    // Checks that the menu button really opened the side menu before anything inside it is
    // clicked.
    assertTrue(top.findViewById(R.id.menu_setting_icon).isShown());
    top.findViewById(R.id.menu_setting_icon).performClick();
    // The settings layout appears later, so the wait guards against both a missing view and one
    // that is still hidden.
    waitFor(() -> top.findViewById(R.id.setting_main_layout) != null
        && top.findViewById(R.id.setting_main_layout).getVisibility() == View.VISIBLE);
    return top;
  }

  /** Clicks a view after TimerUtillity's guard has passed. */
  static void click(Activity activity, int id) {
    // Calling nextClick first lets back-to-back clicks in one test each get past that guard to
    // their listeners.
    nextClick();
    activity.findViewById(id).performClick();
  }

  /** The drawable resource a view's background was made from. */
  static int background(Activity activity, int id) {
    // Compares resource ids rather than drawables, so a test can check which state image a button
    // shows.
    return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
  }

  static AlertDialog dialog() {
    // Returns whichever alert was shown last, so callers read it only after triggering the dialog
    // they expect.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The text of the latest alert: its message, or the text view AlertDialogUtil puts in it. */
  static String dialogText() {
    ShadowAlertDialog shadow = shadowOf(dialog());
    // Alerts built with a custom view keep their text in that view; the others fall back to the
    // plain message.
    return shadow.getView() instanceof TextView
        ? ((TextView) shadow.getView()).getText().toString() : shadow.getMessage().toString();
  }

  static void press(int button) {
    dialog().getButton(button).performClick();
    // Idling the main looper runs whatever the button posted, so callers see its effects as soon
    // as press returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Whether the server lets the user sign in with this password. */
  static boolean logsIn(String user, String password) throws Exception {
    try {
      // Any IOException from signIn counts as a refused sign-in, so a network failure also returns
      // false.
      signIn(user, password);
      return true;
    } catch (java.io.IOException e) {
      return false;
    }
  }

  /** The user's profile as the server holds it now. */
  static JsonObject serverProfile(String mail) {
    // Scans the snapshot's users array for a matching mail, and returns null when no user matches.
    for (JsonElement e : StubServer.snapshot().getAsJsonArray("users")) {
      if (e.getAsJsonObject().get("mail").getAsString().equals(mail)) {
        return e.getAsJsonObject().getAsJsonObject("profile");
      }
    }
    return null;
  }

  static String serverValue(String mail, String key) {
    JsonElement value = serverProfile(mail).get(key);
    // An absent key and a JSON null both come back as null, so tests cannot tell the two apart.
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  /** Sets profile values on the server as another client would, through update_profile. */
  static void serverUpdate(String token, String paramJson) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(app().getString(R.string.update_profile))
        .openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Authorization", "Bearer " + token);
    try (OutputStream out = c.getOutputStream()) {
      // The given JSON is wrapped without escaping, so paramJson must already be valid JSON. For
      // example, {"twitter_id":""} is sent as {"param":{"twitter_id":""}}.
      out.write(("{\"param\":" + paramJson + "}").getBytes("UTF-8"));
    }
    // Reading the response code sends the request, and any status other than 200 fails the test
    // during setup.
    assertEquals(200, c.getResponseCode());
  }

  @Test
  public void settingsShowTheProfileAndAutoPostTapsFlipOnTheServer() throws Exception {
    TopActivity top = openSettings(REPORTER, REPORTER_PASSWORD);
    // The settings icon shows its on image while the settings are open.
    assertEquals(R.drawable.menu_setting_on, shadowOf(
        ((android.widget.ImageView) top.findViewById(R.id.menu_setting_icon)).getDrawable())
        .getCreatedFromResId());
    // The starting images reflect this account's profile: Twitter linked, Facebook and Instagram
    // not, and auto-post on only for Twitter.
    assertEquals(R.drawable.sns_fb_of, background(top, R.id.setting_facebook_button));
    assertEquals(R.drawable.sns_tw_on, background(top, R.id.setting_twitter_button));
    assertEquals(R.drawable.sns_ig_of, background(top, R.id.setting_instagram_button));
    assertEquals(R.drawable.check_off, background(top, R.id.setting_post_facebook));
    assertEquals(R.drawable.check_on, background(top, R.id.setting_post_twitter));

    click(top, R.id.setting_post_facebook);
    // The server round trip finishes later, so the wait is on the checkbox image; after it, both
    // the server and the activity's profile must hold enable.
    waitFor(() -> background(top, R.id.setting_post_facebook) == R.drawable.check_on);
    assertEquals("enable", serverValue(REPORTER, "post_facebook"));
    assertEquals("enable", top.getProfile().post_facebook);

    click(top, R.id.setting_post_twitter);
    waitFor(() -> background(top, R.id.setting_post_twitter) == R.drawable.check_off);
    assertEquals("disable", serverValue(REPORTER, "post_twitter"));
  }

  @Test
  public void autoPostShowsOnOnlyForEnableAndAMissingValueTurnsOn() throws Exception {
    // Writes a null and an upper-case ENABLE before opening the settings. Both show off, because
    // only the exact lower-case enable shows on.
    serverUpdate(signIn(REPORTER, REPORTER_PASSWORD),
        "{\"post_facebook\":null,\"post_twitter\":\"ENABLE\"}");
    TopActivity top = openSettings(REPORTER, REPORTER_PASSWORD);
    assertEquals(R.drawable.check_off, background(top, R.id.setting_post_facebook));
    assertEquals(R.drawable.check_off, background(top, R.id.setting_post_twitter));

    // A tap on the missing value turns it on and writes enable to the server.
    click(top, R.id.setting_post_facebook);
    waitFor(() -> background(top, R.id.setting_post_facebook) == R.drawable.check_on);
    assertEquals("enable", serverValue(REPORTER, "post_facebook"));
  }

  @Test
  public void logOutAsksThenClearsTheTokenAndOpensLogin() throws Exception {
    TopActivity top = openSettings(ENTRY_USER, ENTRY_PASSWORD);
    click(top, R.id.setting_logout_layout);
    assertEquals(app().getString(R.string.setting_dialog_logout), dialogText());
    // Cancel keeps the token, starts nothing and leaves the activity running.
    press(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(storedToken().length() > 0);
    assertTrue(startedBy(top) == null && !top.isFinishing());

    click(top, R.id.setting_logout_layout);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("", storedToken());
    assertEquals(LoginActivity.class.getName(), startedBy(top).getComponent().getClassName());
    assertTrue(top.isFinishing());

    // A new splash screen, given 2000 ms of looper time, also routes to login, which shows that
    // the cleared token persists.
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(LoginActivity.class.getName(), startedBy(splash).getComponent().getClassName());
  }

  @Test
  public void profileTermsRowOpensTheTermsPage() throws Exception {
    TopActivity top = openSettings(ENTRY_USER, ENTRY_PASSWORD);
    click(top, R.id.setting_profile_terms);
    Intent next = startedBy(top);
    assertEquals(LoginProfileTerms.class.getName(), next.getComponent().getClassName());
    LoginProfileTerms terms = Robolectric.buildActivity(LoginProfileTerms.class, next).setup().get();
    // The terms screen's webView field is read directly to get the URL it loaded.
    assertEquals(app().getString(R.string.url_login_profile_terms),
        shadowOf(terms.webView).getLastLoadedUrl());
  }

}
