package com.brirorix.instateam.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose owner decides whether its content can still scroll up, so the pull to
 * refresh starts only when the list is at its top, whatever view holds the list.
 */
public class GeneralSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface OnChildScrollUpListener {
        /** True while the content can scroll further up (no refresh gesture then). */
        boolean canScrollUp();
    }

    private OnChildScrollUpListener onChildScrollUpListener;

    public GeneralSwipeRefreshLayout(Context context) {
        super(context);
    }

    public GeneralSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        this.onChildScrollUpListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        if (onChildScrollUpListener != null) {
            return onChildScrollUpListener.canScrollUp();
        }
        return super.canChildScrollUp();
    }
}
