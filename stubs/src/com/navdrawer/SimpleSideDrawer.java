/*
 * Stand-in for the SimpleSideDrawer library (com.navdrawer): the left menu is inflated into the
 * activity's content frame, over the content, hidden until toggleLeftDrawer shows it. Its views
 * are found with the activity's findViewById.
 */
package com.navdrawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SimpleSideDrawer {

  private final Activity _activity;
  private View _leftBehindView;

  public SimpleSideDrawer(Activity activity) {
    _activity = activity;
  }

  /** Inflates the menu layout, hidden, as the last child of the content frame. */
  public View setLeftBehindContentView(int leftBehindLayout) {
    ViewGroup content = (ViewGroup) _activity.findViewById(android.R.id.content);
    _leftBehindView = LayoutInflater.from(_activity).inflate(leftBehindLayout, content, false);
    _leftBehindView.setVisibility(View.GONE);
    content.addView(_leftBehindView);
    return _leftBehindView;
  }

  /** Shows the menu when hidden, hides it when shown. */
  public void toggleLeftDrawer() {
    _leftBehindView.setVisibility(
        _leftBehindView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
  }
}
