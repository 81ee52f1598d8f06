/*
 * Connects a SaveActivity to its inflated layout. bind looks up each required view by resource id,
 * casts it into the matching field, attaches click handlers that call onSave, onCancel and
 * onPreview, and reads the interstitial ad id from string resources. unbind reverses only the view
 * assignments. bind must run after the activity's content view is set, because every lookup is
 * required.
 */
package com.welnevel.videodownloader.ui;

import android.view.View;

import com.free.video.save.app.R;

public class SaveActivity$$ViewBinder<T extends com.welnevel.videodownloader.ui.SaveActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description is only used to name the field and method in the error raised when
    // this id is missing from the layout.
    view = finder.findRequiredView(source, R.id.button_save, "field 'btnSave' and method 'onSave'");
    target.btnSave = finder.castView(view, R.id.button_save, "field 'btnSave'");
    // The same view reference is reused, so this listener goes on the save button just found, and
    // clicks reach target.onSave through a debouncing wrapper.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSave(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.button_cancel, "field 'btnCancel' and method 'onCancel'");
    target.btnCancel = finder.castView(view, R.id.button_cancel, "field 'btnCancel'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCancel(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.button_view, "field 'btnPreview' and method 'onPreview'");
    target.btnPreview = finder.castView(view, R.id.button_view, "field 'btnPreview'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onPreview(p0);
        }
      });
    target.mProgress = finder.castView((View) finder.findRequiredView(source, R.id.progress, "field 'mProgress'"), R.id.progress, "field 'mProgress'");
    target.txtFilename = finder.castView((View) finder.findRequiredView(source, R.id.filename, "field 'txtFilename'"), R.id.filename, "field 'txtFilename'");
    target.mAdStub = finder.castView((View) finder.findRequiredView(source, R.id.download_adstub, "field 'mAdStub'"), R.id.download_adstub, "field 'mAdStub'");
    target.mInterstitialID = finder.getContext(source).getResources().getString(R.string.ads_interstitial);
  }

  /**
   * Only view fields are cleared; mInterstitialID is a resource string, not a view, so it stays
   * set.
   */
  @Override public void unbind(T target) {
    target.btnSave = null;
    target.btnCancel = null;
    target.btnPreview = null;
    target.mProgress = null;
    target.txtFilename = null;
    target.mAdStub = null;
  }
}
