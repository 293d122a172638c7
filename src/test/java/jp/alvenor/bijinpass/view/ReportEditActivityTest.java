/*
 * Drives ReportEditActivity under Robolectric against StubServer: the editor is opened from the
 * list's write button, the side menu, home's report button or a draft row, then the spinner, title
 * and body are filled and the footer's confirm dialogs are answered. Results are read from the
 * stub's snapshot (reports, the first user's profile, images, twitter statuses) rather than from
 * the screen. Tests share state only through the stub server, the static Gallery.picture and the
 * static click-time field zeroed before every click. Gallery serves the media store so gallery and
 * camera picks can feed a JPEG whose EXIF orientation must be applied before it is shown and
 * uploaded.
 */
package jp.alvenor.bijinpass.view;

import static jp.alvenor.bijinpass.view.ReportListFragmentTest.answerDialog;
import static jp.alvenor.bijinpass.view.ReportListFragmentTest.api;
import static jp.alvenor.bijinpass.view.ReportListFragmentTest.dialogText;
import static jp.alvenor.bijinpass.view.ReportListFragmentTest.openList;
import static jp.alvenor.bijinpass.view.ReportListFragmentTest.openTop;
import static jp.alvenor.bijinpass.view.ReportListFragmentTest.row;
import static jp.alvenor.bijinpass.view.ReportListFragmentTest.serverReport;
import static jp.alvenor.bijinpass.view.ReportListFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.facebook.Session;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.utils.SpinnerKeyValue;
import jp.alvenor.bijinpass.utils.TimerUtillity;

public class ReportEditActivityTest extends AppTestCase {

  private static void click(Activity activity, int id) {
    // Zeroes TimerUtillity's static last-click time before every click, so each click in a test
    // starts from the same recorded time whatever time check the app applies.
    ReflectionHelpers.setStaticField(TimerUtillity.class, "mOldClickTime", 0L);
    activity.findViewById(id).performClick();
  }

  /** Starts the editor an app screen asked for and waits for its categories. */
  private static ReportEditActivity editor(Intent intent) throws Exception {
    // setup() runs create, start and resume; the footer turning visible is what signals the
    // categories are loaded, so callers can read the spinner right away.
    ReportEditActivity editor = Robolectric.buildActivity(ReportEditActivity.class, intent).setup().get();
    waitFor(() -> editor.findViewById(R.id.report_edit_footer_layout).getVisibility() == View.VISIBLE);
    return editor;
  }

