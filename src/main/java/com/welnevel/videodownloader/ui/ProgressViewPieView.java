/*
 * ProgressBar whose onDraw skips the standard drawing and paints a single pie wedge in the
 * status-ok color. The wedge fills the view's bounds inside its padding.
 */
package com.welnevel.videodownloader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.free.video.save.app.R;

/**
 * A progress bar drawn as a pie: a filled arc from the top, clockwise.
 */
public class ProgressViewPieView extends ProgressBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressViewPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.download_item_status_ok));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Starts at -90 degrees (12 o'clock) and sweeps 360 × progress / max degrees. Math.max
        // keeps max 0 from dividing by zero. Example: progress 25 of max 100 sweeps 90 degrees,
        // ending at 3 o'clock.
        canvas.drawArc(bounds, -90, 360f * getProgress() / Math.max(getMax(), 1), true, paint);
    }
}
