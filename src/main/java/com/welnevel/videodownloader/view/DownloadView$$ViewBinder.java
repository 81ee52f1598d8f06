/*
 * Connects a DownloadView to the child views of its inflated layout. Each resource id is looked up
 * as an optional view and cast into the matching field. The six action buttons get click listeners
 * that forward to the target's onTryAgain, onSave, onSend, onView, onDelete and onShare methods.
 * The ok and error status colours are then read from resources. unbind clears every view field so
 * the row no longer holds its children.
 */
package com.welnevel.videodownloader.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.free.video.save.app.R;

/**
 * The type parameter lets the same binder fill fields on DownloadView or any subclass that
 * inherits these fields and handlers.
 */
public class DownloadView$$ViewBinder<T extends DownloadView> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // findOptionalView with a null description returns null instead of failing when the id is not
    // in the layout, so any field below may be left null.
    view = finder.findOptionalView(source, R.id.download_icon, null);
        target.mIcon = finder.castView(view, R.id.download_icon, "field 'mIcon'");
    view = finder.findOptionalView(source, R.id.download_progress, null);
        target.mProgressPie = finder.castView(view, R.id.download_progress, "field 'mProgressPie'");
    view = finder.findOptionalView(source, R.id.download_title, null);
        target.mTitle = finder.castView(view, R.id.download_title, "field 'mTitle'");
    view = finder.findOptionalView(source, R.id.download_status, null);
        target.mStatus = finder.castView(view, R.id.download_status, "field 'mStatus'");
    view = finder.findOptionalView(source, R.id.download_mimetype, null);
        target.mMime = finder.castView(view, R.id.download_mimetype, "field 'mMime'");
    view = finder.findOptionalView(source, R.id.download_save, null);
        target.mDownloadSaveButton = finder.castView(view, R.id.download_save, "field 'mDownloadSaveButton'");
    view = finder.findOptionalView(source, R.id.download_adstub, null);
        target.mAdStub = finder.castView(view, R.id.download_adstub, "field 'mAdStub'");
    view = finder.findOptionalView(source, R.id.download_date, null);
        target.mDate = finder.castView(view, R.id.download_date, "field 'mDate'");
    view = finder.findOptionalView(source, R.id.download_destination, null);
        target.mDestination = finder.castView(view, R.id.download_destination, "field 'mDestination'");
    view = finder.findOptionalView(source, R.id.download_eta, null);
        target.mETA = finder.castView(view, R.id.download_eta, "field 'mETA'");
    // The listener is attached only when the button exists, and the cast into mTryAgain happens
    // afterwards, so a missing button simply leaves the field null.
    view = finder.findOptionalView(source, R.id.button_tryagain, null);
    if (view != null) {
      // DebouncingOnClickListener ignores a click that arrives immediately after another, so a
      // double tap runs the handler only once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onTryAgain(p0);
        }
      });
    }
        target.mTryAgain = finder.castView(view, R.id.button_tryagain, "field 'mTryAgain'");
    view = finder.findOptionalView(source, R.id.button_save, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onSave(p0);
        }
      });
    }
        target.mSaveButton = finder.castView(view, R.id.button_save, "field 'mSaveButton'");
    view = finder.findOptionalView(source, R.id.button_send, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onSend(p0);
        }
      });
    }
        target.mSendButton = finder.castView(view, R.id.button_send, "field 'mSendButton'");
    view = finder.findOptionalView(source, R.id.button_view, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onView(p0);
        }
      });
    }
        target.mViewButton = finder.castView(view, R.id.button_view, "field 'mViewButton'");
    view = finder.findOptionalView(source, R.id.button_delete, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onDelete(p0);
        }
      });
    }
        target.mDeleteButton = finder.castView(view, R.id.button_delete, "field 'mDeleteButton'");
    view = finder.findOptionalView(source, R.id.button_share, null);
        // mShareButton is declared as a plain View, so the result is stored without castView, and
        // it is stored before its listener is attached.
        target.mShareButton = view;
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onShare(p0);
        }
      });
    }
    // The colours come from the context of the same source the views were found in, so they follow
    // that context's resources.
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    // These two ints are assigned here but are not reset by unbind.
    target.mColorComplete = res.getColor(R.color.download_item_status_ok);
    target.mColorError = res.getColor(R.color.download_item_status_error);
  }

  /**
   * Clears only the sixteen view fields. The click listeners stay attached to the child views, and
   * mColorComplete and mColorError keep their values.
   */
  @Override public void unbind(T target) {
    target.mIcon = null;
    target.mProgressPie = null;
    target.mTitle = null;
    target.mStatus = null;
    target.mMime = null;
    target.mDownloadSaveButton = null;
    target.mAdStub = null;
    target.mDate = null;
    target.mDestination = null;
    target.mETA = null;
    target.mTryAgain = null;
    target.mSaveButton = null;
    target.mSendButton = null;
    target.mViewButton = null;
    target.mDeleteButton = null;
    target.mShareButton = null;
  }
}
