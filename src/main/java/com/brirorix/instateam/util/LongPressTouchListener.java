/*
 * Turns raw touches on a RecyclerView into item taps and long presses. Each intercepted event over
 * a child is fed to a GestureDetector, and its callbacks report onItemClick or onItemLongClick
 * with the child view and its position.
 */
package com.brirorix.instateam.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LongPressTouchListener implements RecyclerView.OnItemTouchListener {

    private ItemClickListener listener;
    private GestureDetector gestureDetector;

	public LongPressTouchListener(final Context context, final RecyclerView recyclerView, ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
			@Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

			@Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && LongPressTouchListener.this.listener != null) {
                    LongPressTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                }
            }
        });
    }

	@Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector only sees events that land on a child while a listener is set. Returning
        // false leaves scrolling and child touch handling to the RecyclerView.
        if(child!=null &&  listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildPosition(child));
        }
        return false;
    }

	@Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

	}

	public interface ItemClickListener{
        void onItemLongClick(View child, int position);
        void onItemClick(View child, int position);
    }

}
