/*
 * Opens the per-member action dialog when a response row is tapped. The labels come from
 * TeamMsgFlagFragment.getContactOptions, and the fragment's shared dialog field holds the result
 * so only one such dialog is tracked at a time. Choosing an entry is handled by
 * ActionItemClickListener, which reaches back through this object for the fragment and the person.
 */
package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.model.Person;

import java.util.ArrayList;

/**
 * Built once per bound row in MessageListAdapter.onBindViewHolder, carrying that row's person and
 * menu labels. ActionItemClickListener reads fragment and person from it.
 */
class ActionMenuClickListener implements View.OnClickListener {
    final Person person;
    final ArrayList items;
    final TeamMsgFlagFragment fragment;

    ActionMenuClickListener(TeamMsgFlagFragment fragment, ArrayList menuItems, Person person) {
        this.fragment = fragment;
        items = menuItems;
        this.person = person;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.currentFragment.getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface diaInterface, int keyCode, KeyEvent event) {
                // Swallows only the first search key event (repeat count 0), so a search press
                // does not act on the open dialog. Every other key is left to default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });

        Resources resources = fragment.currentFragment.getResources();
        // A null or empty list shows no dialog at all. The adapter already leaves the row without
        // a listener in that case, so this is a second guard.
        if (items != null && items.size() > 0) {
            // toArray into String[] requires every element to be a String. getContactOptions only
            // adds resource strings, so the cast holds; the same array is handed to the item
            // listener so indices line up.
            final String[] contactOptions = (String[]) items.toArray(new String[items.size()]);
            builder.setItems(contactOptions, new ActionItemClickListener(this, contactOptions, resources));
            // Any dialog the fragment still shows is closed first, and the field is overwritten by
            // the new one.
            if (fragment.currentFragment.dialog != null) {
                fragment.currentFragment.dialog.dismiss();
            }
            fragment.currentFragment.dialog = builder.create();
            // A tap outside the dialog cancels it without choosing an action.
            fragment.currentFragment.dialog.setCanceledOnTouchOutside(true);
            fragment.currentFragment.dialog.show();
        }
    }
}
