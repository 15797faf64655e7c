/*
 * Stores max and progress and invalidates on each change. onDraw then works out the arc rectangle
 * and stroke from the view's current size and draws the track with the progress arc on top.
 */
package com.bravevel.nakamichi_application_260.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravevel.nakamichi_application_260.R;

/**
 * Arc bar around a knob: a track over the knob's 270 degree range, from the lower left clockwise
 * to the lower right, filled in proportion to progress / max. Values outside 0..max are clamped.
 */
public class ProgressBarView extends View {
    private int max = 100;
    private int progress = 0;
    private Paint trackPaint, progressPaint;
    private RectF arcRect = new RectF();

    public ProgressBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(getResources().getColor(R.color.dialog_bar_track));
        progressPaint = new Paint(trackPaint);
        progressPaint.setColor(getResources().getColor(R.color.dialog_bar_progress));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke scales with the view, 1/14 of the smaller side.
        float stroke = size / 14;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        // A stroke is centred on its path, so the rectangle is inset by half the stroke on each
        // side to keep the arc inside the view; for a 280 by 280 view the stroke is 20 and the
        // rectangle runs from 10 to 270.
        arcRect.set((getWidth() - size + stroke) / 2, (getHeight() - size + stroke) / 2,
                (getWidth() + size - stroke) / 2, (getHeight() + size - stroke) / 2);
        // Start 135 and sweep 270 match KnobView's START and range, so the bar lines up with a
        // knob drawn at the same centre.
        canvas.drawArc(arcRect, 135, 270, false, trackPaint);
        // A max of 0 or below gives an empty arc instead of dividing by zero. With max 100,
        // progress 25 sweeps 67.5 degrees and progress 150 is clamped to the full 270.
        float share = max > 0 ? Math.max(0, Math.min(progress, max)) / (float) max : 0;
        canvas.drawArc(arcRect, 135, 270 * share, false, progressPaint);
    }
}
