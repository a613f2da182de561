/*
 * Replacement for the dashboard layout of the app maker's widget library, which can't be had: a
 * vertical LinearLayout that holds the dashboard items in order. The layout puts it in a
 * ScrollView.
 */
package com.andromo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrollableDashboardLayout extends LinearLayout {
    public ScrollableDashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
