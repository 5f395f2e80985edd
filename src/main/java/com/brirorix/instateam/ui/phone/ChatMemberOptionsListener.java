/*
 * On a click, shows a list dialog of option labels for one chat group member and passes the choice
 * to ChatMemberOptionSelectListener. The dialog is kept in CreateChatGroupActivity.instance.dialog
 * and replaces any dialog stored there before.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.model.Person;

import java.util.ArrayList;

class ChatMemberOptionsListener implements View.OnClickListener {

    final CreateChatGroupActivity.ChatGroupMemberAdapter adapter;
    final ArrayList optionList;
    final Person person;

    ChatMemberOptionsListener(CreateChatGroupActivity.ChatGroupMemberAdapter adapter, ArrayList optionList, Person person) {
        this.adapter = adapter;
        this.optionList = optionList;
        this.person = person;
    }

    @Override
    public void onClick(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(CreateChatGroupActivity.instance);
        // Consume the search key while the options dialog is shown
        builder.setOnKeyListener(new AlertDialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        // Resources are taken once from the activity and passed on, so the select listener
        // compares labels against the same localized strings.
        final Resources resources = CreateChatGroupActivity.instance.getResources();
        // A null or empty list shows nothing; the raw list must hold only Strings or toArray
        // throws ArrayStoreException.
        if (optionList != null && optionList.size() > 0) {
            String[] items = (String[]) optionList.toArray(new String[optionList.size()]);
            builder.setItems(items, new ChatMemberOptionSelectListener(this, items, resources));
            // Any earlier dialog is dismissed before its reference is replaced, so options dialogs
            // never stack.
            if (CreateChatGroupActivity.instance.dialog != null) {
                CreateChatGroupActivity.instance.dialog.dismiss();
            }
            CreateChatGroupActivity.instance.dialog = builder.create();
            CreateChatGroupActivity.instance.dialog.setCanceledOnTouchOutside(true);
            CreateChatGroupActivity.instance.dialog.show();
        }
    }
}
