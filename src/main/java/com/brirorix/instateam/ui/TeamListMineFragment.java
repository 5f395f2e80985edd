/*
 * List tab that reports tab type 1 to BaseInboxFragment.
 */
package com.brirorix.instateam.ui;

public class TeamListMineFragment extends BaseInboxFragment {

    @Override
    protected int getTabType() {
        return 1;
    }
}
