// Stand-in for the emoji keyboard controller of the supernova emoji library (no registry serves it).
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for the emoji keyboard controller of the supernova emoji library (no registry serves
 * it); the app's other names for this controller (the SmileyController imports) point here too.
 * ShowEmojIcon() makes the button open a small emoji panel above the root view; a tapped emoji is
 * put into the edit text at the cursor. closeEmojIcon() closes the panel.
 */
public class EmojIconActions {

    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE09", "\uD83D\uDE0D", "\uD83D\uDE22",
            "\uD83D\uDC4D", "\uD83D\uDC4F", "\u26BD", "\uD83C\uDFC0", "\uD83C\uDFC6"};

    private final Context context;
    private final View rootView;
    private final EditText editText;
    private final ImageView emojiButton;
    private PopupWindow popup;

    public EmojIconActions(Context context, View rootView, EditText editText, ImageView emojiButton) {
        this.context = context;
        this.rootView = rootView;
        this.editText = editText;
        this.emojiButton = emojiButton;
    }

    /** Hooks the emoji button up: a tap opens the panel, a second tap closes it. */
    public void ShowEmojIcon() {
        if (emojiButton == null) {
            return;
        }
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) {
                    closeEmojIcon();
                } else {
                    openPanel();
                }
            }
        });
    }

    public void closeEmojIcon() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    private void openPanel() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (final String emoji : EMOJI) {
            TextView item = new TextView(context);
            item.setText(emoji);
            item.setTextSize(24);
            item.setPadding(12, 12, 12, 12);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editText != null) {
                        int start = Math.max(editText.getSelectionStart(), 0);
                        int end = Math.max(editText.getSelectionEnd(), 0);
                        editText.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
                    }
                }
            });
            row.addView(item);
        }
        popup = new PopupWindow(row, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(true);
        View anchor = rootView != null ? rootView : emojiButton;
        popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.START, 0, 0);
    }
}
