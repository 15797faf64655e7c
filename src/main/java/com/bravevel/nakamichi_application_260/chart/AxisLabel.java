/*
 * Holds one axis tick: a numeric value that places it along the axis and the text drawn there. It
 * also keeps one default size, stored statically and so shared by every instance.
 */
package com.bravevel.nakamichi_application_260.chart;

public class AxisLabel {

    private float value;

    public static float getDefaultSize() {
        return defaultSize;
    }

    public static void applyDefaultSize(float defaultSize) {

    }

    public static void setDefaultSize(float size) { AxisLabel.defaultSize = size; }

    private String label = new String();

    private static float defaultSize;


    public String getLabel() {
        return label;
    }

    public float getValue() { return value; }

    public void setLabel(String label) { this.label = label; }

    public void setValue(float value) { this.value = value; }


}
