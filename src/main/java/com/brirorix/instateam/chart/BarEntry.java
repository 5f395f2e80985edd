package com.brirorix.instateam.chart;

/**
 * One bar of a bar list: its label, its value and the color resource it is drawn in.
 */
public class BarEntry {

    public final String label;
    public final int value;
    public final int colorRes;

    public BarEntry(String label, int value, int colorRes) {
        this.label = label;
        this.value = value;
        this.colorRes = colorRes;
    }
}
