/*
 * List tab that reports tab type 0 to BaseInboxFragment.
 */
package com.brirorix.instateam.ui;

public class TeamListAllFragment extends BaseInboxFragment {

    @Override
    protected int getTabType() {
        return 0;
    }
}
