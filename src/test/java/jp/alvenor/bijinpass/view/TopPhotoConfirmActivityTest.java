/*
 * Covers the full-size photo screen reached from the home photo. It shows the original image.
 * After a confirm dialog it saves that image as a PNG in external storage and records it in the
 * media store. It returns to Top on cancel, back or profile edit. open(Intent) builds the screen
 * and waits for its main layout. click() idles the main looper after each tap, so posted work such
 * as dialogs has run before the assertions, and saved() reads the files the download wrote.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

public class TopPhotoConfirmActivityTest extends AppTestCase {

  /**
   * The image id the reporter's home photo passes in the profile_image extra; open() sends the
   * same value directly.
   */
  private static final String IMAGE1 = "3a7f01c2e5b94d10";

  private TopPhotoConfirmActivity photo;

  /** Opens the photo screen as the home photo does and waits for the picture. */
  private void open(Intent intent) throws Exception {
    photo = Robolectric.buildActivity(TopPhotoConfirmActivity.class, intent).setup().get();
    waitFor(() -> photo.findViewById(R.id.photo_main_layout).getVisibility() == View.VISIBLE);
  }

  private void open() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    open(new Intent(app(), TopPhotoConfirmActivity.class).putExtra("profile_image", IMAGE1));
  }

  private void click(int id) {
    photo.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static File[] saved() {
    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
        + app().getString(R.string.sd_image_file_path));
    // Only .png names count. listFiles returns null when the folder is missing or unreadable, and
    // that becomes an empty array, so a declined download reads as zero files.
    File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
    return files == null ? new File[0] : files;
  }

  @Test
  public void homePhotoOpensTheOriginalImage() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
    waitFor(() -> top.findViewById(R.id.photo_icon_magnifier) != null
        && top.findViewById(R.id.photo_icon_magnifier).getVisibility() == View.VISIBLE);
    nextClick();
    top.findViewById(R.id.photo_image).performClick();
    Intent intent = startedBy(top);
    assertEquals(TopPhotoConfirmActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(IMAGE1, intent.getStringExtra("profile_image"));
    // Opening the photo finishes Top; the photo screen later starts a new Top itself, as the
    // cancel test checks.
    assertTrue(top.isFinishing());

    open(intent);
    assertEquals(View.VISIBLE, photo.findViewById(R.id.photo_header_layout).getVisibility());
    Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.top_photo))
        .getDrawable()).getBitmap();
    // The original, not a trimmed square.
    assertEquals(480, shown.getWidth());
    assertEquals(640, shown.getHeight());
  }

  /**
   * The media store of the app's era (target SDK 22), which takes a file path in DATA; the host's
   * newer one refuses that column.
   */
  public static class MediaStoreOfItsEra extends ContentProvider {
    /**
     * Keeps every ContentValues passed to insert, in call order, for the download test to inspect.
     */
    final List<ContentValues> inserted = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) {
      inserted.add(values);
      // Answers with the table URI plus the running count, so the first insert gets 1 appended.
      // The other operations store and return nothing.
      return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
    }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void downloadAsksThenSavesAPng() throws Exception {
    // Reports external storage as mounted and registers this provider under MediaStore.AUTHORITY,
    // so the app's media insert lands in media.inserted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    MediaStoreOfItsEra media = new MediaStoreOfItsEra();
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    open();
    click(R.id.photo_download_button);
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app().getString(R.string.top_photo_confirm_dialog_message),
        shadowOf(ask).getMessage().toString());
    // Declining the dialog must write no file.
    ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, saved().length);

    click(R.id.photo_download_button);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Accepting must write exactly one non-empty PNG and one media row whose DATA is that file's
    // absolute path.
    assertEquals(1, saved().length);
    assertTrue(saved()[0].length() > 0);
    assertEquals(1, media.inserted.size());
    assertEquals("image/png", media.inserted.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
    assertEquals(saved()[0].getAbsolutePath(),
        media.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
    assertEquals(app().getString(R.string.top_photo_confirm_ok),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void cancelBackAndProfileEditReturnToTop() throws Exception {
    open();
    click(R.id.photo_cancel_button);
    Intent back = startedBy(photo);
    assertEquals(TopActivity.class.getName(), back.getComponent().getClassName());
    // Cancel's intent to Top has no activity extra; only the profile-edit intent below makes Top
    // open on ProfileEditFragment.
    assertNull(back.getStringExtra("activity"));
    assertTrue(photo.isFinishing());

    open();
    photo.onBackPressed();
    assertEquals(TopActivity.class.getName(), startedBy(photo).getComponent().getClassName());
    assertTrue(photo.isFinishing());

    open();
    click(R.id.profile_edit_button);
    Intent edit = startedBy(photo);
    assertTrue(photo.isFinishing());
    // Building Top from the edit intent must land on the profile screen, with the profile icon
    // marked and home unmarked.
    TopActivity top = Robolectric.buildActivity(TopActivity.class, edit).setup().get();
    waitFor(() -> top.findViewById(R.id.menu_profile_icon) != null);
    assertTrue(top.getSupportFragmentManager().findFragmentById(R.id.main_content_layout)
        instanceof ProfileEditFragment);
    assertEquals(R.drawable.menu_profile_on, shadowOf(((ImageView) top.findViewById(
        R.id.menu_profile_icon)).getDrawable()).getCreatedFromResId());
    assertEquals(R.drawable.menu_home_action, shadowOf(((ImageView) top.findViewById(
        R.id.menu_home_icon)).getDrawable()).getCreatedFromResId());
    assertFalse(top.isFinishing());
  }
}
