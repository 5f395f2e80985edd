/*
 * Turns the values given to its setters into one chart view: build() makes a vertical LinearLayout
 * with one horizontal row per entry, holding a fixed-width label, a colored bar and a fixed-width
 * value. Each bar's length is its value scaled against a total across the pixels left after
 * padding and the two text columns. The total is either the one set or, when that is not positive,
 * the largest entry value. build() uses the context for every view, every color and every dp
 * conversion, so setContext must be called before build.
 */
package com.brirorix.instateam.chart;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a horizontal bar chart as a view: one row per entry with its label, a bar whose length is
 * the entry's share of the total value, and the value.
 */
public class BarListBuilder {

    /**
     * Sizes in dp, turned into pixels by dp() at build time so they follow the screen density.
     */
    private static final int BAR_HEIGHT_DP = 20;
    private static final int LABEL_WIDTH_DP = 40;
    private static final int VALUE_WIDTH_DP = 40;

    private Context context;
    private List<BarEntry> entries = new ArrayList<>();
    /**
     * Stays 0 unless set; build() then derives the total from the entries.
     */
    private int totalValue;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Outer width including padding; left at 0, the bar space clamps to 0 and every bar is drawn
     * with zero length.
     */
    private int width;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setEntries(List<BarEntry> entries) {
        // A null list becomes an empty one, so build() then returns a chart holding only its
        // padding and no rows.
        this.entries = entries != null ? entries : new ArrayList<BarEntry>();
    }

    /** The value of a full-length bar; when 0, the largest entry value is used. */
    public void setTotalValue(int totalValue) {
        this.totalValue = totalValue;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    /** The chart's width in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    public View build() {
        LinearLayout chart = new LinearLayout(context);
        chart.setOrientation(LinearLayout.VERTICAL);
        chart.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        int total = totalValue;
        // With no positive total set, the largest entry value is used; if every value is 0 or
        // below, or there are no entries, total stays at 0 or below and all bars get length 0.
        if (total <= 0) {
            for (BarEntry entry : entries) {
                total = Math.max(total, entry.value);
            }
        }
        int labelWidth = dp(LABEL_WIDTH_DP);
        int valueWidth = dp(VALUE_WIDTH_DP);
        // Example: width 1080 px, 16 px padding on each side, density 2.625: label and value
        // columns are 105 px each, leaving 1080 - 32 - 210 = 838 px for bars; a negative remainder
        // clamps to 0.
        int barSpace = Math.max(0, width - paddingLeft - paddingRight - labelWidth - valueWidth);

        for (BarEntry entry : entries) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));

            TextView label = new TextView(context);
            label.setText(entry.label);
            row.addView(label, new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

            View bar = new View(context);
            bar.setBackgroundColor(context.getResources().getColor(entry.colorRes));
            // The product is taken in long so barSpace times value cannot overflow int; negative
            // values draw as 0. Example: barSpace 838, value 30, total 60 gives 419 px.
            int barLength = total > 0 ? (int) ((long) barSpace * Math.max(0, entry.value) / total) : 0;
            row.addView(bar, new LinearLayout.LayoutParams(barLength, dp(BAR_HEIGHT_DP)));

            TextView value = new TextView(context);
            value.setText(String.valueOf(entry.value));
            value.setPadding(dp(4), 0, 0, 0);
            row.addView(value, new LinearLayout.LayoutParams(valueWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

            chart.addView(row);
        }
        return chart;
    }

    private int dp(int value) {
        // applyDimension returns a float and the cast truncates, e.g. 4 dp at density 2.625 is
        // 10.5, giving 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
