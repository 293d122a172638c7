/*
 * Follows a topic from the list into TopicDetailActivity and on into a report about that topic.
 * openDetail() reuses TopicListFragmentTest to reach the topic list, taps a row's continue link
 * and builds the detail from the intent that tap started. One test checks the detail's fields and
 * its back button. The other posts a report from the detail, then finds the result in the stub
 * server's state and near the top of the report list.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.data.ReportModels;
import jp.alvenor.bijinpass.utils.SpinnerKeyValue;

public class TopicDetailActivityTest extends AppTestCase {

  private static String text(android.app.Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Opens the topic list from Top and taps the continue link of the fifth row (都内のおすすめランチ,
   * whose update time differs from its creation time); returns the detail it opens.
   */
  private static TopicDetailActivity openDetail(TopActivity top) throws Exception {
    ListView list = TopicListFragmentTest.list(top);
    // getView builds a fresh row for adapter position 5 outside the list's own layout, so its
    // continue link can be clicked whether or not the row is on screen.
    View row = list.getAdapter().getView(5, null, list);
    row.findViewById(R.id.topic_list_continue).performClick();
    Intent intent = startedBy(top);
    assertEquals(TopicDetailActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
  }

  @Test
  public void continueLinkOpensTheTopicAndBackFinishesIt() throws Exception {
    TopicDetailActivity detail = openDetail(TopicListFragmentTest.openTopics());
    assertEquals("2026-01-16 12:30:00", text(detail, R.id.topic_detail_date));
    assertEquals("都内のおすすめランチ", text(detail, R.id.topic_detail_title));
    assertEquals("1000円以内のランチを教えてください。", text(detail, R.id.topic_detail_body));

    detail.findViewById(R.id.topic_detail_back).performClick();
    assertTrue(detail.isFinishing());
  }

  @Test
  public void writeLinkPostsAReportOnTheTopic() throws Exception {
    TopActivity top = TopicListFragmentTest.openTopics();
    TopicDetailActivity detail = openDetail(top);
    detail.findViewById(R.id.topic_detail_write).performClick();
    Intent intent = startedBy(detail);
    assertEquals(ReportEditActivity.class.getName(), intent.getComponent().getClassName());
    ReportEditActivity edit = Robolectric.buildActivity(ReportEditActivity.class, intent)
        .setup().get();
    waitFor(() -> edit.findViewById(R.id.report_edit_scroll).getVisibility() == View.VISIBLE);

    // The topic's title, and its category fixed.
    assertEquals("都内のおすすめランチ", text(edit, R.id.report_edit_title));
    Spinner category = (Spinner) edit.findViewById(R.id.report_edit_category_spinner);
    // The category comes from the topic and the spinner is made unclickable, so the report stays
    // in the topic's category.
    assertEquals("gourmet", ((SpinnerKeyValue) category.getSelectedItem()).getKey());
    assertFalse(category.isClickable());

    ((EditText) edit.findViewById(R.id.report_edit_body)).setText("駅前の定食屋です。");
    nextClick();
    edit.findViewById(R.id.report_edit_post_button).performClick();
    // The first dialog confirms the post. The second, whose view holds report_edit_ok_requested,
    // reports that the request was accepted, and closing it finishes the editor.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    waitFor(() -> {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      View message = shadowOf(dialog).getView();
      return message instanceof TextView && app().getString(R.string.report_edit_ok_requested)
          .equals(((TextView) message).getText().toString());
    });
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    waitFor(edit::isFinishing);

    JsonObject created = null;
    // Finds the new report by its unique body; if none matches, created stays null and the first
    // get below fails the test.
    for (JsonElement e : StubServer.snapshot().getAsJsonArray("reports")) {
      if ("駅前の定食屋です。".equals(e.getAsJsonObject().get("body").getAsString())) {
        created = e.getAsJsonObject();
      }
    }
    // The theme is the hash of the opened topic, the last entry of the worldwide list, and a new
    // report starts as requested.
    assertEquals("7a0e2c4f6b8d0002", created.get("theme").getAsString());
    assertEquals("requested", created.get("status").getAsString());
    assertEquals("都内のおすすめランチ", created.get("title").getAsString());
    assertEquals("gourmet", created.get("category").getAsString());
    assertEquals("5f2c8e1a9b7d4c30", created.get("author").getAsString());

    // The report list shows it first.
    top.findViewById(R.id.slide_menu_button).performClick();
    top.findViewById(R.id.menu_reportlist_icon).performClick();
    // Polls until the report list exists and has more than one item, which guards getItem(1), and
    // until item 1 holds the new body.
    waitFor(() -> {
      View view = top.findViewById(R.id.report_list_pull_refresh);
      ListView list = view == null ? null : ((PullToRefreshListView) view).getRefreshableView();
      return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1
          && "駅前の定食屋です。".equals(((ReportModels) list.getAdapter().getItem(1)).getBody());
    });
  }
}
