/*
 * Drives TopActivity after sign-in: the slide menu, the menu items that depend on the user's role,
 * and the notice panel with its unread badge and list. Picking a menu item swaps the fragment in
 * main_content_layout and marks the picked icon with its _on drawable. open() signs in, builds the
 * activity and waits until home's area is visible. pick() and assertMarked() serve all the menu
 * checks, and they read the ICONS, ON and OFF arrays by one shared index.
 */
package jp.alvenor.bijinpass.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.StubServer;
import jp.alvenor.bijinpass.AppTestCase;
import jp.alvenor.bijinpass.R;

public class TopActivityTest extends AppTestCase {

  /**
   * ICONS, ON and OFF are parallel arrays: position i names an icon, the drawable it shows while
   * its screen is current, and the one it shows otherwise. All three must keep the same order and
   * length.
   */
  private static final int[] ICONS = {R.id.menu_home_icon, R.id.menu_offer_icon,
      R.id.menu_reportlist_icon, R.id.menu_profile_icon, R.id.menu_contract_icon,
      R.id.menu_setting_icon};
  private static final int[] ON = {R.drawable.menu_home_on, R.drawable.menu_offer_on,
      R.drawable.menu_reportlist_on, R.drawable.menu_profile_on, R.drawable.menu_contract_on,
      R.drawable.menu_setting_on};
  private static final int[] OFF = {R.drawable.menu_home_action, R.drawable.menu_offer_action,
      R.drawable.menu_reportlist_action, R.drawable.menu_profile_action,
      R.drawable.menu_contract_action, R.drawable.menu_setting_action};

  private TopActivity top;

  /** Signs in, opens TopActivity as login does and waits until home has loaded its area. */
  private void open(String user, String password) throws Exception {
    signIn(user, password);
    top = Robolectric.buildActivity(TopActivity.class).setup().get();
    waitFor(() -> top.findViewById(R.id.home_top_layout) != null
        && top.findViewById(R.id.home_top_layout).getVisibility() == View.VISIBLE);
  }

  private View view(int id) {
    return top.findViewById(id);
  }

  private Fragment content() {
    return top.getSupportFragmentManager().findFragmentById(R.id.main_content_layout);
  }

  private boolean menuShown() {
    // isShown is true only when the home icon and every one of its ancestors are visible, so it
    // tells whether the whole menu is open.
    return view(R.id.menu_home_icon).isShown();
  }

  /** Asserts that only the icon at index on shows its _on image. */
  private void assertMarked(int on) {
    for (int i = 0; i < ICONS.length; i++) {
      // Compares the resource each icon's drawable was created from. For on = 2, icon 2 must be
      // menu_reportlist_on and the other five must be their _action images.
      assertEquals("icon " + i, i == on ? ON[i] : OFF[i],
          shadowOf(((ImageView) view(ICONS[i])).getDrawable()).getCreatedFromResId());
    }
  }

  private void pick(int icon) {
    view(R.id.slide_menu_button).performClick();
    assertTrue(menuShown());
    view(icon).performClick();
    assertFalse(menuShown());
  }

  @Test
  public void sideMenuSwapsContentAndMarksItsIcon() throws Exception {
    open(REPORTER, REPORTER_PASSWORD);
    assertFalse(menuShown());
    view(R.id.slide_menu_button).performClick();
    assertTrue(menuShown());
    assertEquals(View.VISIBLE, view(R.id.menu_reportedita_icon).getVisibility());
    assertMarked(0);
    view(R.id.slide_menu_button).performClick();
    assertFalse(menuShown());

    // Indexed like ICONS. The contract slot is null because picking contract leaves the content
    // unchanged, as checked after the loop.
    Class<?>[] screens = {HomeFragment.class, TopicListFragment.class, ReportListFragment.class,
        ProfileEditFragment.class, null, SettingsFragment.class};
    // The loop ends on home (0), so the contract and report-edit picks below start from
    // HomeFragment.
    for (int i : new int[] {1, 2, 3, 5, 0}) {
      pick(ICONS[i]);
      waitFor(() -> screens[i].isInstance(content()));
      assertMarked(i);
      settle();
    }

    pick(R.id.menu_contract_icon);
    assertMarked(4);
    assertTrue(content() instanceof HomeFragment);

    // Report edit opens as its own activity, so the mark stays where the contract pick put it, at
    // index 4.
    pick(R.id.menu_reportedita_icon);
    assertMarked(4);
    assertEquals(ReportEditActivity.class.getName(), startedBy(top).getComponent().getClassName());
  }

