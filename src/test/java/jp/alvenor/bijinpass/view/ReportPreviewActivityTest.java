/*
 * Drives the report preview screen the way a user reaches it: the helpers from
 * ReportListFragmentTest open TopActivity and its list, a row click makes TopActivity start an
 * intent, and that intent is replayed into a newly built ReportPreviewActivity. The tests then
 * read the preview's views by resource id, check category, title, body and the picture frame, and
 * check that the back button finishes the screen.
 */
package jp.alvenor.bijinpass.view;

import static jp.alvenor.bijinpass.view.ReportListFragmentTest.openList;
import static jp.alvenor.bijinpass.view.ReportListFragmentTest.openTop;
import static jp.alvenor.bijinpass.view.ReportListFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

public class ReportPreviewActivityTest extends AppTestCase {

  /** Taps the row at a list position and opens the preview it starts. */
  private static ReportPreviewActivity tapRow(int position) throws Exception {
    TopActivity top = openTop().get();
    ListView list = openList(top);
    // The third argument is the adapter's item id at that position, so the listener gets the same
    // id a real tap would pass.
    list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    // startedBy(top) gives the intent TopActivity asked to start, and building the preview from it
    // carries the tapped report into the new screen.
    return Robolectric.buildActivity(ReportPreviewActivity.class, startedBy(top)).setup().get();
  }

  private static String text(ReportPreviewActivity preview, int id) {
    return ((TextView) preview.findViewById(id)).getText().toString();
  }

  @Test
  @Config(qualifiers = "ja-rJP")
  public void previewShowsTheReportWithItsPictureScaledToTheScreenWidth() throws Exception {
    ReportPreviewActivity preview = tapRow(4);
    assertEquals("旅行", text(preview, R.id.report_preview_category));
    assertEquals("鎌倉日帰り旅", text(preview, R.id.report_preview_title));
    assertEquals("朝早く出ると空いています。", text(preview, R.id.report_preview_body));

    ImageView picture = (ImageView) preview.findViewById(R.id.report_preview_pict);
    // The picture appears later than the text, so its sizes are read only once the view has become
    // visible.
    waitFor(() -> picture.getVisibility() == View.VISIBLE);
    Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
    // The expected width is the display width less 20 pixels, and the height keeps the 800/600
    // ratio the test expects. For example, a 480-wide display gives 460 wide and 460*800/600 = 613
    // high, with integer division dropping the fraction.
    int width = preview.getWindowManager().getDefaultDisplay().getWidth() - 20;
    assertEquals(width, bitmap.getWidth());
    assertEquals(width * 800 / 600, bitmap.getHeight());
    View frame = preview.findViewById(R.id.report_preview_pict_layout);
    // The enclosing frame must be sized to exactly the bitmap, not only the image view inside it.
    assertEquals(width, frame.getLayoutParams().width);
    assertEquals(bitmap.getHeight(), frame.getLayoutParams().height);

    preview.findViewById(R.id.report_preview_back).performClick();
    assertTrue(preview.isFinishing());
  }

  @Test
  public void previewOfAReportWithoutPictureHasNoPictureFrame() throws Exception {
    ReportPreviewActivity preview = tapRow(1);
    assertEquals("lifestyle", text(preview, R.id.report_preview_category));
    assertEquals("週末の過ごし方", text(preview, R.id.report_preview_title));
    // For this row the whole frame is GONE rather than shown empty.
    assertEquals(View.GONE, preview.findViewById(R.id.report_preview_pict_layout).getVisibility());
  }
}
