/*
 * A RecyclerView subclass with only the two standard constructors, so it behaves as RecyclerView;
 * the attribute-set constructor is the one layout inflation calls.
 */
package com.brirorix.instateam.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The RecyclerView that the app's layouts use.
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
