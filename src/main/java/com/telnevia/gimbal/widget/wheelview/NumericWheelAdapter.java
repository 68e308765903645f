package com.telnevia.gimbal.widget.wheelview;

import android.content.Context;

import java.util.Locale;

/**
 * The numbers from min to max for a WheelView, each printed with the given format.
 */
public class NumericWheelAdapter {
    private final int min;
    private final int max;
    private final String format;
    private String label = "";

    public NumericWheelAdapter(Context context, int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format;
    }

    /**
     * Text shown after each number on the wheel; it is not part of getItemText.
     */
    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    public String getLabel() {
        return label;
    }

    public int getItemsCount() {
        return max - min + 1;
    }

    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return String.format(Locale.US, format, min + index);
    }
}
