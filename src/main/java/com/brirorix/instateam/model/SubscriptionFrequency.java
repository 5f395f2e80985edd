/*
 * Pairs a frequency code with its server-supplied name and turns codes into localized labels. Both
 * lookup methods map the Frequency codes 1 to 5 to string resources through the static
 * MainApplication.appContext. Any other code, INVALID included, returns the literal "Unknown".
 * getPrettyName reads this object's code, while getNameByCode reads only its argument and ignores
 * every field.
 */
package com.brirorix.instateam.model;

import com.brirorix.instateam.R;
import com.brirorix.instateam.ui.MainApplication;

public class SubscriptionFrequency {

    /**
     * INVALID (0) is also the value of a code field that was never assigned.
     */
    public interface Frequency {
        int INVALID = 0;              // - Invalid
        int EVERY_WEEK = 1;           // - Every Week
        int BY_WEEKLY = 2;            // - By Weekly
        int MONTHLY = 3;              // - Monthly
        int HALF_YEARLY = 4;          // - Half Yearly
        int YEARLY = 5;               // - Yearly
    }

    public String name;
    public int code;

    /**
     * Code 3, for example, gives the monthly string resource. Code 0 or 6 gives "Unknown", which
     * is not localized, unlike the other results.
     */
    public String getPrettyName() {
        switch (this.code) {
            case Frequency.EVERY_WEEK:
                return MainApplication.appContext.getResources().getString(R.string.every_week);
            case Frequency.BY_WEEKLY:
                return MainApplication.appContext.getResources().getString(R.string.by_weekly);
            case Frequency.MONTHLY:
                return MainApplication.appContext.getResources().getString(R.string.monthly);
            case Frequency.HALF_YEARLY:
                return MainApplication.appContext.getResources().getString(R.string.half_yearly);
            case Frequency.YEARLY:
                return MainApplication.appContext.getResources().getString(R.string.yearly);
            default:
                return "Unknown";
        }
    }

    /**
     * Same mapping as getPrettyName, but for any code passed in. For example, getNameByCode(5)
     * gives the yearly resource whatever this.code holds.
     */
    public String getNameByCode(int code) {
        switch (code) {
            case Frequency.EVERY_WEEK:
                return MainApplication.appContext.getResources().getString(R.string.every_week);
            case Frequency.BY_WEEKLY:
                return MainApplication.appContext.getResources().getString(R.string.by_weekly);
            case Frequency.MONTHLY:
                return MainApplication.appContext.getResources().getString(R.string.monthly);
            case Frequency.HALF_YEARLY:
                return MainApplication.appContext.getResources().getString(R.string.half_yearly);
            case Frequency.YEARLY:
                return MainApplication.appContext.getResources().getString(R.string.yearly);
            default:
                return "Unknown";
        }
    }

}
