/*
 * Fills WebViewFragment's flipper and tab bar fields from the inflated layout; findRequiredView
 * throws if either id is missing. unbind sets both fields back to null.
 */
package com.welnevel.videodownloader.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.free.video.save.app.R;

public class WebViewFragment$$ViewBinder<T extends WebViewFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webviewFlipper, "field 'mFlipper'");
    target.mFlipper = finder.castView(view, R.id.webviewFlipper, "field 'mFlipper'");
    view = finder.findRequiredView(source, R.id.tabbar, "field 'mTabBar'");
    target.mTabBar = finder.castView(view, R.id.tabbar, "field 'mTabBar'");
  }

  @Override public void unbind(T target) {
    target.mFlipper = null;
    target.mTabBar = null;
  }
}
