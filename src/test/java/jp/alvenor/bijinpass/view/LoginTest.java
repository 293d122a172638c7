/*
 * Drives LoginActivity against StubServer. It covers a successful sign-in and what it stores, auth
 * and network failures, the clear buttons, the link buttons and the app-version check made when
 * the screen opens. login fills both fields and presses the button, and expectOkDialog waits for
 * an alert with a given title and checks its message. The failure tests stop the stub server, and
 * one binds a plain HTTP server to the stub's port. Those tests restart the stub in finally so
 * later tests find it. openUntilVersionAnswered holds the app's request queue so the version reply
 * arrives after a login press.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiUtils;

public class LoginTest extends AppTestCase {

  private static LoginActivity open() {
    return Robolectric.buildActivity(LoginActivity.class).setup().get();
  }

  private static EditText field(LoginActivity a, int id) {
    return (EditText) a.findViewById(id);
  }

  private static void login(LoginActivity a, String id, String password) {
    field(a, R.id.login_id_edit).setText(id);
    field(a, R.id.login_password_edit).setText(password);
    a.findViewById(R.id.login_button).performClick();
  }

  /** Waits for the OK dialog with the given title and checks its message. */
  private static void expectOkDialog(int title, int message) throws Exception {
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && app().getString(title).equals(
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    TextView text = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertEquals(app().getString(message), text.getText().toString());
  }

  @Test
  public void signInStoresTokenKeepsTheIdNotThePasswordAndOpensTop() throws Exception {
    // Seeds a saved password so the later contains check can show that a successful sign-in
    // removes it.
    app().getSharedPreferences("login_save", Context.MODE_PRIVATE).edit()
        .putString("login_pass_word", "stored-before").commit();
    LoginActivity a = open();
    login(a, REPORTER, REPORTER_PASSWORD);
    // Read right after the press, so the progress dialog is already showing before any reply.
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());

    // Peeks rather than takes, so startedBy can still return the intent afterwards.
    waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    assertEquals(TopActivity.class.getName(), startedBy(a).getComponent().getClassName());
    assertTrue(a.isFinishing());
    assertFalse(progress.isShowing());
    // The stored token has to be one that the server issued.
    assertTrue(StubServer.snapshot().getAsJsonObject("tokens").has(storedToken()));
    SharedPreferences saved = app().getSharedPreferences("login_save", Context.MODE_PRIVATE);
    assertEquals(REPORTER, saved.getString("login_id", null));
    assertFalse(saved.contains("login_pass_word"));

    // A fresh screen refills the saved id and leaves the password empty.
    LoginActivity next = open();
    assertEquals(REPORTER, field(next, R.id.login_id_edit).getText().toString());
    assertEquals("", field(next, R.id.login_password_edit).getText().toString());
  }

  @Test
  public void wrongPasswordShowsAuthErrorAndStays() throws Exception {
    LoginActivity a = open();
    login(a, REPORTER, "wrong");
    expectOkDialog(R.string.error_auth, R.string.error_msg_auth);
    assertNull(startedBy(a));
    assertFalse(a.isFinishing());
    // Nothing is stored on failure: the token is null, and no login id is saved.
    assertNull(storedToken());
    assertFalse(app().getSharedPreferences("login_save", Context.MODE_PRIVATE).contains("login_id"));
  }

  @Test
  public void unreachableServerShowsNetworkError() throws Exception {
    LoginActivity a = open();
    // Restarting in finally keeps the stub up for later tests even when an assertion fails.
    StubServer.stop();
    try {
      login(a, REPORTER, REPORTER_PASSWORD);
      expectOkDialog(R.string.error_network, R.string.error_msg_network);
      assertNull(startedBy(a));
      // The first dialog shown is the progress dialog opened by the press, and it has to be closed
      // once the error shows.
      assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    } finally {
      StubServer.start();
    }
  }

  @Test
  public void unreadableReplyShowsAuthErrorAndClosesTheProgress() throws Exception {
    LoginActivity a = open();
    StubServer.stop();
    // Binds another server to the stub's port, so every request gets a 200 HTML page instead of
    // the JSON the app reads.
    HttpServer other = HttpServer.create(new InetSocketAddress("localhost", StubServer.PORT), 0);
    other.createContext("/", x -> {
      byte[] page = "<html>maintenance</html>".getBytes("UTF-8");
      x.sendResponseHeaders(200, page.length);
      x.getResponseBody().write(page);
      x.close();
    });
    other.start();
    try {
      login(a, REPORTER, REPORTER_PASSWORD);
      // A reply that cannot be read is reported with the auth message, not the network one.
      expectOkDialog(R.string.error_auth, R.string.error_msg_auth);
      assertNull(startedBy(a));
      assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    } finally {
      other.stop(0);
      StubServer.start();
    }
  }

  @Test
  public void clearButtonsEmptyTheirFields() {
    LoginActivity a = open();
    field(a, R.id.login_id_edit).setText(REPORTER);
    field(a, R.id.login_password_edit).setText(REPORTER_PASSWORD);
    // Each clear button empties only its own field.
    a.findViewById(R.id.login_id_delete_btn).performClick();
    assertEquals("", field(a, R.id.login_id_edit).getText().toString());
    assertEquals(REPORTER_PASSWORD, field(a, R.id.login_password_edit).getText().toString());
    a.findViewById(R.id.login_password_delete_btn).performClick();
    assertEquals("", field(a, R.id.login_password_edit).getText().toString());
  }

  @Test
  public void linksOpenTheirScreens() {
    LoginActivity a = open();
    Object[][] links = {
        {R.id.login_forget_text, LoginContactActivity.class},
        {R.id.login_password_reset_text, LoginPasswordResetActivity.class},
        {R.id.login_new_regist_button, LoginNewRegistActivity.class},
        {R.id.login_privacy_text, PrivacyPolicyActivity.class},
        {R.id.login_profile_terms, LoginProfileTerms.class},
        {R.id.footer_banner_image, LoginRecruitActivity.class},
    };
    for (Object[] link : links) {
      // startedBy takes the intent it returns. The second call finding null shows that each click
      // started exactly one activity.
      a.findViewById((Integer) link[0]).performClick();
      assertEquals(((Class<?>) link[1]).getName(), startedBy(a).getComponent().getClassName());
      assertNull(startedBy(a));
    }
  }

  @Test
  public void newerVersionOffersTheStorePage() throws Exception {
    // The server reports a version and release date for which the update offer is expected.
    StubServer.setAppVersion("2", "2015-04-01");
    LoginActivity a = open();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app().getString(R.string.appversion_msg), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idles the main looper so the button's action runs and the store intent is recorded.
    shadowOf(Looper.getMainLooper()).idle();
    Intent store = startedBy(a);
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The store intent names the app's own package.
    assertEquals("market://details?id=jp.alvenor.bijinpass", store.getDataString());
  }

  @Test
  public void versionCheckStaysQuietForSameVersionFutureDateOrAfterLoginPressed() throws Exception {
    // Three openings follow. The first uses the default server version. The second uses a newer
    // version with a far-off date. The third uses the newer version with an earlier date, but with
    // login pressed before the reply arrives. None of them may show the offer.
    openUntilVersionAnswered(false);
    StubServer.setAppVersion("2", "2999-01-01");
    openUntilVersionAnswered(false);
    StubServer.setAppVersion("2", "2015-04-01");
    openUntilVersionAnswered(true);
    String offer = app().getString(R.string.appversion_msg);
    // Scans every dialog shown across the three openings, not just the latest one.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      CharSequence message = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
      assertFalse(offer.equals(String.valueOf(message)));
    }
  }

  /**
   * Opens the login screen (pressing login_button first if asked) with the app's queue held, so
   * the version reply comes after the press, and waits until that reply has been handled.
   */
  private static void openUntilVersionAnswered(boolean pressLogin) throws Exception {
    // The queue is stopped before the screen opens, so the version request it sends on open waits
    // until start is called.
    RequestQueue queue = ApiUtils.newRequestQueueBySSL(app());
    String url = app().getString(R.string.get_appversion);
    AtomicBoolean answered = new AtomicBoolean();
    // Marks the reply as handled only for the version URL, ignoring a login request that finishes
    // on the same queue.
    RequestQueue.RequestFinishedListener<Object> listener = r -> {
      if (url.equals(r.getUrl())) {
        answered.set(true);
      }
    };
    queue.addRequestFinishedListener(listener);
    queue.stop();
    try {
      LoginActivity a = open();
      if (pressLogin) {
        a.findViewById(R.id.login_button).performClick();
      }
    } finally {
      // Restarted in finally so a failure in open does not leave the queue stopped for later
      // tests.
      queue.start();
    }
    waitFor(answered::get);
    // Removed so later openings' requests cannot set this run's flag.
    queue.removeRequestFinishedListener(listener);
  }
}
