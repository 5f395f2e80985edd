/*
 * Touch handling for text that stays editable but has clickable links. When the finger lifts, the
 * touch point is mapped to a character offset; if a ClickableSpan covers it, that span is clicked
 * and the cursor moves to the span's end. All other events go to ArrowKeyMovementMethod. One
 * shared instance is created on first use.
 */
package com.brirorix.instateam.ui.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement for editable text boxes with links: a tap on a link opens it, every other touch moves
 * the cursor as usual, so the box stays editable.
 */
public class ClickableLinkMovement extends ArrowKeyMovementMethod {

    /**
     * Created on the first getInstance call and reused by every widget; it holds no per-widget
     * state.
     */
    private static ClickableLinkMovement instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableLinkMovement();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Layout layout = widget.getLayout();
            if (layout != null) {
                // Converts view coordinates to layout coordinates by removing padding and adding
                // scroll. For example, x 50 with left padding 16 and no scroll gives 34.
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                // A zero-length range at the offset finds spans covering that character; when
                // several overlap, only the first is clicked.
                ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
                if (links.length != 0) {
                    links[0].onClick(widget);
                    // Moving the caret to the link's end leaves no selection inside the link after
                    // the tap.
                    Selection.setSelection(buffer, buffer.getSpanEnd(links[0]));
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
