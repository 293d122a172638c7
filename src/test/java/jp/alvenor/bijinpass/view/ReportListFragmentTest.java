/*
 * Tests the report list shown in TopActivity against StubServer and holds the static helpers
 * ReportEditActivityTest imports: opening Top after sign-in, opening the list, scrolling to a row,
 * reading and answering the latest dialog, and calling the API as the stored user. The list is the
 * ListView inside a PullToRefreshListView, with a header at position 0; row positions start at 1
 * and rows() unwraps the header adapter, so counts are reports only. Page 1 holds 5 reports;
 * scrolling onto its end loads a sixth from page 2.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.data.ReportModels;
import jp.alvenor.bijinpass.utils.ReportEditData;

public class ReportListFragmentTest extends AppTestCase {

  /** Signs the reporter in and opens TopActivity once home has the profile, area and picture. */
  static ActivityController<TopActivity> openTop() throws Exception {
    // Signs in before building Top, since Top reads the stored token as it opens.
    signIn(REPORTER, REPORTER_PASSWORD);
    ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup();
    // Home is ready once it has a location and either the profile has no image1 or the small
    // profile image has loaded; tests then compare against that bitmap.
    waitFor(() -> top.get().getLocation() != null
        && (top.get().getProfile().image1.isEmpty() || top.get().getProfImageS() != null));
    return top;
  }

  /** Opens the report list from the side menu and waits for its first page. */
  static ListView openList(TopActivity top) throws Exception {
    top.findViewById(R.id.menu_reportlist_icon).performClick();
    // The list layout may not exist until the menu click is handled, hence the null check before
    // reading its visibility.
    waitFor(() -> top.findViewById(R.id.report_list_layout) != null
        && top.findViewById(R.id.report_list_layout).getVisibility() == View.VISIBLE);
    return ((PullToRefreshListView) top.findViewById(R.id.report_list_pull_refresh))
        .getRefreshableView();
  }

  /** The laid-out row at a list position (the header row is 0), scrolled into view. */
  static View row(ListView list, int position) throws Exception {
    // Laid out first, so the list reports where it was before this scroll.
    waitFor(() -> !list.isLayoutRequested());
    // setSelection only requests a layout, so the row is read after that layout puts the position
    // between the first and last visible ones.
    list.setSelection(position);
    waitFor(() -> !list.isLayoutRequested() && list.getFirstVisiblePosition() <= position
        && position <= list.getLastVisiblePosition());
    // Children are indexed from the first visible position: position 5 with position 2 first
    // visible is child 3.
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  static int drawableRes(View view, int id) {
    // Gives the resource id the row's drawable was built from, which tests compare with R.drawable
    // ids.
    return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  /** The latest dialog's text: its message, or the text view the app puts in it. */
  static String dialogText() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    View view = shadowOf(dialog).getView();
    // A dialog with a custom view is expected to hold a TextView; otherwise its message is read.
    return String.valueOf(view != null ? ((TextView) view).getText() : shadowOf(dialog).getMessage());
  }

  static void answerDialog() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs what the positive click posted before the test checks the
    // result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Sends {"param":{json}} to an API path as the signed-in user. */
  static void api(String method, String path, String json) throws Exception {
    // Writes directly to StubServer with the token the app stored, bypassing the app;
    // "\"image1\":\"\"" is sent as {"param":{"image1":""}}, and anything but 200 fails the test.
    HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + path).openConnection();
    c.setRequestMethod(method);
    c.setDoOutput(true);
    c.setRequestProperty("Authorization", "Bearer " + storedToken());
    try (OutputStream out = c.getOutputStream()) {
      out.write(("{\"param\":{" + json + "}}").getBytes("UTF-8"));
    }
    assertEquals(200, c.getResponseCode());
  }

  static JsonObject serverReport(String hash) {
    // Linear search of the snapshot by hash; null when no report has it.
    for (JsonElement e : StubServer.snapshot().getAsJsonArray("reports")) {
      if (hash.equals(e.getAsJsonObject().get("hash").getAsString())) {
        return e.getAsJsonObject();
      }
    }
    return null;
  }

  private static ListAdapter rows(ListView list) {
    return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
  }

  @Test
  public void listShowsHeaderAndReportsAndAppendsTheNextPageAtItsEnd() throws Exception {
    TopActivity top = openTop().get();
    ListView list = openList(top);
    View screen = top.getWindow().getDecorView();
    // The header shows the profile name with san appended and the area.
    assertEquals("はなこsan|Tokyo", text(screen, R.id.report_list_name) + "|" + text(screen, R.id.report_list_area));
    // assertSame: the header shows the very bitmap Top loaded, not a reloaded copy.
    assertSame(top.getProfImageS(), ((BitmapDrawable) ((ImageView)
        top.findViewById(R.id.report_list_pict)).getDrawable()).getBitmap());
    assertEquals(5, rows(list).getCount());

    View first = row(list, 1);
    // Rows show the report's date and body; a report without an image keeps the picture
    // placeholder.
    assertEquals("2026-02-12 22:00:00|書きかけです。",
        text(first, R.id.report_list_date) + "|" + text(first, R.id.report_list_body));
    assertEquals(R.drawable.picture, drawableRes(first, R.id.report_list_photo));
    // Each status has its tag drawable and button label: draft → 編集, requested → 取り消し, published →
    // プレビュー.
    String[] rows = {"週末の過ごし方|tag_draft|編集", "花火大会の準備|tag_draft|編集",
        "新作コスメを試しました|tag_requested|取り消し", "鎌倉日帰り旅|tag_requested|取り消し",
        "冬のコート選び|tag_published|プレビュー"};
    for (int i = 1; i <= 5; i++) {
      View r = row(list, i);
      assertEquals(rows[i - 1], text(r, R.id.report_list_title) + "|" + top.getResources()
          .getResourceEntryName(drawableRes(r, R.id.report_list_status)) + "|" + text(r, R.id.report_list_button_text));
    }
    // Scrolling onto the last row is the pull that loads page 2.
    waitFor(() -> rows(list).getCount() == 6);
    // Page 2's report is appended as item 5 of the unwrapped adapter.
    assertEquals("表参道の新しいカフェ", ((ReportModels) rows(list).getItem(5)).getTitle());
    row(list, 4);
    // Row 4's photo changes from the placeholder once its image has loaded.
    waitFor(() -> drawableRes(list.getChildAt(4 - list.getFirstVisiblePosition()),
        R.id.report_list_photo) != R.drawable.picture);
  }

  @Test
  public void headerWithoutPictureShowsThePlaceholderOfTheLevel() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    // With image1 emptied, the header uses the noimg placeholder; after the level changes to
    // entry, noimg_entry.
    api("POST", "/api/profile/update", "\"image1\":\"\"");
    TopActivity top = openTop().get();
    openList(top);
    assertEquals(R.drawable.noimg, drawableRes(top.getWindow().getDecorView(), R.id.report_list_pict));

    api("POST", "/api/profile/update", "\"bijin_pass_level\":\"entry\"");
    TopActivity entry = openTop().get();
    openList(entry);
    assertEquals(R.drawable.noimg_entry, drawableRes(entry.getWindow().getDecorView(), R.id.report_list_pict));
  }

  @Test
  public void comingBackReloadsPageOneAndTheNextPullAsksForPageTwo() throws Exception {
    ActivityController<TopActivity> top = openTop();
    ListView list = openList(top.get());
    row(list, 5);
    waitFor(() -> rows(list).getCount() == 6);

    ListAdapter before = rows(list);
    // Resuming Top builds a new adapter holding page 1 only, 5 reports.
    top.pause().resume();
    waitFor(() -> rows(list) != before && rows(list).getCount() == 5);
    // The next pull loads page 2 again, so the resume restarted paging at page 1.
    row(list, 5);
    waitFor(() -> rows(list).getCount() == 6);
    assertEquals("表参道の新しいカフェ", ((ReportModels) rows(list).getItem(5)).getTitle());
  }

  @Test
  public void rowActionsOpenEditPreviewOrBrowserAndCancelARequest() throws Exception {
    TopActivity top = openTop().get();
    ListView list = openList(top);

    View draft = row(list, 1);
    // Tapping a row opens the preview with the report's model as an extra; row 1 holds
    // d1a0c3e5f7b90006.
    list.performItemClick(draft, 1, list.getItemIdAtPosition(1));
    Intent preview = startedBy(top);
    assertEquals(ReportPreviewActivity.class.getName(), preview.getComponent().getClassName());
    assertEquals("d1a0c3e5f7b90006", ((ReportModels) preview.getSerializableExtra(
        top.getString(R.string.key_reportlist))).getHash());

    // The same draft row's button opens the editor with a ReportEditData wrapping that report.
    draft.findViewById(R.id.report_list_button).performClick();
    Intent edit = startedBy(top);
    assertEquals(ReportEditActivity.class.getName(), edit.getComponent().getClassName());
    assertEquals("d1a0c3e5f7b90006", ((ReportEditData) edit.getSerializableExtra(
        top.getString(R.string.key_report_edit_data))).getReportModels().getHash());

    // Row 3 is requested, so its button asks whether to cancel the request; yes sets it back to
    // draft on the server.
    row(list, 3).findViewById(R.id.report_list_button).performClick();
    assertEquals(top.getString(R.string.report_list_draft_dialog_message), dialogText());
    answerDialog();
    waitFor(() -> dialogText().equals(top.getString(R.string.report_list_draft_dialog_finish)));
    assertEquals("draft", serverReport("d1a0c3e5f7b90004").get("status").getAsString());
    ListAdapter before = rows(list);
    // Answering the finish dialog reloads the list, where row 3 now shows tag_draft.
    answerDialog();
    waitFor(() -> rows(list) != before && rows(list).getCount() == 5);
    assertEquals(R.drawable.tag_draft, drawableRes(row(list, 3), R.id.report_list_status));

    // Row 5 is published, so its button opens the report page in a browser at /report/ followed by
    // its hash.
    row(list, 5).findViewById(R.id.report_list_button).performClick();
    Intent browser = startedBy(top);
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(StubServer.BASE + "/report/d1a0c3e5f7b90002", browser.getDataString());
  }
}
