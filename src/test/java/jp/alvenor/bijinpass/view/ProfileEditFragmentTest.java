/*
 * Tests the profile edit screen inside TopActivity against StubServer data. It covers filling
 * fields from the stored profile, opening sections, dependent fields, postcode formatting and the
 * birthday picker. It also covers the order of save checks with scrolling, photo capture and
 * upload, and linking and unlinking social accounts. open signs in, optionally posts a profile
 * change straight to the server, builds TopActivity and calls reopen, which opens the side menu
 * and picks profile. The dialog helpers find the latest dialog, flatten its text and press its
 * buttons. serverProfile reads what the server stored, so saves are checked there and not only on
 * screen.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

public class ProfileEditFragmentTest extends AppTestCase {

  private TopActivity top;

  /** Signs in, applies a profile change on the server, then opens profile edit from the menu. */
  private void open(String user, String password, String change) throws Exception {
    String token = signIn(user, password);
    // null opens the profile as the server already has it.
    if (change != null) {
      HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/api/profile/update")
          .openConnection();
      c.setDoOutput(true);
      c.setRequestProperty("Authorization", "Bearer " + token);
      try (OutputStream out = c.getOutputStream()) {
        // change is a list of JSON members wrapped into a param object. For example, "image4":""
        // is sent as {"param":{"image4":""}}.
        out.write(("{\"param\":{" + change + "}}").getBytes("UTF-8"));
      }
      assertEquals(200, c.getResponseCode());
    }
    top = Robolectric.buildActivity(TopActivity.class).setup().get();
    reopen();
  }

  /** Opens the side menu (once Home has enabled it) and picks profile. */
  private void reopen() throws Exception {
    // The menu only works once Home has loaded. Each poll presses the menu button until the
    // profile item is shown, and returning false keeps waitFor polling.
    waitFor(() -> {
      View item = view(R.id.menu_profile_icon);
      if (item == null || !item.isShown()) {
        view(R.id.slide_menu_button).performClick();
        return false;
      }
      return true;
    });
    view(R.id.menu_profile_icon).performClick();
    // Waits for both the fragment and its scroll view to be visible, since a fresh fragment alone
    // does not mean the profile has loaded.
    waitFor(() -> top.getSupportFragmentManager().findFragmentById(R.id.main_content_layout)
        instanceof ProfileEditFragment && view(R.id.edit_scroll_view).getVisibility() == View.VISIBLE);
  }

  private View view(int id) {
    return top.findViewById(id);
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  private void type(int id, String value) {
    ((EditText) view(id)).setText(value);
  }

  private void click(int id) {
    nextClick();
    view(id).performClick();
  }

  private boolean checked(int id) {
    return ((CompoundButton) view(id)).isChecked();
  }

  /** The checkbox of the given row of a checkbox column. */
  private CheckBox box(int parentId, int row) {
    ViewGroup parent = (ViewGroup) view(parentId);
    // A negative row counts from the end, so -1 is the last row. The tests pair that row's box
    // with the column's free-text layout.
    return (CheckBox) parent.getChildAt(row < 0 ? parent.getChildCount() + row : row)
        .findViewById(R.id.checkbox);
  }

  /**
   * Flattens a dialog's view tree into text. A TextView gives its text, and a ViewGroup gives its
   * children's text recursively, each followed by a newline. Any other view gives an empty string.
   * This lets showing match a message with contains, whatever the dialog's layout.
   */
  private static String dialogText(View v) {
    if (v instanceof TextView) {
      return ((TextView) v).getText().toString();
    }
    StringBuilder sb = new StringBuilder();
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        sb.append(dialogText(((ViewGroup) v).getChildAt(i))).append('\n');
      }
    }
    return sb.toString();
  }

  private static Dialog latest() {
    // The last dialog created, whether or not it is still showing; showing checks isShowing
    // itself.
    return ShadowDialog.getLatestDialog();
  }

  private static boolean showing(String message) {
    Dialog d = latest();
    // Searches the whole decor view, so the message may sit in the title, the message or a custom
    // view.
    return d != null && d.isShowing() && dialogText(d.getWindow().getDecorView()).contains(message);
  }

  private static void answer(int button) {
    ((AlertDialog) latest()).getButton(button).performClick();
    // Runs queued main-looper work so the button's handler, and anything it posts, takes effect
    // before the test goes on.
    ShadowLooper.idleMainLooper();
  }

  private WebView webDialog() {
    // The fragment tagged dialog holds its WebView as the first child of its root view; this fails
    // if that fragment's view is not there yet.
    return (WebView) ((ViewGroup) top.getSupportFragmentManager().findFragmentByTag("dialog")
        .getView()).getChildAt(0);
  }

  private String msg(int format, int what) {
    // Formats a validation template with a field name. For example, validation_null with
    // validation_tel gives the empty-field message for the phone.
    return top.getString(format, top.getString(what));
  }

  private static JsonObject serverProfile(String mail) {
    // Finds the user by mail in the server snapshot and returns its profile object, or null when
    // no user has that mail.
    for (JsonElement user : StubServer.snapshot().getAsJsonArray("users")) {
      if (user.getAsJsonObject().get("mail").getAsString().equals(mail)) {
        return user.getAsJsonObject().getAsJsonObject("profile");
      }
    }
    return null;
  }

  private boolean iconsShown(int... ids) {
    for (int id : ids) {
      // A slot counts as shown once its ImageView has any drawable; used to wait for the loaded
      // photos.
      if (((ImageView) view(id)).getDrawable() == null) {
        return false;
      }
    }
    return true;
  }

  private static int drawnFrom(View v) {
    // The social buttons switch background between on and off drawables, so the source resource id
    // tells which state is showing.
    return shadowOf(v.getBackground()).getCreatedFromResId();
  }

  /** The device's media store as far as the camera intent uses it: a scan names the file. */
  public static class MediaScan extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Whatever the method, the path passed as arg comes back as a file Uri under EXTRA_STREAM.
     */
    @Override public Bundle call(String method, String arg, Bundle extras) {
      Bundle out = new Bundle();
      out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
      return out;
    }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void profileFillsEveryKindOfField() throws Exception {
    // Gives the reporter two activity tags, the second being other with free text. Two boxes in
    // the activities column end up ticked, and the last one opens its free-text field with that
    // text.
    open(REPORTER, REPORTER_PASSWORD,
        "\"activity_tag\":[\"magazine\",\"other\"],\"activity\":\"ラジオ\"");
    assertEquals("山田", text(R.id.edit_uji));
    assertEquals("Hanako", text(R.id.edit_name_kana));
    assertEquals("1996-05-12", text(R.id.edit_birthday));
    assertEquals("150-0001", text(R.id.edit_postcode));
    assertTrue(checked(R.id.profile_edit_women_radio) && checked(R.id.profile_edit_single_radio)
        && checked(R.id.profile_edit_child_n_radio)
        && checked(R.id.profile_edit_production_model_n_radio));
    assertEquals(4, ((Spinner) view(R.id.profile_edit_occupation_spinner)).getSelectedItemPosition());
    assertEquals(3, ((Spinner) view(R.id.spinner_school_year)).getSelectedItemPosition());
    assertTrue(box(R.id.profile_edit_dream_layout, 0).isChecked());
    assertTrue(box(R.id.profile_edit_activities_category_right_layout, 2).isChecked());
    assertTrue(box(R.id.profile_edit_activities_category_right_layout, -1).isChecked());
    assertEquals(View.VISIBLE, view(R.id.profile_edit_activities_category_etc_layout).getVisibility());
    assertEquals("ラジオ", text(R.id.edit_activity));
    assertEquals(View.GONE, view(R.id.profile_edit_dream_etc_layout).getVisibility());
    // Stays hidden for this birthday; sectionsLinksExtraFieldsPostcodeAndBirthday shows it
    // appearing for a much younger birthday.
    assertEquals(View.GONE, view(R.id.layout_require_18).getVisibility());
    // The four photo slots load separately, so the test waits for every one.
    waitFor(() -> iconsShown(R.id.profile_edit_icon0_image, R.id.profile_edit_icon1_image,
        R.id.profile_edit_icon2_image, R.id.profile_edit_icon3_image));

    assertEquals("5f2c8e1a9b7d4c30", text(R.id.profile_code));
    // Tapping the code copies it to the clipboard and confirms with a toast.
    click(R.id.profile_code);
    ClipboardManager clipboard = (ClipboardManager) top.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("5f2c8e1a9b7d4c30", clipboard.getText().toString());
    assertEquals(top.getString(R.string.profile_edit_dialog_clipboard), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void sectionsLinksExtraFieldsPostcodeAndBirthday() throws Exception {
    open(REPORTER, REPORTER_PASSWORD, null);
    String down = top.getString(R.string.profile_edit_fa_chevron_down);
    int[][] sections = {{R.id.layout_base_click, R.id.tv_base_fa_chevron_down, R.id.layout_base},
        {R.id.layout_beginner_click, R.id.tv_beginner_fa_chevron_down, R.id.layout_beginner},
        {R.id.layout_regular_click, R.id.tv_regular_fa_chevron_down, R.id.layout_regular},
        {R.id.layout_profile_click, R.id.tv_profile_fa_chevron_down, R.id.layout_profile},
        {R.id.layout_other_click, R.id.tv_other_fa_chevron_down, R.id.layout_others}};
    // Each row is the header to tap, its chevron label and the body it opens. One tap shows the
    // body and the up chevron, and a second tap hides it again, so every section starts closed.
    for (int[] s : sections) {
      assertEquals(down, text(s[1]));
      click(s[0]);
      assertEquals(top.getString(R.string.profile_edit_fa_chevron_up), text(s[1]));
      assertEquals(View.VISIBLE, view(s[2]).getVisibility());
      click(s[0]);
      assertEquals(down, text(s[1]));
      assertEquals(View.GONE, view(s[2]).getVisibility());
    }

    Object[][] links = {{R.id.tv_bijin_profile_link, BijinProfileActivity.class},
        {R.id.profile_edit_pass, PassActivity.class}, {R.id.tv_cloudcasting, CloudCastingActivity.class}};
    // startedBy takes each intent, so every link is checked against its own start.
    for (Object[] link : links) {
      click((Integer) link[0]);
      assertEquals(((Class<?>) link[1]).getName(), startedBy(top).getComponent().getClassName());
    }

    Spinner occupation = (Spinner) view(R.id.profile_edit_occupation_spinner);
    // Positions 6, 8, 9 and 10 need the occupation detail, while 7 and 5 do not; ending at 5
    // leaves it hidden. waitFor allows the selection callback to run later.
    for (int position : new int[] {6, 7, 8, 9, 10, 5}) {
      occupation.setSelection(position);
      boolean detail = position == 6 || position >= 8;
      waitFor(() -> (view(R.id.layout_occupation_detail).getVisibility() == View.VISIBLE) == detail);
    }
    click(R.id.profile_edit_production_model_y_radio);
    assertEquals(View.VISIBLE, view(R.id.layout_production_detail).getVisibility());
    click(R.id.profile_edit_production_model_n_radio);
    assertEquals(View.GONE, view(R.id.layout_production_detail).getVisibility());
    int[][] others = {{R.id.profile_edit_dream_layout, R.id.profile_edit_dream_etc_layout},
        {R.id.profile_edit_activities_category_right_layout,
            R.id.profile_edit_activities_category_etc_layout}};
    // Ticking a column's last box shows its free-text layout, and unticking hides it.
    for (int[] other : others) {
      box(other[0], -1).performClick();
      assertEquals(View.VISIBLE, view(other[1]).getVisibility());
      box(other[0], -1).performClick();
      assertEquals(View.GONE, view(other[1]).getVisibility());
    }

    EditText postcode = (EditText) view(R.id.edit_postcode);
    postcode.setText("");
    // Appending one digit at a time lets the formatter see each edit, so seven digits end up as
    // 123-4567.
    for (char c : "1234567".toCharArray()) {
      postcode.append(String.valueOf(c));
    }
    assertEquals("123-4567", postcode.getText().toString());

    // A birthday 15 years back must also show layout_require_18.
    int young = Calendar.getInstance().get(Calendar.YEAR) - 15;
    click(R.id.layout_birthday);
    DatePickerDialog picker = (DatePickerDialog) latest();
    // The picker starts at the stored birthday. DatePicker months are zero-based, so 4 is May.
    assertEquals(1996, picker.getDatePicker().getYear());
    assertEquals(4, picker.getDatePicker().getMonth());
    // Month 2 is March. The field then reads year-3-5, without zero padding.
    picker.updateDate(young, 2, 5);
    answer(DialogInterface.BUTTON_POSITIVE);
    assertEquals(young + "-3-5", text(R.id.edit_birthday));
    assertEquals(View.VISIBLE, view(R.id.layout_require_18).getVisibility());
  }

  @Test
  public void saveChecksInOrderShowingEachMessageAtItsField() throws Exception {
    // Past the 19th birthday, and so still under 20.
    Calendar nineteen = Calendar.getInstance();
    nineteen.add(Calendar.YEAR, -19);
    nineteen.add(Calendar.DAY_OF_MONTH, -1);
    // %tF writes the Calendar as year-month-day for the server's birthday field.
    open(ENTRY_USER, ENTRY_PASSWORD, String.format("\"birthday\":\"%tF\"", nineteen));
    assertEquals(View.VISIBLE, view(R.id.layout_require_18).getVisibility());
    // Opens the base section, which starts closed.
    click(R.id.layout_base_click);
    // Empties these fields so that each save stops at the first of them still failing.
    for (int id : new int[] {R.id.edit_uji, R.id.edit_name, R.id.edit_uji_kana, R.id.edit_name_kana,
        R.id.edit_phone}) {
      type(id, "");
    }
    // Each row is the field, the value typed after the failure, the title expected at the top of
    // the scroll, and the message. The message belongs to the field's state before the value is
    // typed. For example, the empty phone gets the empty-field message, then 090-1 gets the format
    // message on the next save, and 09011112222 then passes. The row order is therefore the order
    // the checks run.
    Object[][] steps = {
        {R.id.edit_uji, "佐藤", R.id.profile_edit_family_name_title,
            msg(R.string.validation_null, R.string.validation_family_name)},
        {R.id.edit_name, "太郎", R.id.profile_edit_name_title,
            msg(R.string.validation_null, R.string.validation_name)},
        {R.id.edit_uji_kana, "Sato", R.id.profile_edit_family_name_kana_title,
            msg(R.string.validation_null, R.string.validation_english_family_name)},
        {R.id.edit_name_kana, "Taro", R.id.profile_edit_name_kana_title,
            msg(R.string.validation_null, R.string.validation_english_name)},
        {R.id.edit_phone, "090-1", R.id.profile_edit_tel_title,
            msg(R.string.validation_null, R.string.validation_tel)},
        {R.id.edit_phone, "09011112222", R.id.profile_edit_tel_title,
            msg(R.string.validation_profile_not, R.string.validation_tel)},
        {R.id.edit_p_firstname_ja, "佐藤一郎", R.id.profile_edit_p_firstname_ja_title,
            msg(R.string.validation_null, R.string.validation_p_first_name)},
        {R.id.edit_p_address, "大阪市", R.id.profile_edit_p_address_title,
            msg(R.string.validation_null, R.string.validation_p_address)},
        {R.id.edit_p_tel, "06-1", R.id.profile_edit_p_tel_title,
            msg(R.string.validation_null, R.string.validation_p_tel)},
        {R.id.edit_p_tel, "0611112222", R.id.profile_edit_p_tel_title,
            msg(R.string.validation_profile_not, R.string.validation_p_tel)},
        {R.id.edit_p_mail_address, "bad@", R.id.profile_edit_p_mail_address_title,
            msg(R.string.validation_profile_not, R.string.validation_p_mail_address)},
        {R.id.edit_p_mail_address, "ichiro@example.com", R.id.profile_edit_p_mail_address_title,
            msg(R.string.validation_profile_not, R.string.validation_p_mail_address)}};
    ScrollView scroll = (ScrollView) view(R.id.edit_scroll_view);
    Rect scrollRect = new Rect();
    Rect titleRect = new Rect();
    for (Object[] step : steps) {
      // Scrolled to the top first, so the later position check shows the screen moved to the
      // failing field.
      scroll.scrollTo(0, 0);
      click(R.id.btn_save_all);
      // Every save asks for confirmation first; the validation message appears only after the
      // positive answer.
      assertTrue(showing(top.getString(R.string.profile_edit_dialog_message)));
      answer(DialogInterface.BUTTON_POSITIVE);
      assertTrue((String) step[3], showing((String) step[3]));
      // Lets a second of main-looper time pass so a delayed scroll can finish; computeScroll then
      // applies the scroller's position.
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      scroll.computeScroll();
      scroll.getGlobalVisibleRect(scrollRect);
      assertTrue(view((Integer) step[2]).getGlobalVisibleRect(titleRect));
      // The failing field's title has to line up with the top of the scroll view.
      assertEquals((String) step[3], scrollRect.top, titleRect.top);
      // Dismissed before typing, so the next save starts with no dialog open.
      latest().dismiss();
      type((Integer) step[0], (String) step[1]);
    }
    click(R.id.btn_save_all);
    answer(DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> showing(top.getString(R.string.profile_edit_dialog_finish)));
    // Read from the server's stored data, so this checks what was sent rather than what the screen
    // shows.
    JsonObject saved = serverProfile(ENTRY_USER);
    assertEquals("09011112222", saved.get("tel").getAsString());
    assertEquals("ichiro@example.com", saved.get("p_mailaddress").getAsString());
  }

  @Test
  public void photoSlotTakesAPictureAndSaveUploadsItWithEveryField() throws Exception {
    // Clears the fourth photo, so the first save fails with the image-required message.
    open(REPORTER, REPORTER_PASSWORD, "\"image4\":\"\"");
    // Only three icons are awaited since the fourth slot is now empty.
    waitFor(() -> iconsShown(R.id.profile_edit_icon0_image, R.id.profile_edit_icon1_image,
        R.id.profile_edit_icon2_image));
    click(R.id.btn_save_all);
    answer(DialogInterface.BUTTON_POSITIVE);
    assertTrue(showing(msg(R.string.validation_null, R.string.validation_image)));

    // The camera path needs mounted external storage and the MediaScan provider before the slot is
    // tapped.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
    click(R.id.profile_edit_photo3_image);
    ListView choices = ((AlertDialog) latest()).getListView();
    assertEquals(top.getString(R.string.picture_take), choices.getAdapter().getItem(0));
    // Item 0 is the take-picture choice; picking it starts the camera for a result.
    choices.performItemClick(null, 0, 0);
    Intent camera = shadowOf(top).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The test writes the picture itself to the path named in EXTRA_OUTPUT, using an image that
    // the stub server serves. It then returns RESULT_OK as the camera would.
    File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    picture.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(picture)) {
      out.write(new URL(StubServer.BASE + "/img/profile/3a7f01c2e5b94d10/original.jpg")
          .openStream().readAllBytes());
    }
    shadowOf(top).receiveResult(camera, Activity.RESULT_OK, new Intent());
    assertTrue(iconsShown(R.id.profile_edit_icon3_image));

    // Each edit below lands in a saved field; the spinner's position 6 is stored as office_worker.
    type(R.id.edit_city, "新宿区");
    ((Spinner) view(R.id.profile_edit_occupation_spinner)).setSelection(6);
    click(R.id.profile_edit_men_radio);
    // Row 1 of the dream column is ticked alongside the already ticked first row, giving the
    // two-item dream list asserted below.
    box(R.id.profile_edit_dream_layout, 1).performClick();
    click(R.id.btn_save_all);
    answer(DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> showing(top.getString(R.string.profile_edit_dialog_finish)));
    JsonObject saved = serverProfile(REPORTER);
    // image4 names a new server image stored under a path starting with profile/. image1 and the
    // untouched firstname_en show that the other fields were sent unchanged.
    String hash = saved.get("image4").getAsString();
    assertTrue(StubServer.snapshot().getAsJsonObject("images").getAsJsonObject(hash)
        .get("path").getAsString().startsWith("profile/"));
    assertEquals("3a7f01c2e5b94d10", saved.get("image1").getAsString());
    assertEquals("新宿区", saved.get("city").getAsString());
    assertEquals("office_worker", saved.get("occupation").getAsString());
    assertEquals("male", saved.get("gender").getAsString());
    assertEquals("[\"model\",\"actress\"]", saved.get("dream").toString());
    assertEquals("Hanako", saved.get("firstname_en").getAsString());

    // Reopening reloads from the server, so the edited values have to come back from storage.
    reopen();
    assertEquals("新宿区", text(R.id.edit_city));
    assertTrue(checked(R.id.profile_edit_men_radio) && box(R.id.profile_edit_dream_layout, 1).isChecked());
    assertEquals(6, ((Spinner) view(R.id.profile_edit_occupation_spinner)).getSelectedItemPosition());
  }

  @Test
  public void linksAndUnlinksTwitterFacebookAndInstagram() throws Exception {
    // Gives Instagram an id and token before opening, so all three buttons start in a known state
    // with Twitter and Instagram on.
    open(REPORTER, REPORTER_PASSWORD, "\"instagram_id\":\"77\",\"instagram_access_token\":\"ig\"");
    assertEquals(R.drawable.sns_tw_on, drawnFrom(view(R.id.setting_twitter_button)));
    // Tapping a linked account asks to disconnect. The positive answer clears the id on the server
    // and switches the button to the off drawable.
    click(R.id.setting_twitter_button);
    assertTrue(showing(top.getString(R.string.setting_dialog_disconnect_twitter_message)));
    answer(DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> serverProfile(REPORTER).get("twitter_id").getAsString().isEmpty());
    waitFor(() -> drawnFrom(view(R.id.setting_twitter_button)) == R.drawable.sns_tw_of);

    click(R.id.setting_twitter_button);
    waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("dialog") != null);
    WebView web = webDialog();
    // SnsLinkTest builds the callback URL that the web flow would load. Handing it to the
    // WebViewClient completes the link as if the page had redirected.
    String callback = SnsLinkTest.twitterCallback(web);
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
    waitFor(() -> "1001".equals(serverProfile(REPORTER).get("twitter_id").getAsString())
        && drawnFrom(view(R.id.setting_twitter_button)) == R.drawable.sns_tw_on);

    // Facebook needs no web dialog here: one tap is enough for a token to be stored and the button
    // to turn on.
    click(R.id.setting_facebook_button);
    waitFor(() -> !serverProfile(REPORTER).get("facebook_access_token").getAsString().isEmpty()
        && drawnFrom(view(R.id.setting_facebook_button)) == R.drawable.sns_fb_on);
    click(R.id.setting_facebook_button);
    assertTrue(showing(top.getString(R.string.setting_dialog_disconnect_facebook_message)));
    answer(DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> serverProfile(REPORTER).get("facebook_access_token").getAsString().isEmpty()
        && drawnFrom(view(R.id.setting_facebook_button)) == R.drawable.sns_fb_of);

    assertEquals(R.drawable.sns_ig_on, drawnFrom(view(R.id.setting_instagram_button)));
    click(R.id.setting_instagram_button);
    assertTrue(showing(top.getString(R.string.setting_dialog_disconnect_instagram_message)));
    answer(DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> serverProfile(REPORTER).get("instagram_id").getAsString().isEmpty()
        && drawnFrom(view(R.id.setting_instagram_button)) == R.drawable.sns_ig_of);
    click(R.id.setting_instagram_button);
    // Also waits for the fragment's view, since webDialog reads its first child.
    waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("dialog") != null
        && top.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
    WebView instagram = webDialog();
    assertTrue(shadowOf(instagram).getWebViewClient().shouldOverrideUrlLoading(instagram,
        SnsLinkTest.authorizeRedirect(instagram)));
    waitFor(() -> "3003".equals(serverProfile(REPORTER).get("instagram_id").getAsString())
        && drawnFrom(view(R.id.setting_instagram_button)) == R.drawable.sns_ig_on);
  }

  @Test
  public void twitterLinkWhoseProfileUpdateFailsClosesTheProgress() throws Exception {
    // Starts with Twitter unlinked so that the tap opens the web dialog.
    open(REPORTER, REPORTER_PASSWORD, "\"twitter_id\":\"\"");
    click(R.id.setting_twitter_button);
    waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("dialog") != null);
    WebView web = webDialog();
    String callback = SnsLinkTest.twitterCallback(web);
    // The app's session ends while the user is on Twitter's page.
    storeToken("expired");
    // Completing the callback now makes the app send the profile update with the expired token.
    // The test expects the token error with only alert dialogs left, which shows that the progress
    // opened for the link was closed.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
    // The location request fails on the same token and may show the message first.
    waitFor(() -> showing(top.getString(R.string.error_msg_token))
        && SnsLinkTest.onlyAlertsShowing());
  }
}
