/*
 * Stand-in for the pull-to-refresh library's PullToRefreshListView (com.handmark.pulltorefresh
 * .library): a ListView with one header row, so item positions start at 1. A pull from the end is
 * the list being scrolled onto its last row, or a drag started while the last row is shown.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

  /**
   * Whether the last row was shown at the last scroll report. It starts true, and a new adapter
   * sets it back, so a list that is shown whole is not taken as pulled.
   */
  private boolean _atEnd = true;
  /** The adapter of the last scroll report. */
  private ListAdapter _adapter;

  public PullToRefreshListView(Context context, AttributeSet attrs) {
    super(context, attrs, new ListView(context));
    ListView listView = getRefreshableView();
    listView.addHeaderView(new FrameLayout(context), null, false);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL && _atEnd) {
          onPullFromEnd();
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        if (view.getAdapter() != _adapter) {
          _adapter = view.getAdapter();
          _atEnd = true;
        }
        boolean atEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
        if (atEnd && !_atEnd) {
          onPullFromEnd();
        }
        _atEnd = atEnd;
      }
    });
  }
}
