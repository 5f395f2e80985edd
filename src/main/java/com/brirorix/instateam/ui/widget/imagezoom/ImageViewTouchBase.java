package com.brirorix.instateam.ui.widget.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that places its image with a matrix: the base placement follows the display type,
 * and a zoom scale and offset (set by ImageViewTouch) apply on top of it.
 */
public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** The image at its own size, centered. */
        NONE,
        /** The image scaled to fit the view, up or down. */
        FIT_TO_SCREEN,
        /** The image scaled down to fit when it is larger than the view. */
        FIT_IF_BIGGER
    }

    protected static final float MAX_ZOOM = 4f;

    private DisplayType displayType = DisplayType.FIT_IF_BIGGER;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    protected float zoom = 1f;
    protected float offsetX;
    protected float offsetY;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        if (type != displayType) {
            displayType = type;
            resetZoom();
        }
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetZoom();
        }
    }

    protected void resetZoom() {
        zoom = 1f;
        offsetX = 0f;
        offsetY = 0f;
        updateMatrix();
    }

    /** Zooms by the factor around the given view point, keeping the zoom between 1 and MAX_ZOOM. */
    protected void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float applied = newZoom / zoom;
        offsetX = focusX - (focusX - offsetX) * applied;
        offsetY = focusY - (focusY - offsetY) * applied;
        zoom = newZoom;
        updateMatrix();
    }

    protected void scrollImageBy(float dx, float dy) {
        offsetX += dx;
        offsetY += dy;
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        float fit = Math.min(viewWidth / width, viewHeight / height);
        float scale;
        if (displayType == DisplayType.FIT_TO_SCREEN) {
            scale = fit;
        } else if (displayType == DisplayType.FIT_IF_BIGGER) {
            scale = Math.min(1f, fit);
        } else {
            scale = 1f;
        }
        baseMatrix.reset();
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - width * scale) / 2f, (viewHeight - height * scale) / 2f);

        drawMatrix.set(baseMatrix);
        drawMatrix.postScale(zoom, zoom);
        // Keep the zoomed image over the view: no empty margin where the image is larger than it.
        RectF bounds = new RectF(0, 0, width, height);
        drawMatrix.mapRect(bounds);
        offsetX = limit(offsetX, bounds, viewWidth, true);
        offsetY = limit(offsetY, bounds, viewHeight, false);
        drawMatrix.postTranslate(offsetX, offsetY);
        setImageMatrix(drawMatrix);
    }

    private static float limit(float offset, RectF bounds, int viewSize, boolean horizontal) {
        float start = horizontal ? bounds.left : bounds.top;
        float size = horizontal ? bounds.width() : bounds.height();
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        return Math.max(viewSize - size - start, Math.min(-start, offset));
    }
}
