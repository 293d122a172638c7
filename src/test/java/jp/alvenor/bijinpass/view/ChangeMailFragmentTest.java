/*
 * Drives the mail-change screen end to end. openChangeMail signs the entry user in, opens settings
 * and taps the mail item. save types an address and accepts the confirmation dialog. Each test
 * then waits for the dialog that follows and checks which credentials still log in. Clicking,
 * reading dialogs and probing logins go through the helpers shared with SettingsFragmentTest.
 */
package jp.alvenor.bijinpass.view;

import static jp.alvenor.bijinpass.view.SettingsFragmentTest.click;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.dialogText;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.logsIn;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.openSettings;
import static jp.alvenor.bijinpass.view.SettingsFragmentTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;

import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

/** Issue 8, job 3: changing the mail address from the settings. */
public class ChangeMailFragmentTest extends AppTestCase {

  private static String text(int id) {
    return app().getString(id);
  }

  /** Opens the mail change screen from the settings. */
  private static TopActivity openChangeMail() throws Exception {
    TopActivity top = openSettings(ENTRY_USER, ENTRY_PASSWORD);
    click(top, R.id.setting_change_mail_layout);
    // The fragment swap may not have happened when click returns, so the screen is only ready once
    // main_content_layout holds a ChangeMailFragment.
    waitFor(() -> top.getSupportFragmentManager().findFragmentById(R.id.main_content_layout)
        instanceof ChangeMailFragment);
    return top;
  }

  /** Enters the address, saves and confirms. */
  private static void save(TopActivity top, String address) {
    ((EditText) top.findViewById(R.id.change_mail_new_mail_text)).setText(address);
    click(top, R.id.save_mail_button);
    // Every save first asks for confirmation with the same message, and the outcome only follows
    // the positive press, so callers read the next dialog after this returns.
    assertEquals(text(R.string.profile_edit_dialog_message), dialogText());
    press(AlertDialog.BUTTON_POSITIVE);
  }

  @Test
  public void newAddressIsSavedAndIsTheNextLogin() throws Exception {
    TopActivity top = openChangeMail();
    save(top, "taro.new@example.com");
    waitFor(() -> dialogText().equals(text(R.string.profile_edit_dialog_finish_mail_success)));
    press(AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> top.getSupportFragmentManager().findFragmentById(R.id.main_content_layout)
        instanceof SettingsFragment);
    // Both checks together show that the login address was replaced rather than added.
    assertTrue(logsIn("taro.new@example.com", ENTRY_PASSWORD));
    assertFalse(logsIn(ENTRY_USER, ENTRY_PASSWORD));
  }

  @Test
  public void malformedEmptyAndTakenAddressesAreRefused() throws Exception {
    TopActivity top = openChangeMail();
    // These refusals are asserted right away with no waitFor, so a malformed and an empty address
    // get the same message without waiting on any reply.
    for (String bad : new String[] {"taro.new@example", ""}) {
      save(top, bad);
      assertEquals(text(R.string.validation_profile_error_mail), dialogText());
      press(AlertDialog.BUTTON_POSITIVE);
    }

    // REPORTER is an address already held by another account. It passes the format check, and the
    // stub server answers with the already-registered message. The return to settings and the
    // unchanged login show that nothing was saved.
    save(top, REPORTER);
    waitFor(() -> dialogText().equals(text(R.string.profile_edit_dialog_finish_mail_registed)));
    press(AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> top.getSupportFragmentManager().findFragmentById(R.id.main_content_layout)
        instanceof SettingsFragment);
    assertTrue(logsIn(ENTRY_USER, ENTRY_PASSWORD));
  }
}
