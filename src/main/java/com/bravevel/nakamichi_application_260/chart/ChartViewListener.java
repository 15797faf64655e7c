/*
 * Receives a dragged marker's new gain or frequency on each touch move.
 */
package com.bravevel.nakamichi_application_260.chart;

public interface ChartViewListener {

    void onGainChanged(float gain);

    void onFilterFrequencyChanged(float frequency);

    void onFrequencyChanged(float frequency);
}
