/*
 * Keeps a draggable point's position, a fixed size and an active flag. The position starts at
 * (initialCoord, initialCoord) and reset returns it there; its per-axis getters and setters are
 * synchronized on the instance.
 */
package com.bravevel.nakamichi_application_260.view;

import android.graphics.PointF;

/**
 * 一个拖动点
 */

public class DragPoint {

    private boolean active = false;

    private float initialCoord = 50f;
    private float size = 30f;

    /**
     * Starts at (50, 50), the same point reset restores.
     */
    PointF position = new PointF(initialCoord, initialCoord);


    public float getInitialCoord() {
        return initialCoord;
    }

    public synchronized float getPositionX() {
        return position.x;
    }

    public synchronized float getPositionY() {
        return position.y;
    }

    public float getSize() {
        return size;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * 重置原点
     */
    public void reset(){
        position.set(initialCoord, initialCoord);
    }

    public synchronized void setPositionX(float x){
        this.position.x = x;
    }

    public synchronized void setPositionY(float y){
        this.position.y = y;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
