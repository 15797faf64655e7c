/*
 * Holds the geometry of one arc: its quadrant, radius, width, rotation and a center angle.
 * clampAngles turns the center and a sweep into a minimum and maximum angle kept inside that
 * quadrant's range, and the getters expose the result; setCenter must come before clampAngles,
 * which reads center.
 */
package com.bravevel.nakamichi_application_260.view;

import android.graphics.PointF;

public class ArcSegment {
    /**
     * Indexed by quadrant, so quadrant must be 0 to 3; MIN_ANGLES and MAX_ANGLES pair up to give
     * the ranges 0..90, 90..180, -90..0 and 180..270.
     */
    private static final float[] MIN_ANGLES = {0, 90, -90, 180};
    private static final float[] MAX_ANGLES = {90, 180, 0, 270};
    private PointF endPoint;
    private float maxAngle;
    private float minAngle;
    private PointF startPoint;
    private float radius;
    private float width;
    private int quadrant;
    private float rotation;
    private float center;

    public ArcSegment(int quadrant, float radius, float width) {
        startPoint = new PointF(0, 0);
        endPoint = new PointF(0, 0);
        this.quadrant = quadrant;
        this.radius = radius;
        this.width = width;
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    public float getMinAngle() {
        return minAngle;
    }

    public PointF getEndPoint() {
        return endPoint;
    }

    public PointF getStartPoint() {
        return startPoint;
    }

    public float getRotation() {
        return rotation;
    }

    public float getRadius() {
        return radius;
    }

    public float getWidth() {
        return width;
    }

    public void setCenter(float center) {
        this.center = center;
    }

    /**
     * Spreads the sweep evenly around center, then clips each end to the quadrant's bounds; for
     * example quadrant 0, center 45 and angle 120 give 45-60=-15, clipped to 0, and 45+60=105,
     * clipped to 90.
     */
    public void clampAngles(float angle) {
        this.minAngle = center - angle / 2 < MIN_ANGLES[quadrant] ? MIN_ANGLES[quadrant] : center - angle / 2;
        this.maxAngle = center + angle / 2 > MAX_ANGLES[quadrant] ? MAX_ANGLES[quadrant] :
                center + angle / 2;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
