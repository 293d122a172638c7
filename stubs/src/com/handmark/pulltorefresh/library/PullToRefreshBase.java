/*
 * Stand-in for the pull-to-refresh library's PullToRefreshBase (com.handmark.pulltorefresh
 * .library): a frame around the refreshable view that tells its listener when a refresh is asked
 * for, and is told by onRefreshComplete when it has ended. Only pulling from the end is offered.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

  /** Where a pull starts. */
  public enum Mode {
    PULL_FROM_END
  }

  public interface OnRefreshListener<V extends View> {
    void onRefresh(PullToRefreshBase<V> refreshView);
  }

  private final T _refreshableView;
  /** Null until setMode: no refresh is asked for before then. */
  private Mode _mode;
  private OnRefreshListener<T> _onRefreshListener;
  private boolean _refreshing;

  protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
    super(context, attrs);
    _refreshableView = refreshableView;
    addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public final T getRefreshableView() {
    return _refreshableView;
  }

  public final void setMode(Mode mode) {
    _mode = mode;
  }

  public final void setOnRefreshListener(OnRefreshListener<T> listener) {
    _onRefreshListener = listener;
  }

  /** Ends the refresh, so the next pull is reported again. */
  public final void onRefreshComplete() {
    _refreshing = false;
  }

  /** Called by the subclass when its view is pulled at its end. Ignored while refreshing. */
  protected final void onPullFromEnd() {
    if (_mode == Mode.PULL_FROM_END && _onRefreshListener != null && !_refreshing) {
      _refreshing = true;
      _onRefreshListener.onRefresh(this);
    }
  }
}
