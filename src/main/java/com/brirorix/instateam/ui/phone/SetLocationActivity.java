/*
 * Hosts the SetLocationFragment declared in its layout, adds an up button to the action bar, and
 * tells the fragment when back is pressed. onCreate looks the fragment up by id once, and
 * onKeyDown reuses that reference.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.SetLocationFragment;

public class SetLocationActivity extends BaseActivity {
    private SetLocationFragment locationFragment;

    private void initActionBar() {
        Logger.logMessage("SetLocationActivity", "initActionbarItems()");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine("SetLocationActivity", "onCreate()");
        setContentView(R.layout.activity_set_location);

        // This is null if the layout holds no fragment with that id, which is why onKeyDown checks
        // it.
        locationFragment = (SetLocationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_set_location);

        // Called after setContentView, so getSupportActionBar can see the action bar the layout
        // provides.
        initActionBar();
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("SetLocationActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine("SetLocationActivity", "onKeyDown()");
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
        {
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // The fragment is notified, but the event is not consumed. Control falls through to
            // super, so default back handling still runs afterwards.
            if (locationFragment != null)
                locationFragment.handleBackKey();
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
        {
            // A long press of the menu key is consumed, like the first search press.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("SetLocationActivity", "onOptionsItemSelected()");
        if (item.getItemId() == android.R.id.home) {
            // Up closes the activity directly, and the superclass result is still returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
