/*
 * Draws a filled circle with a short pointer line and turns touch positions into a knob angle held
 * in currentAngle. onTouchEvent maps each down or move point to an angle, redraws and notifies the
 * listener, while setCurrentAngle clamps a value set from code and only redraws. onDraw reads
 * nothing but currentAngle, so both paths show through the same pointer.
 */
package com.bravevel.nakamichi_application_260.usuraknob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravevel.nakamichi_application_260.R;

/**
 * Round knob turned by touch. Angles run clockwise from 0 at the lower left to 270 at the lower
 * right; the finger's direction from the centre sets the angle, and a touch in the gap at the
 * bottom goes to the nearer end. Only touches report to the listener, setCurrentAngle does not.
 */
public class KnobView extends View {
    /**
     * Screen direction of angle 0, in degrees clockwise from three o'clock.
     */
    private static final float START = 135;
    /**
     * Knob angles, not screen angles: both setCurrentAngle and the touch code keep currentAngle
     * between minAngle and maxAngle.
     */
    private float minAngle = 0;
    private float maxAngle = 270;
    private float currentAngle = 0;
    private OnAngleChangeListener listener;
    private Paint bodyPaint, pointerPaint;

    public KnobView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bodyPaint.setColor(getResources().getColor(R.color.dialog_knob_body));
        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setColor(getResources().getColor(R.color.dialog_knob_pointer));
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setListener(OnAngleChangeListener listener) {
        this.listener = listener;
    }

    public float getMinAngle() {
        return minAngle;
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    public void setCurrentAngle(float angle) {
        // Clamps before storing, so 300 becomes 270 and -10 becomes 0.
        currentAngle = Math.max(minAngle, Math.min(maxAngle, angle));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Fits the body into the smaller half-size with a 20 percent margin, so the circle stays
        // round in a view that is not square.
        float radius = Math.min(cx, cy) * 0.8f;
        canvas.drawCircle(cx, cy, radius, bodyPaint);
        // Adding START turns the knob angle into a screen direction: 0 gives 135 degrees (lower
        // left, as screen y points down) and 270 gives 405, the same as 45 (lower right).
        double rad = Math.toRadians(START + currentAngle);
        pointerPaint.setStrokeWidth(radius / 8);
        // A tick near the rim, clear of the value text in the middle.
        canvas.drawLine(cx + (float) Math.cos(rad) * radius * 0.6f, cy + (float) Math.sin(rad) * radius * 0.6f,
                cx + (float) Math.cos(rad) * radius * 0.9f, cy + (float) Math.sin(rad) * radius * 0.9f, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Up, cancel and every other action are consumed without changing the angle.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        // Keeps a scrolling parent from taking the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        // atan2 of the screen offsets gives -180 to 180 degrees, clockwise from three o'clock.
        double direction = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        // Subtracting START turns the direction back into a knob angle, and adding 720 keeps the
        // value positive before the modulo. Finger straight up: (-90 - 135 + 720) % 360 = 135, the
        // middle of the range.
        float angle = (float) ((direction - START + 720) % 360);
        if (angle > maxAngle) {
            // Angles from 270 to 360 fall in the bottom gap, and the midpoint (270 + 360) / 2 =
            // 315 splits it. Straight down gives exactly 315 and goes to maxAngle; anything above
            // 315 is nearer to 0 going round, so it goes to minAngle.
            angle = angle > (maxAngle + 360) / 2 ? minAngle : maxAngle;
        }
        // Notifies only on a real change, so repeated moves at the same angle don't resend the
        // value.
        if (angle != currentAngle) {
            currentAngle = angle;
            invalidate();
            if (listener != null) {
                listener.onAngleChanged(angle);
            }
        }
        // Returning true for every action keeps this view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
}
