/*
 * Tests the topic list in Top: switching between the worldwide and own-area tabs, paging on
 * scroll, showing the list view again after a failed load, and dropping replies that arrive for a
 * tab no longer checked. Most checks wait until shown() equals an expected list of topic hashes,
 * which waits for the network round trip and also requires the list to be visible. Two helpers
 * reach private state by reflection: server() reads StubServer's static fields, and waitForQuiet()
 * watches the app's Volley queue until no request is in flight.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;
import jp.alvenor.bijinpass.api.ApiUtils;
import jp.alvenor.bijinpass.api.data.TopicModels;

public class TopicListFragmentTest extends AppTestCase {

  /** Seed topics newest first: all of them, and the reporter's division (kanto). */
  private static final List<String> WORLDWIDE = hashes(4, 6, 3, 5, 2);
  private static final List<String> KANTO = hashes(4, 3, 2, 1);

  private TopActivity _top;

  /** Signs the reporter in, opens Top and, once Home has built the menu, the offer item. */
  static TopActivity openTopics() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
    waitFor(() -> top.getLocation() != null && top.findViewById(R.id.menu_offer_icon) != null);
    top.findViewById(R.id.slide_menu_button).performClick();
    top.findViewById(R.id.menu_offer_icon).performClick();
    waitFor(() -> list(top) != null && shown(top).equals(WORLDWIDE));
    return top;
  }

  static ListView list(TopActivity top) {
    View view = top.findViewById(R.id.topic_list_pull_refresh);
    // Returns null until the topic fragment's view exists, so waits can call it before the tab has
    // opened.
    return view == null ? null : ((PullToRefreshListView) view).getRefreshableView();
  }

  /** The hashes of the topics the list holds, in order. */
  private static List<String> items(TopActivity top) {
    List<String> hashes = new ArrayList<String>();
    ListAdapter adapter = list(top).getAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      // Skips adapter items that are not topics; a missing adapter gives an empty list.
      if (adapter.getItem(i) instanceof TopicModels) {
        hashes.add(((TopicModels) adapter.getItem(i)).getHash());
      }
    }
    return hashes;
  }

  /** The topics the list holds while it is shown, else none. */
  static List<String> shown(TopActivity top) {
    boolean visible = top.findViewById(R.id.topic_list_layout).getVisibility() == View.VISIBLE
        && top.findViewById(R.id.topic_list_pullrefresh_layout).getVisibility() == View.VISIBLE;
    // Returning an empty list while hidden means a wait on equality also waits for both layouts to
    // be visible.
    return visible ? items(top) : new ArrayList<String>();
  }

  private static List<String> hashes(int... numbers) {
    List<String> hashes = new ArrayList<String>();
    for (int n : numbers) {
      // hashes(4, 6) gives the fixed prefix with 4 appended, then the prefix with 6, so the digit
      // order sets the expected list order.
      hashes.add("7a0e2c4f6b8d000" + n);
    }
    return hashes;
  }

  private void check(int radio) {
    _top.findViewById(radio).performClick();
  }

  /** Scrolls the list onto its last row, as a user pulling at its end. */
  private void scrollToEnd() {
    ListView list = list(_top);
    // Selecting the last row is how the test brings the list to its end; idling lets the list's
    // scroll handling run.
    list.setSelection(list.getCount() - 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Object server(String field) throws Exception {
    Field f = StubServer.class.getDeclaredField(field);
    f.setAccessible(true);
    // get(null) reads a static field, so the name must be a static member of StubServer.
    return f.get(null);
  }

  /** Waits until every request of the app's queue has been answered and its reply run. */
  private static void waitForQuiet() throws Exception {
    Field f = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
    f.setAccessible(true);
    // Relies on newRequestQueueBySSL(app()) returning the queue the app sends on; mCurrentRequests
    // holds each request until it finishes.
    Collection<?> current = (Collection<?>) f.get(ApiUtils.newRequestQueueBySSL(app()));
    waitFor(() -> {
      // Volley guards this set with its own monitor, so reading it under the same lock avoids
      // racing the network threads.
      synchronized (current) {
        return current.isEmpty();
      }
    });
  }

  @Test
  public void opensOnWorldwideAndSwitchesBetweenTheTabs() throws Exception {
    _top = openTopics();
    assertTrue(((RadioButton) _top.findViewById(R.id.topic_radio_worldwide)).isChecked());
    View row = list(_top).getChildAt(1);
    assertEquals("2026-02-08 10:00:00",
        ((TextView) row.findViewById(R.id.topic_list_date)).getText().toString());
    assertEquals("関東の日帰り旅",
        ((TextView) row.findViewById(R.id.topic_list_title)).getText().toString());
    assertEquals("電車で行ける日帰り旅を紹介してください。",
        ((TextView) row.findViewById(R.id.topic_list_body)).getText().toString());

    check(R.id.topic_radio_local);
    waitFor(() -> shown(_top).equals(KANTO));
    check(R.id.topic_radio_worldwide);
    waitFor(() -> shown(_top).equals(WORLDWIDE));
  }

  @Test
  public void scrollingToTheEndAppendsTheCheckedTabsNextPage() throws Exception {
    // Two older kanto topics give the own-area list a second page too.
    JsonObject state = (JsonObject) server("state");
    for (int n = 7; n <= 8; n++) {
      // Adds kanto topics 7 and 8. The created_at day digit 9 - n is 2 for topic 7 and 1 for topic
      // 8, so 7 is a day newer and 8 sorts last.
      state.getAsJsonArray("topics").add(JsonParser.parseString("{\"hash\": \"7a0e2c4f6b8d000" + n
          + "\", \"status\": \"published\", \"title\": \"t" + n + "\", \"description\": \"d\","
          + " \"category\": \"event\", \"division\": \"kanto\", \"group\": \"topic.kanto\","
          + " \"tags\": [], \"created_at\": \"2025-12-2" + (9 - n) + "T10:00:00+09:00\","
          + " \"updated_at\": \"2025-12-20T10:00:00+09:00\"}"));
    }
    _top = openTopics();
    scrollToEnd();
    // A page holds five topics: the first worldwide page is 4, 6, 3, 5, 2 and the second appends
    // 1, 7, 8.
    waitFor(() -> shown(_top).equals(hashes(4, 6, 3, 5, 2, 1, 7, 8)));

    check(R.id.topic_radio_local);
    // The own-area first page fills its fifth slot with 7, leaving only 8 for page two.
    waitFor(() -> shown(_top).equals(hashes(4, 3, 2, 1, 7)));
    scrollToEnd();
    waitFor(() -> shown(_top).equals(hashes(4, 3, 2, 1, 7, 8)));

    // Back on worldwide the paging starts again from page 2.
    check(R.id.topic_radio_worldwide);
    waitFor(() -> shown(_top).equals(WORLDWIDE));
    scrollToEnd();
    waitFor(() -> shown(_top).equals(hashes(4, 6, 3, 5, 2, 1, 7, 8)));
  }

  @Test
  public void aTabWhoseLoadFailsShowsTheListAgain() throws Exception {
    _top = openTopics();
    View list = _top.findViewById(R.id.topic_list_pullrefresh_layout);
    // With the server stopped, every tab load fails; the finally block restarts it so later tests
    // still have a server.
    StubServer.stop();
    try {
      for (int radio : new int[] {R.id.topic_radio_local, R.id.topic_radio_worldwide}) {
        check(radio);
        // Waits until the failed request has left the queue, so the visibility check sees the
        // state after the error was handled.
        waitForQuiet();
        assertEquals(View.VISIBLE, list.getVisibility());
      }
    } finally {
      StubServer.start();
    }
  }

  /** Runs the action while the server is held, then waits until its reply waits on the main looper. */
  private static void holdReply(Object lock, Runnable action) throws Exception {
    waitForQuiet();
    // While LOCK is held the server does not answer. Idling inside the block runs the click's own
    // work, so only the reply is left pending.
    synchronized (lock) {
      action.run();
      shadowOf(Looper.getMainLooper()).idle();
    }
    long end = System.currentTimeMillis() + 10000;
    // After release, polls every 10 ms for up to 10 s until a task is queued on the main looper,
    // which is taken as the reply. The task is not run here, so the caller can act before it.
    while (shadowOf(Looper.getMainLooper()).isIdle()) {
      assertTrue("no reply", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  @Test
  public void aReplyForATabNoLongerCheckedIsDropped() throws Exception {
    _top = openTopics();
    Object lock = server("LOCK");
    // The local first page arrives after worldwide is checked again.
    holdReply(lock, () -> check(R.id.topic_radio_local));
    synchronized (lock) {
      // Worldwide is checked while the local reply is still held, so when that reply lands the
      // list must keep the worldwide topics.
      check(R.id.topic_radio_worldwide);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(WORLDWIDE, items(_top));
    }
    waitFor(() -> shown(_top).equals(WORLDWIDE));

    // The worldwide next page arrives after local is checked.
    holdReply(lock, this::scrollToEnd);
    synchronized (lock) {
      // The same race the other way: the held reply is worldwide's second page, and once local is
      // checked it must not be appended.
      check(R.id.topic_radio_local);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(WORLDWIDE, items(_top));
    }
    waitFor(() -> shown(_top).equals(KANTO));
  }
}
