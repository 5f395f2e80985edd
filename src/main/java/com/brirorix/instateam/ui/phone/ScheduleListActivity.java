/*
 * Shows the schedule list layout in a BaseActivity and logs its creation, destruction, key presses
 * and menu selections.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;

public class ScheduleListActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine("ScheduleListActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_list);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("ScheduleListActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine("ScheduleListActivity", "onKeyDown()");
        // The first press of the search key is consumed, and repeats fall through to the menu-key
        // check and then to the super call.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (event.getRepeatCount() == 0) {
                return true;
            }
        }
        // A long press of the menu key is consumed, while other menu-key events and all other keys
        // go to the super call.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("ScheduleListActivity", "onOptionsItemSelected()");
        // Up navigation finishes the activity, and the item still reaches the super call.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
