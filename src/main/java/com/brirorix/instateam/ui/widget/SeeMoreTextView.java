package com.brirorix.instateam.ui.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that shows long content cut to a few lines followed by a "See more" link. Tapping the
 * link expands the text in place and calls onExpand; with expanding disabled the text stays cut
 * and onCollapse is called, so the owner can show the whole text another way.
 */
public class SeeMoreTextView extends TextView {

    public interface OnToggleListener {
        void onExpand();

        void onCollapse();
    }

    private static final int COLLAPSED_LINES = 3;
    private static final String SEE_MORE = "See more";

    private CharSequence content;
    private boolean expandDisabled;
    private OnToggleListener onToggleListener;

    public SeeMoreTextView(Context context) {
        super(context);
    }

    public SeeMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpandDisable(boolean disabled) {
        this.expandDisabled = disabled;
    }

    public void setOnToggleListener(OnToggleListener listener) {
        this.onToggleListener = listener;
    }

    /** Shows the content; once laid out, text longer than the collapsed lines is cut. */
    public void setContent(String text) {
        content = text;
        setText(text);
        post(new Runnable() {
            @Override
            public void run() {
                collapse();
            }
        });
    }

    private void collapse() {
        Layout layout = getLayout();
        if (content == null || layout == null || layout.getLineCount() <= COLLAPSED_LINES) {
            return;
        }
        // The current text keeps the link spans added after setContent (Linkify).
        content = getText();
        int end = layout.getLineEnd(COLLAPSED_LINES - 1);
        end = Math.max(0, Math.min(end, content.length()) - SEE_MORE.length() - 4);
        SpannableStringBuilder cut = new SpannableStringBuilder(content.subSequence(0, end));
        cut.append("... ");
        int start = cut.length();
        cut.append(SEE_MORE);
        cut.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (expandDisabled) {
                    if (onToggleListener != null) {
                        onToggleListener.onCollapse();
                    }
                } else {
                    setText(content);
                    if (onToggleListener != null) {
                        onToggleListener.onExpand();
                    }
                }
            }
        }, start, cut.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(cut);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