  @Test
  public void reportItemsAreForReportersOnly() throws Exception {
    open(ENTRY_USER, ENTRY_PASSWORD);
    for (int id : new int[] {R.id.menu_reportedita_icon, R.id.menu_offer_icon,
        R.id.menu_reportlist_icon}) {
      // For the entry user, the report-edit, offer and report-list items are GONE and take no
      // space, while profile stays visible.
      assertEquals(View.GONE, view(id).getVisibility());
    }
    assertEquals(View.VISIBLE, view(R.id.menu_profile_icon).getVisibility());
  }

  @Test
  public void noticePanelListsNoticesAndOpensThoseWithAUrl() throws Exception {
    open(REPORTER, REPORTER_PASSWORD);
    // hanako has read one of the three notices.
    TextView badge = (TextView) view(R.id.notice_num_text);
    waitFor(() -> badge.getVisibility() == View.VISIBLE);
    // The badge counts unread notices: three in total less the one already read gives 2.
    assertEquals("2", badge.getText().toString());

    view(R.id.notice_button).performClick();
    assertEquals(View.VISIBLE, view(R.id.notice_fragment_layout).getVisibility());
    assertEquals("3", ((TextView) view(R.id.nortice_daily_cheer_num)).getText().toString());
    ListView list = (ListView) view(R.id.notice_list);
    waitFor(() -> list.getAdapter() != null);
    assertEquals(3, list.getAdapter().getCount());

    // Newest first: the campaign (url), maintenance (none), renewal (url).
    shadowOf(list).performItemClick(1);
    // Tapping the row without a url starts nothing; the campaign row opens NoticeDetailActivity
    // with its url in URL_LINK.
    assertNull(startedBy(top));
    shadowOf(list).performItemClick(0);
    Intent detail = startedBy(top);
    assertEquals(NoticeDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals(StubServer.BASE + "/web/campaign", detail.getStringExtra("URL_LINK"));

    view(R.id.notice_button).performClick();
    // A second tap on the notice button hides the panel as INVISIBLE, not GONE.
    assertEquals(View.INVISIBLE, view(R.id.notice_fragment_layout).getVisibility());

    // Listing marked them read; the next screen's count call hides the badge.
    pick(R.id.menu_setting_icon);
    waitFor(() -> badge.getVisibility() == View.INVISIBLE);
  }

  @Test
  public void aLaunchWithTheTwitterCallbackStillAddsTheNoticePanel() throws Exception {
    signIn(REPORTER, REPORTER_PASSWORD);
    // The activity is launched by a VIEW intent whose custom-scheme URI carries oauth_verifier;
    // setup must still inflate the notice panel and its list.
    top = Robolectric.buildActivity(TopActivity.class, new Intent(Intent.ACTION_VIEW,
        Uri.parse("bijinpass://Top/Value/?oauth_verifier=v"))).setup().get();
    assertNotNull(view(R.id.notice_list));
  }

  @Test
  public void noticePanelHidesOnOutsideTapTopBarAndBack() throws Exception {
    open(REPORTER, REPORTER_PASSWORD);
    View panel = view(R.id.notice_fragment_layout);
    view(R.id.notice_button).performClick();
    // A tap on the frame image inside the panel must leave it open, while taps on
    // notice_top_layout, top_layout or the slide menu button each close it.
    view(R.id.nortice_frame_image).performClick();
    assertEquals(View.VISIBLE, panel.getVisibility());
    view(R.id.notice_top_layout).performClick();
    assertEquals(View.INVISIBLE, panel.getVisibility());

    view(R.id.notice_button).performClick();
    view(R.id.top_layout).performClick();
    assertEquals(View.INVISIBLE, panel.getVisibility());

    view(R.id.notice_button).performClick();
    view(R.id.slide_menu_button).performClick();
    assertEquals(View.INVISIBLE, panel.getVisibility());
    assertTrue(menuShown());
    view(R.id.slide_menu_button).performClick();

    view(R.id.notice_button).performClick();
    // The first back press only hides the open panel and keeps the activity; the second, with
    // nothing open, finishes it.
    top.onBackPressed();
    assertEquals(View.INVISIBLE, panel.getVisibility());
    assertFalse(top.isFinishing());
    top.onBackPressed();
    assertTrue(top.isFinishing());
    settle();
  }
}
