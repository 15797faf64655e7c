/*
 * Single callback that KnobView calls from its touch handling, once per change of angle.
 */
package com.bravevel.nakamichi_application_260.usuraknob;

/**
 * Receives the knob angle after a touch turned it, already clamped to the knob's range.
 */
public interface OnAngleChangeListener {

    public void onAngleChanged(float angle);
}
