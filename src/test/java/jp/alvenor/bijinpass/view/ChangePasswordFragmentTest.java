/*
 * Exercises the password-change screen reached from settings. openChangePassword opens it for the
 * entry user, and save fills the new and confirm fields and accepts the confirmation dialog. The
 * tests then read the dialog that follows. One test checks a valid change by logging in with the
 * old and new passwords. The other runs invalid pairs through the same open screen and ends by
 * showing that the old password still works.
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

/** Issue 8, job 4: changing the password from the settings. */
public class ChangePasswordFragmentTest extends AppTestCase {

  private static String text(int id) {
    return app().getString(id);
  }

  private static TopActivity openChangePassword() throws Exception {
    TopActivity top = openSettings(ENTRY_USER, ENTRY_PASSWORD);
    click(top, R.id.setting_change_password_layout);
    // Waits because the fragment may not be in place yet when click returns.
    waitFor(() -> top.getSupportFragmentManager().findFragmentById(R.id.main_content_layout)
        instanceof ChangePasswordFragment);
    return top;
  }

  /** Enters both fields, saves and confirms. */
  private static void save(TopActivity top, String password, String confirm) {
    ((EditText) top.findViewById(R.id.change_password_new_password_text)).setText(password);
    ((EditText) top.findViewById(R.id.change_password_new_password_confirm_text)).setText(confirm);
    click(top, R.id.save_button);
    assertEquals(text(R.string.profile_edit_dialog_message), dialogText());
    press(AlertDialog.BUTTON_POSITIVE);
  }

  @Test
  public void newPasswordIsSavedAndTheNextLoginNeedsIt() throws Exception {
    TopActivity top = openChangePassword();
    save(top, "Taro5678", "Taro5678");
    waitFor(() -> dialogText().equals(text(R.string.profile_edit_dialog_finish)));
    press(AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> top.getSupportFragmentManager().findFragmentById(R.id.main_content_layout)
        instanceof SettingsFragment);
    assertFalse(logsIn(ENTRY_USER, ENTRY_PASSWORD));
    assertTrue(logsIn(ENTRY_USER, "Taro5678"));
  }

  @Test
  public void checksRunInOrderAndTheFirstFailureIsShown() throws Exception {
    TopActivity top = openChangePassword();
    // Each row is new password, confirmation, expected message, and the rows fix the order of the
    // checks. An empty new password is reported even when the confirmation is filled. ab1 with an
    // empty confirmation gets the alphanumeric message, so the new password's own format is
    // checked before the confirmation. Only a valid new password reaches the empty and mismatched
    // confirmation messages.
    String[][] cases = {
        {"", "abcd", app().getString(R.string.validation_null, text(R.string.validation_new_password))},
        {"ab1", "", text(R.string.validation_new_password_half_width_alphanumeric)},
        {"ab-cd", "ab-cd", text(R.string.validation_new_password_half_width_alphanumeric)},
        {"abcd", "", app().getString(R.string.validation_null,
            text(R.string.validation_new_password_confirm))},
        {"abcd", "abce", text(R.string.validation_new_password_confirm_much)}};
    for (String[] c : cases) {
      save(top, c[0], c[1]);
      // The input pair is the assertion message, so a failure names the row that broke.
      assertEquals(c[0] + "/" + c[1], c[2], dialogText());
      press(AlertDialog.BUTTON_POSITIVE);
    }
    // None of the refused attempts changed the stored password.
    assertTrue(logsIn(ENTRY_USER, ENTRY_PASSWORD));
  }
}