  /** The editor opened by home's report button, after the given change of the profile. */
  private static ReportEditActivity fromHome(String profileChange) throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    if (profileChange != null) {
      // The profile is changed on the server before Top opens, so the editor started from home
      // works with the changed profile.
      api("POST", "/api/profile/update", profileChange);
    }
    TopActivity top = openTop().get();
    click(top, R.id.home_report_button);
    // startedBy returns the intent Top started, and editor() builds a fresh ReportEditActivity
    // from it.
    return editor(startedBy(top));
  }

  private static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  private static Spinner categories(Activity activity) {
    return (Spinner) activity.findViewById(R.id.report_edit_category_spinner);
  }

  private static String label(Activity activity, int position) {
    // getValue is the label shown in the spinner; the draft test reads getKey for the stored
    // category.
    return ((SpinnerKeyValue) categories(activity).getItemAtPosition(position)).getValue();
  }

  private static void fill(Activity activity, int category, String title, String body) {
    categories(activity).setSelection(category);
    type(activity, R.id.report_edit_title, title);
    type(activity, R.id.report_edit_body, body);
  }

  /** Clicks a footer button, answers its question yes and waits for the next dialog; the question. */
  private static String confirm(Activity activity, int button) throws Exception {
    // The reference to the question dialog is kept so the wait below can tell when a different
    // dialog has replaced it; on return dialogText() reads that follow-up, such as a validation
    // message or the result.
    click(activity, button);
    AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
    String asked = dialogText();
    answerDialog();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
    return asked;
  }

  private static JsonArray reports() {
    return StubServer.snapshot().getAsJsonArray("reports");
  }

  private static JsonObject newestReport() {
    // The report just written is taken to be the last element of the snapshot's array; the array
    // must not be empty.
    return reports().get(reports().size() - 1).getAsJsonObject();
  }

  private static JsonArray tweets() {
    return StubServer.snapshot().getAsJsonObject("twitter").getAsJsonArray("statuses");
  }

  /** The values of the reporter's profile (or of a report, when given) under the keys. */
  private static String values(JsonObject o, String... keys) {
    // A null argument selects the profile of the first user in the snapshot.
    JsonObject from = o != null ? o : StubServer.snapshot().getAsJsonArray("users").get(0)
        .getAsJsonObject().getAsJsonObject("profile");
    List<String> values = new ArrayList<String>();
    // Every key must exist in the object, since from.get(key) is dereferenced directly.
    for (String key : keys) {
      // Primitives come out as their string, anything else as JSON text: tags ["tokyo"] becomes
      // [\"tokyo\"]; joined with "|", an empty body and category give "draft|下書き||".
      values.add(from.get(key).isJsonPrimitive() ? from.get(key).getAsString() : from.get(key).toString());
    }
    return String.join("|", values);
  }

  @Test
  public void newReportFromTheListIsPostedSharedAndListed() throws Exception {
    ActivityController<TopActivity> top = openTop();
    ListView list = openList(top.get());
    click(top.get(), R.id.report_write_button);
    ReportEditActivity editor = editor(startedBy(top.get()));
    // From the list's write button the spinner has 7 entries, position 0 with an empty label; a
    // draft's editor shows 6.
    assertEquals(7, categories(editor).getCount());
    assertEquals("|gourmet|fashion", label(editor, 0) + "|" + label(editor, 1) + "|" + label(editor, 2));
    // Position 4 is the category stored as "travel", as the assertion below checks.
    fill(editor, 4, "春の花見", "桜が満開でした。");
    type(editor, R.id.report_edit_detail, "上野公園");

    assertEquals(editor.getString(R.string.report_edit_dialog_upload),
        confirm(editor, R.id.report_edit_post_button));
    assertEquals(editor.getString(R.string.report_edit_ok_requested), dialogText());
    // The stub starts with 6 reports, so one post makes 7; the validation test leaves it at 6.
    assertEquals(7, reports().size());
    assertEquals("requested|travel|春の花見|桜が満開でした。|上野公園|kanto|topic.kanto|[\"tokyo\"]",
        values(newestReport(), "status", "category", "title", "body", "subbody", "division", "group", "tags"));
    // The tweet's text must equal the sns_message string formatted with the reporter's name, the
    // area and the third argument shown.
    assertEquals(editor.getString(R.string.report_edit_sns_message, "はなこ", "Tokyo", "5f2c8e1a9b7d4c30"),
        values(tweets().get(0).getAsJsonObject(), "text"));
    // Answering the success dialog finishes the editor.
    answerDialog();
    assertTrue(editor.isFinishing());

    // Pausing and resuming Top reloads the list, and the new report appears at row 1, below the
    // header.
    top.pause().resume();
    waitFor(() -> "春の花見".equals(text(row(list, 1), R.id.report_list_title)));
  }

  @Test
  @Config(qualifiers = "ja-rJP")
  public void postChecksCategoryThenTitleThenBody() throws Exception {
    TopActivity top = openTop().get();
    click(top, R.id.menu_reportedita_icon);
    ReportEditActivity editor = editor(startedBy(top));
    assertEquals("|グルメ", label(editor, 0) + "|" + label(editor, 1));

    // Each post confirm answers the upload question; the dialog that follows is the first failed
    // check, in the order category, title, body.
    confirm(editor, R.id.report_edit_post_button);
    assertEquals(editor.getString(R.string.validation_report_edit_category), dialogText());
    categories(editor).setSelection(1);
    confirm(editor, R.id.report_edit_post_button);
    assertEquals(editor.getString(R.string.validation_report_edit_report_title), dialogText());
    type(editor, R.id.report_edit_title, "タイトル");
    confirm(editor, R.id.report_edit_post_button);
    assertEquals(editor.getString(R.string.validation_report_edit_body), dialogText());
    // No failed check sends a report, so the count stays at the initial 6.
    assertEquals(6, reports().size());
  }

  @Test
  public void draftIsSavedWithoutChecksAndNotShared() throws Exception {
    ReportEditActivity editor = fromHome(null);
    // Only the title is typed, yet the draft is stored: saving a draft skips the checks that block
    // posting.
    type(editor, R.id.report_edit_title, "下書き");

    assertEquals(editor.getString(R.string.report_edit_dialog_draft),
        confirm(editor, R.id.report_edit_draft_button));
    assertEquals(editor.getString(R.string.report_edit_ok_draft), dialogText());
    assertEquals("draft|下書き||", values(newestReport(), "status", "title", "body", "category"));
    // Drafts post nothing to Twitter.
    assertEquals(0, tweets().size());
    answerDialog();
    assertTrue(editor.isFinishing());
  }

  @Test
  public void draftOpensFilledAndPostingUpdatesIt() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    // The draft row 1 shows gets an image on the server first, so the editor has a picture to
    // load.
    api("PUT", "/api/reports/d1a0c3e5f7b90006", "\"image\":\"8d2e6b4f1a3c5e70\"");
    TopActivity top = openTop().get();
    ListView list = openList(top);
    // Row 1's button on a draft opens the editor instead of cancelling.
    row(list, 1).findViewById(R.id.report_list_button).performClick();
    ReportEditActivity editor = editor(startedBy(top));
    assertEquals("週末の過ごし方", text(editor.getWindow().getDecorView(), R.id.report_edit_title));
    assertEquals("書きかけです。", text(editor.getWindow().getDecorView(), R.id.report_edit_body));
    assertEquals(6, categories(editor).getCount());
    assertEquals("lifestyle", ((SpinnerKeyValue) categories(editor).getSelectedItem()).getKey());
    // The detail field's layout is hidden when editing this draft.
    assertEquals(View.GONE, editor.findViewById(R.id.report_edit_detail_layout).getVisibility());
    // The draft's picture replaces the placeholder background, and nothing is drawn over it.
    ImageButton picture = (ImageButton) editor.findViewById(R.id.report_edit_picture_button);
    // Waits until the background is no longer the one built from R.drawable.picture, meaning the
    // downloaded picture has been set.
    waitFor(() -> shadowOf(picture.getBackground()).getCreatedFromResId() != R.drawable.picture);
    assertTrue(picture.getBackground() instanceof BitmapDrawable);
    assertEquals(null, picture.getDrawable());

    type(editor, R.id.report_edit_title, "週末の過ごし方（完成）");
    confirm(editor, R.id.report_edit_post_button);
    assertEquals(editor.getString(R.string.report_edit_ok_requested), dialogText());
    // Posting a draft updates that same report: status becomes requested, the new title is stored
    // and the image is kept.
    assertEquals("requested|週末の過ごし方（完成）|8d2e6b4f1a3c5e70",
        values(serverReport("d1a0c3e5f7b90006"), "status", "title", "image"));
    // Still 6 reports, so no new report was created.
    assertEquals(6, reports().size());
  }

  /** The device's media store: the gallery's one picture (its path in _data), and the scanner. */
  public static class Gallery extends ContentProvider {
    static File picture;
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
      cursor.addRow(new Object[] {picture.getPath()});
      return cursor;
    }
    @Override public Bundle call(String method, String arg, Bundle extras) {
      Bundle out = new Bundle();
      out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
      return out;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  /** Writes a 40x20 JPEG whose EXIF says to show it turned by 90 degrees. */
  private static File turnedPhoto(File file) throws Exception {
    file.getParentFile().mkdirs();
    // ImageIO writes a blank 40x20 JPEG, then ExifInterface adds an orientation tag of ROTATE_90;
    // an image turned by that tag measures 20x40.
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    return file;
  }

  private static String shownSize(Activity activity) {
    // Reads the bitmap drawn on the picture button as WxH, e.g. "20x40" after turning.
    Bitmap shown = ((BitmapDrawable) ((ImageButton) activity.findViewById(
        R.id.report_edit_picture_button)).getDrawable()).getBitmap();
    return shown.getWidth() + "x" + shown.getHeight();
  }

  /** Opens the picture dialog and takes its choice; the intent it starts for a result. */
  private static Intent pick(Activity activity, int choice) {
    click(activity, R.id.report_edit_picture_button);
    // Item 0 of the picture dialog starts the camera and item 1 the gallery.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  @Test
  public void pickedPictureIsTurnedByItsExifShownAndUploaded() throws Exception {
    // The camera's output path sits under external storage, so the storage state is set to
    // mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registers Gallery under the media store authority, so the activity's queries for picked
    // pictures reach it.
    Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    ReportEditActivity editor = fromHome(null);

    Intent gallery = pick(editor, 1);
    // The gallery pick is a wrapper intent carrying an ACTION_GET_CONTENT intent under
    // EXTRA_INTENT.
    assertEquals(Intent.ACTION_GET_CONTENT,
        ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    // The picture file is written only after the pick started and before its result arrives; the
    // registered stream lets the resolver open the content Uri.
    Gallery.picture = turnedPhoto(new File(editor.getCacheDir(), "gallery.jpg"));
    Uri picked = Uri.parse("content://media/external/images/media/1");
    shadowOf(editor.getContentResolver()).registerInputStream(picked, new FileInputStream(Gallery.picture));
    shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    // The 40x20 picture with a ROTATE_90 tag is shown as 20x40.
    assertEquals("20x40", shownSize(editor));

    Intent camera = pick(editor, 0);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The camera writes to the Uri given as EXTRA_OUTPUT, so the test writes its photo at that
    // path, inside the directory named by sd_image_file_path.
    File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    assertEquals(Environment.getExternalStorageDirectory().getPath()
        + editor.getString(R.string.sd_image_file_path), photo.getParent());
    turnedPhoto(photo);
    // The camera result carries no data; the activity reads the photo from the output file.
    shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
    assertEquals("20x40", shownSize(editor));

    fill(editor, 1, "写真つき", "本文");
    confirm(editor, R.id.report_edit_post_button);
    assertEquals(editor.getString(R.string.report_edit_ok_requested), dialogText());
    String image = values(newestReport(), "image");
    // The image record for the report's image id has the path topic/ followed by that id.
    assertEquals("topic/" + image, values(StubServer.snapshot().getAsJsonObject("images")
        .getAsJsonObject(image), "path"));
    BufferedImage uploaded = ImageIO.read(new URL(StubServer.BASE + "/img/topic/" + image + "/original.jpg"));
    // The uploaded original also measures 20x40, so the turn is applied before upload and not only
    // on screen.
    assertEquals("20x40", uploaded.getWidth() + "x" + uploaded.getHeight());
  }

  @Test
  public void refusedTwitterCredentialsAreClearedAndReported() throws Exception {
    // A token of the Twitter stand-in that may only read: status updates answer error 220.
    ReportEditActivity editor = fromHome("\"post_facebook\":\"enable\",\"facebook_id\":\"77\","
        + "\"facebook_access_token\":\"fb-token\","
        + "\"twitter_accesss_token\":\"1001-0d2f4b6a8c0e1f3a5c7e9b1d3f5a7c9e\","
        + "\"twitter_accesss_secret\":\"a7902785d68d3daad02c80a6e7c41ba5984883a3\"");
    fill(editor, 1, "題", "本文");
    confirm(editor, R.id.report_edit_post_button);
    // The Twitter refusal is reported with its own error dialog.
    assertEquals(editor.getString(R.string.report_edit_twitter_error_message), dialogText());
    // The Facebook session keeps its token after the Twitter failure.
    assertEquals("fb-token", Session.getActiveSession().getAccessToken());
    // Only the three Twitter fields are emptied; the Facebook id and token stay.
    assertEquals("|||77|fb-token", values(null, "twitter_id", "twitter_accesss_token",
        "twitter_accesss_secret", "facebook_id", "facebook_access_token"));
    assertEquals(0, tweets().size());
    // The refusal does not stop the post, so the report is still stored as requested.
    assertEquals("requested", values(newestReport(), "status"));
  }

  @Test
  public void refusedFacebookCredentialsAreClearedAndReported() throws Exception {
    ReportEditActivity editor = fromHome("\"post_facebook\":\"enable\",\"facebook_id\":\"77\","
        + "\"facebook_access_token\":\"revoked-token\"");
    fill(editor, 1, "題", "本文");
    confirm(editor, R.id.report_edit_post_button);
    assertEquals(editor.getString(R.string.report_edit_facebook_error_message), dialogText());
    // Facebook's id and token are emptied while twitter_id 1001 is kept, and the one tweet shows
    // Twitter still posted.
    assertEquals("||1001", values(null, "facebook_id", "facebook_access_token", "twitter_id"));
    assertEquals(1, tweets().size());
  }

  @Test
  public void cancelFinishesAtOnceOnlyWhenNothingWasWritten() throws Exception {
    ReportEditActivity empty = fromHome(null);
    // Nothing typed, so cancel finishes without a question.
    click(empty, R.id.report_edit_cancel_button);
    assertTrue(empty.isFinishing());

    // A second editor from the same intent; text only in the detail field is enough to make cancel
    // ask first.
    ReportEditActivity written = editor(empty.getIntent());
    type(written, R.id.report_edit_detail, "メモ");
    click(written, R.id.report_edit_cancel_button);
    assertFalse(written.isFinishing());
    assertEquals(written.getString(R.string.report_edit_dialog_cancel), dialogText());
    // Answering the cancel question yes finishes the editor.
    answerDialog();
    assertTrue(written.isFinishing());
  }
}
