/*
 * Tests leaving the service from the settings screen. Each test opens settings through
 * SettingsFragmentTest's helpers, and leave() then taps the settings row, builds the leave screen
 * from the intent TopActivity started, taps the leave button and confirms the question dialog. On
 * success the stored token is cleared, login opens and the account can no longer sign in. On
 * failure the screen only closes, TopActivity stays on the settings fragment and the account still
 * works.
 */
package jp.alvenor.bijinpass.view;

import static jp.alvenor.bijinpass.view.SettingsFragmentTest.click;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.dialogText;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.logsIn;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.openSettings;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

/** Issue 8, job 5: leaving the service from the settings. */
public class SettingDeactiveAccountActivityTest extends AppTestCase {

  private static String text(int id) {
    return app().getString(id);
  }

  /** Opens the leave screen from the settings row and asks to leave, confirming. */
  private static SettingDeactiveAccountActivity leave(TopActivity top) {
    click(top, R.id.setting_deactive_account_layout);
    Intent next = startedBy(top);
    // Fails early if the row opened any screen other than the leave screen.
    assertEquals(SettingDeactiveAccountActivity.class.getName(), next.getComponent().getClassName());
    SettingDeactiveAccountActivity screen =
        Robolectric.buildActivity(SettingDeactiveAccountActivity.class, next).setup().get();
    click(screen, R.id.btn_deactive_account);
    // The confirmation must be the latest dialog before its positive button is pressed; press also
    // idles the main looper so the request starts.
    assertEquals(text(R.string.setting_dialog_message_deactive_acccount), dialogText());
    press(AlertDialog.BUTTON_POSITIVE);
    return screen;
  }

  @Test
  public void leavingLogsOutAndTheUserCanNoLongerSignIn() throws Exception {
    TopActivity top = openSettings(ENTRY_USER, ENTRY_PASSWORD);
    SettingDeactiveAccountActivity screen = leave(top);
    // The result arrives later, so the test waits for the success message to become the latest
    // dialog text.
    waitFor(() -> dialogText().equals(text(R.string.setting_dialog_message_deactive_acccount_success)));
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("", storedToken());
    assertEquals(LoginActivity.class.getName(), startedBy(screen).getComponent().getClassName());
    assertTrue(screen.isFinishing());
    assertFalse(logsIn(ENTRY_USER, ENTRY_PASSWORD));
  }

  @Test
  public void aFailureShowsItsMessageAndOkGoesBackToTheSettings() throws Exception {
    TopActivity top = openSettings(ENTRY_USER, ENTRY_PASSWORD);
    // Replacing the stored token before leaving makes the server reject the request, which gives
    // the HTTP failure message.
    storeToken("expired-token");
    SettingDeactiveAccountActivity screen = leave(top);
    waitFor(() -> dialogText().equals(
        text(R.string.setting_dialog_message_deactive_acccount_fail_http)));
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(screen.isFinishing());
    // No new activity is started: OK on the failure dialog only finishes the leave screen.
    assertNull(startedBy(screen));
    assertTrue(top.getSupportFragmentManager().findFragmentById(R.id.main_content_layout)
        instanceof SettingsFragment);
    assertTrue(logsIn(ENTRY_USER, ENTRY_PASSWORD));
  }
}
