/*
 * Tests CareerFragment hosted inside TopActivity against the stub server. The first test seeds
 * career answers through the profile update API, checks that they show in the radio groups and
 * text fields, edits several, saves through the confirm dialog, then checks both the stub's stored
 * profile and TopActivity's profile. The second test loads with a token the server rejects and
 * checks that the form and spinner stay hidden and the stored token is cleared. host() waits for
 * TopActivity's menu before swapping the fragment in, then waits for the loading spinner to go
 * away.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

public class CareerFragmentTest extends AppTestCase {

  private TopActivity top;

  /** Opens TopActivity signed in, then hosts CareerFragment in its main_content_layout. */
  private void host(String token) throws Exception {
    top = Robolectric.buildActivity(TopActivity.class).setup().get();
    waitFor(() -> top.findViewById(R.id.menu_profile_icon) != null);
    // The token is swapped in only after TopActivity's menu exists, so it is the fragment's load
    // that uses it.
    if (token != null) {
      storeToken(token);
    }
    top.getSupportFragmentManager().beginTransaction()
        .replace(R.id.main_content_layout, new CareerFragment()).commit();
    // The progress view existing but not visible means loading has ended, whether it succeeded or
    // failed.
    waitFor(() -> top.findViewById(R.id.career_edit_loading_progress) != null
        && top.findViewById(R.id.career_edit_loading_progress).getVisibility() != View.VISIBLE);
  }

  /**
   * Posts raw JSON straight to the stub, nested under param like the app's update body, to seed
   * values that the fragment then loads.
   */
  private static void update(String token, String param) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/api/profile/update")
        .openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Authorization", "Bearer " + token);
    try (OutputStream out = c.getOutputStream()) {
      out.write(("{\"param\":{" + param + "}}").getBytes("UTF-8"));
    }
    // Seeding must succeed, or the later assertions would test nothing.
    assertEquals(200, c.getResponseCode());
  }

  /**
   * Options are found by their position among the group's children.
   */
  private RadioButton option(int groupId, int index) {
    return (RadioButton) ((RadioGroup) top.findViewById(groupId)).getChildAt(index);
  }

  private boolean checked(int id) {
    return ((RadioButton) top.findViewById(id)).isChecked();
  }

  private String text(int id) {
    return ((TextView) top.findViewById(id)).getText().toString();
  }

  private static void yes() {
    // Clicks the positive button, then idles the main looper so the work the click posted runs.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  private static JsonObject reporterProfile() {
    // users[0] is taken as the reporter's entry in the stub's seed.
    return StubServer.snapshot().getAsJsonArray("users").get(0).getAsJsonObject()
        .getAsJsonObject("profile");
  }

  @Test
  public void loadsTheCareerFieldsAndSavesThemAfterConfirming() throws Exception {
    String token = signIn(REPORTER, REPORTER_PASSWORD);
    // The seeded codes map to option positions: job_change "2" to index 2, and employee_number
    // "over_1000" to index 3.
    update(token, "\"study_abroad\":\"y\",\"study_abroad_detail\":\"London 1 year\","
        + "\"job_change\":\"2\",\"employee_number\":\"over_1000\"");
    host(null);
    assertEquals(View.VISIBLE, top.findViewById(R.id.edit_scroll_view).getVisibility());
    String[] labels = top.getResources().getStringArray(R.array.find_work_job_change_radio_group);
    RadioGroup jobChange = (RadioGroup) top.findViewById(R.id.career_edit_find_work_job_change_radio_group);
    assertEquals(labels.length, jobChange.getChildCount());
    // The group's buttons follow the string array in order, so the label at index 3 matches
    // labels[3].
    assertEquals(labels[3], option(R.id.career_edit_find_work_job_change_radio_group, 3).getText());
    assertTrue(option(R.id.career_edit_find_work_job_change_radio_group, 2).isChecked());
    assertTrue(option(R.id.career_edit_hope_employee_number_radio_group, 3).isChecked());
    assertTrue(checked(R.id.study_abroad_experience_radio_y));
    assertTrue(!checked(R.id.study_abroad_experience_radio_n));
    assertEquals("London 1 year", text(R.id.career_edit_study_abroad_destination_period_text));
    // Club and mother tongue are not seeded above; they come from the stub's seed profile.
    assertEquals("写真部", text(R.id.career_edit_club_activities_experience_text));
    assertEquals("日本語", text(R.id.career_edit_mother_tongue_text));

    option(R.id.career_edit_find_work_job_change_radio_group, 1).performClick();
    option(R.id.career_edit_hope_employee_number_radio_group, 0).performClick();
    ((RadioButton) top.findViewById(R.id.study_abroad_experience_radio_n)).performClick();
    ((EditText) top.findViewById(R.id.career_edit_hope_income_text)).setText("400万円");
    // nextClick moves past the 500 ms click guard, so the save click is not ignored.
    nextClick();
    top.findViewById(R.id.save_button).performClick();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(top.getString(R.string.profile_edit_dialog_message),
        ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
    // Confirming triggers the update request; the result arrives as a second dialog.
    yes();
    // The test waits for a dialog other than the confirm one, which is the finish message.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // The finish dialog's text is the first child of its custom view, not the standard message.
    ViewGroup custom = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
    assertEquals(top.getString(R.string.profile_edit_dialog_finish),
        ((TextView) custom.getChildAt(0)).getText().toString());
    // Clicking index 1 saves "1", clicking index 0 of the employee-number group saves "any", and
    // choosing n saves "n".
    JsonObject saved = reporterProfile();
    assertEquals("1", saved.get("job_change").getAsString());
    assertEquals("any", saved.get("employee_number").getAsString());
    assertEquals("n", saved.get("study_abroad").getAsString());
    assertEquals("400万円", saved.get("yearly_income").getAsString());
    // The club field was not edited, yet it is still stored as seeded.
    assertEquals("写真部", saved.get("club").getAsString());
    // The first name is untouched by the career save, and TopActivity's own profile now carries
    // the new income.
    assertEquals("花子", top.getProfile().firstname_ja);
    assertEquals("400万円", top.getProfile().yearly_income);
  }

  @Test
  public void aFailedLoadHidesTheSpinnerAndTheForm() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    // The "expired" token replaces the valid one before the fragment loads, so the stub rejects
    // the load.
    host("expired");
    // Both views end up INVISIBLE rather than GONE.
    assertEquals(View.INVISIBLE, top.findViewById(R.id.career_edit_loading_progress).getVisibility());
    assertEquals(View.INVISIBLE, top.findViewById(R.id.edit_scroll_view).getVisibility());
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    // After the rejected load, the stored token is an empty string, not removed.
    assertEquals("", storedToken());
  }
}
