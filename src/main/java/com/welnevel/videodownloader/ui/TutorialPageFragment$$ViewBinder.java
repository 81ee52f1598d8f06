/*
 * Binds a TutorialPageFragment to its inflated view by looking up the required title text view and
 * image view by id and casting them into its fields. unbind nulls both fields so the fragment no
 * longer holds the views.
 */
package com.welnevel.videodownloader.ui;

import android.view.View;

import com.free.video.save.app.R;

public class TutorialPageFragment$$ViewBinder<T extends com.welnevel.videodownloader.ui.TutorialPageFragment> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    target.mTitleTextView = finder.castView((View) finder.findRequiredView(source, R.id.fragment_tutorial_page_tip, "field 'mTitleTextView'"), R.id.fragment_tutorial_page_tip, "field 'mTitleTextView'");
    target.mImageImageView = finder.castView((View) finder.findRequiredView(source, R.id.fragment_tutorial_page_image, "field 'mImageImageView'"), R.id.fragment_tutorial_page_image, "field 'mImageImageView'");
  }

  @Override public void unbind(T target) {
    target.mTitleTextView = null;
    target.mImageImageView = null;
  }
}
