package com.brirorix.instateam.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;

/**
 * Home tab 2. A bar of three buttons (team messages, surveys, member messages) over the inbox tab
 * of that index: TeamListAllFragment (type 0), TeamListMineFragment (type 1) and
 * TeamDocGridFragment (type 2), which do the loading and reach this host through the Home pager.
 * A push or deep link handed in HomeActivity's bundle is kept here until the tab has used it.
 */
public class InboxFragment extends BaseFragment {
    private static final String TAG = "InboxFragment";
    private static final String KEY_SURVEY_ID = "InboxFragment#SURVEY_ID";
    private static final String KEY_TEAM_ID = "InboxFragment#TEAM_ID";
    private static final String KEY_SUB_TAB_INDEX = "InboxFragment#SUB_TAB_INDEX";
    private static final String KEY_MESSAGE_ID = "InboxFragment#MESSAGE_ID";
    private static final String KEY_MESSAGE_TYPE = "InboxFragment#MESSAGE_TYPE";
    private static final String TAB_TAG_PREFIX = "inbox_tab_";

    private View topButtonBar;
    private final TextView[] topButtons = new TextView[3];
    private final int[] topButtonCounts = new int[3];
    private final int[] topButtonLabels = {R.string.inbox_tab_team_messages, R.string.inbox_tab_surveys,
            R.string.inbox_tab_member_messages};
    private byte tabIndex = -1;
    /** True until an inbox tab has made its automatic choice of tab. */
    private boolean tabSelectPending = true;
    /** Set once the user (or a notification) picked a tab, so the automatic choice no longer applies. */
    private boolean topButtonClicked;
    private String messageType;
    private String messageId;
    private String surveyId;
    private String teamId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logMessage(TAG, "onCreateView()");
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        topButtonBar = rootView.findViewById(R.id.LinearLayout_top_button_bar);
        topButtons[0] = (TextView) rootView.findViewById(R.id.TextView_top_button1);
        topButtons[1] = (TextView) rootView.findViewById(R.id.TextView_top_button2);
        topButtons[2] = (TextView) rootView.findViewById(R.id.TextView_top_button3);
        for (int i = 0; i < topButtons.length; i++) {
            final byte index = (byte) i;
            topButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    topButtonClicked = true;
                    setTabIndex(index);
                }
            });
            setCount(i, topButtonCounts[i]);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        byte startIndex = 0;
        Intent intent = getActivity().getIntent();
        Bundle bundle = intent != null ? intent.getBundleExtra(HomeActivity.EXTRA_BUNDLE) : null;
        if (bundle != null && (bundle.containsKey(KEY_MESSAGE_TYPE) || bundle.containsKey(KEY_SURVEY_ID))) {
            messageType = bundle.getString(KEY_MESSAGE_TYPE);
            messageId = bundle.getString(KEY_MESSAGE_ID);
            surveyId = bundle.getString(KEY_SURVEY_ID);
            teamId = bundle.getString(KEY_TEAM_ID);
            startIndex = bundle.getByte(KEY_SUB_TAB_INDEX, (byte) 0);
            // Read once, as SocialTabFragment does with its part of the bundle.
            intent.removeExtra(HomeActivity.EXTRA_BUNDLE);
        }
        Fragment current = null;
        for (byte i = 0; i < 3 && current == null; i++) {
            current = getChildFragmentManager().findFragmentByTag(TAB_TAG_PREFIX + i);
            if (current != null) {
                startIndex = i;
            }
        }
        setTabIndex(startIndex);
    }

    /** Shows the inbox tab of this index (0 team messages, 1 surveys, 2 member messages). */
    public void setTabIndex(byte index) {
        if (index < 0 || index > 2 || !isAdded()) {
            return;
        }
        for (int i = 0; i < topButtons.length; i++) {
            if (topButtons[i] != null) {
                topButtons[i].setSelected(i == index);
            }
        }
        String tag = TAB_TAG_PREFIX + index;
        if (index == tabIndex && getChildFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        tabIndex = index;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = index == 0 ? new TeamListAllFragment()
                    : index == 1 ? new TeamListMineFragment() : new TeamDocGridFragment();
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.FrameLayout_inbox_tab_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    public void setTopButtonBarVisibility(int visibility) {
        if (topButtonBar != null) {
            topButtonBar.setVisibility(visibility);
        }
    }

    public void setTeamMessageCount(int count) {
        setCount(0, count);
    }

    public void setSurveyCount(int count) {
        setCount(1, count);
    }

    public void setMemberMessageCount(int count) {
        setCount(2, count);
    }

    private void setCount(int button, int count) {
        topButtonCounts[button] = count;
        if (topButtons[button] != null) {
            String label = getString(topButtonLabels[button]);
            topButtons[button].setText(count > 0 ? label + " (" + count + ")" : label);
        }
    }

    /** Returns whether the automatic tab choice is still due, and clears it. */
    public boolean getTabSelectPending() {
        boolean pending = tabSelectPending;
        tabSelectPending = false;
        return pending;
    }

    public boolean getTopButtonClicked() {
        return topButtonClicked;
    }

    public void setTopButtonClicked(boolean clicked) {
        topButtonClicked = clicked;
    }

    /** The pushed message's type ("1", "2", "4"), until getMessageId has handed the message on. */
    public String getMessageType() {
        return messageType;
    }

    public String getMessageId() {
        String id = messageId;
        messageType = null;
        messageId = null;
        return id;
    }

    public String getTeamId() {
        return teamId;
    }

    /** The shared survey's id; read once, together with its team id. */
    public String getSurveyId() {
        String id = surveyId;
        surveyId = null;
        return id;
    }

    /** Back goes to the shown inbox tab first (selection, search). */
    public boolean handleBackKeyPress() {
        if (!isAdded()) {
            return false;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TAB_TAG_PREFIX + tabIndex);
        return fragment instanceof BaseInboxFragment && ((BaseInboxFragment) fragment).handleBackKeyPress();
    }

    @Override
    public void onNetworkConnectionUp() {
        Fragment fragment = isAdded() ? getChildFragmentManager().findFragmentByTag(TAB_TAG_PREFIX + tabIndex) : null;
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onNetworkConnectionUp();
        }
    }
}
