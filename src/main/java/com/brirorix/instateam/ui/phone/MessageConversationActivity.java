package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MessageConversationFragment;

/**
 * Hosts MessageConversationFragment, which reads its extras from this activity's intent. The
 * callers' EXTRA_ names and the fragment's KEY_ names are the same keys.
 */
public class MessageConversationActivity extends BaseActivity {
    private static final String TAG = "MessageConversationActivity";
    private static final String FRAGMENT_TAG = "conversation";

    public static final String KEY_MESSAGE_ID = "MessageConversationActivity#MESSAGE_ID";
    public static final String KEY_SUBJECT = "MessageConversationActivity#SUBJECT";
    /** The sender's avatar URL; the fragment loads the header image from it. */
    public static final String KEY_CONVERSATION_KEY = "MessageConversationActivity#SENDER_IMAGE_URL";
    public static final String KEY_SENDER_NAME = "MessageConversationActivity#SENDER_NAME";
    /** The team name shown under the sender in the header. */
    public static final String KEY_MEDIA_TITLE = "MessageConversationActivity#TEAM_NAME";
    public static final String KEY_MESSAGE_TEXT = "MessageConversationActivity#MESSAGE_TEXT";
    public static final String KEY_CONVERSATION_TYPE = "MessageConversationActivity#TYPE";
    public static final String KEY_TEAM_ID = "MessageConversationActivity#TEAM_ID";
    public static final String KEY_SENDER_NO_IMAGE = "MessageConversationActivity#SENDER_NO_IMAGE";
    public static final String KEY_SENDER_BIG_IMAGE_URL = "MessageConversationActivity#SENDER_BIG_IMAGE_URL";

    /** Group header values returned by CreateChatGroupActivity with result 2003. */
    public static final String KEY_SENDER_IMAGE_URL = "MessageConversationActivity#GROUP_THUMBNAIL";
    public static final String KEY_SENDER_IMAGE_PATH = "MessageConversationActivity#GROUP_BIG_IMAGE";
    public static final String KEY_SENDER_DISPLAY_NAME = "MessageConversationActivity#GROUP_NAME";

    public static final String EXTRA_MESSAGE_ID = KEY_MESSAGE_ID;
    public static final String EXTRA_SUBJECT = KEY_SUBJECT;
    public static final String EXTRA_HEADING = KEY_SUBJECT;
    public static final String EXTRA_SENDER_NAME = KEY_SENDER_NAME;
    public static final String EXTRA_SENDER = KEY_SENDER_NAME;
    public static final String EXTRA_SENDER_AVATAR_IMAGE_URL = KEY_CONVERSATION_KEY;
    public static final String EXTRA_SENDER_IMAGE_URL = KEY_CONVERSATION_KEY;
    public static final String EXTRA_SENDER_AVATAR_BIG_IMAGE_URL = KEY_SENDER_BIG_IMAGE_URL;
    public static final String EXTRA_SENDER_BIG_IMAGE_URL = KEY_SENDER_BIG_IMAGE_URL;
    public static final String EXTRA_TEAM_NAME = KEY_MEDIA_TITLE;
    public static final String EXTRA_TEAM_ID = KEY_TEAM_ID;
    public static final String EXTRA_TYPE = KEY_CONVERSATION_TYPE;
    public static final String EXTRA_MESSAGE_TYPE = KEY_CONVERSATION_TYPE;
    public static final String EXTRA_SENDER_NO_IMAGE_FLAG = KEY_SENDER_NO_IMAGE;
    public static final String EXTRA_SENDER_NO_IMAGE = KEY_SENDER_NO_IMAGE;

    public static final String GROUP_NAME_KEY = KEY_SENDER_DISPLAY_NAME;
    public static final String GROUP_THUMBNAIL_KEY = KEY_SENDER_IMAGE_URL;
    public static final String GROUP_BIG_IMAGE_KEY = KEY_SENDER_IMAGE_PATH;
    public static final String EXTRA_GROUP_NAME = KEY_SENDER_DISPLAY_NAME;
    public static final String EXTRA_GROUP_THUMBNAIL = KEY_SENDER_IMAGE_URL;
    public static final String EXTRA_GROUP_BIG_IMAGE = KEY_SENDER_IMAGE_PATH;

    private boolean resumed;

    @Override
    public boolean shouldRegisterNetworkReceiver() {
        return true;
    }

    @Override
    protected void networkConnectionUp() {
        Logger.logMessage(TAG, "networkConnectionUp()");
        Fragment fragment = getConversationFragment();
        if (resumed && fragment instanceof MessageConversationFragment) {
            ((MessageConversationFragment) fragment).onNetworkConnectionUp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment reads the conversation from this activity's intent extras.
        if (getConversationFragment() == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MessageConversationFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    private Fragment getConversationFragment() {
        return getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Fragment fragment = getConversationFragment();
            if (fragment instanceof MessageConversationFragment
                    && ((MessageConversationFragment) fragment).handleBackKeyPress()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }
}
