/*
 * Inherits BaseInboxFragment unchanged except getTabType, which returns 2.
 */
package com.brirorix.instateam.ui;

public class TeamDocGridFragment extends BaseInboxFragment {
    @Override
    protected int getTabType() {
        return 2;
    }
}
