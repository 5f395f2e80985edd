/*
 * Routes touches to a pinch detector and a gesture detector, which drive the zoom and offset kept
 * by ImageViewTouchBase through zoomBy, resetZoom and scrollImageBy. The pinch detector sees every
 * event first. The gesture detector gets events only while no pinch is under way, so a pinch is
 * not also read as a drag or tap.
 */
package com.brirorix.instateam.ui.widget.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A zoomable image: pinch to zoom, drag to move a zoomed image, double tap to zoom in or back out.
 * A single tap goes to the SingleTapListener.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    public interface SingleTapListener {
        void onSingleTap();
    }

    /**
     * From zoom 1, a double tap gives zoom 2 around the tap point; zoomBy still clamps the result
     * between 1 and MAX_ZOOM.
     */
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private SingleTapListener singleTapListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ImageViewTouch(Context context) {
        super(context);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setSingleTapListener(SingleTapListener listener) {
        this.singleTapListener = listener;
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is the change since the previous event, so each call multiplies
                // the current zoom; 1.1 at zoom 2 gives 2.2.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTap();
                    return true;
                }
                // Without a SingleTapListener the tap falls back to performClick, so an ordinary
                // click listener on the view still fires.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 resets to 1, so repeated double taps switch between fitted and
                // 2x.
                if (zoom > 1f) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    // Scroll distances are the previous position minus the current one, so they
                    // are negated to move the image with the finger.
                    scrollImageBy(-distanceX, -distanceY);
                    return true;
                }
                // At zoom 1 the image has nothing to pan, so drags are ignored.
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Returning true for every event keeps the rest of each touch sequence coming to this
        // view.
        return true;
    }
}
