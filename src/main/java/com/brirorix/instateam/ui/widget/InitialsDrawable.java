/*
 * Draws a filled circle in one color and, when the border width is positive, a stroked ring in
 * another. Both are centered in the bounds and sized to the shorter side. Alpha and color filters
 * apply to both paints.
 */
package com.brirorix.instateam.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The round avatar behind a person's initials (the initials themselves are a TextView laid over
 * it): a circle filled with the person's color and edged with a border.
 */
public class InitialsDrawable extends Drawable {

    /**
     * These two values are only reported as the intrinsic size; draw ignores them and uses
     * getBounds.
     */
    private final int width;
    private final int height;
    private final float borderWidth;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InitialsDrawable(int width, int height, int color, int borderColor, float borderWidth) {
        this.width = width;
        this.height = height;
        this.borderWidth = borderWidth;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Half the shorter side keeps the circle inside non-square bounds; 100 by 80 gives radius
        // 40.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (borderWidth > 0) {
            // A stroke is centered on its path, so the ring is inset by half the border width to
            // stay inside the fill. With radius 40 and border 4, the ring at 38 spans 36 to 40.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
