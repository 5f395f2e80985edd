/*
 * Inflates the banner layout and fills in its parts. inflateBanner creates the view, then
 * setBannerMessage and setBannerLogoVisible change that view in place. Each setter does nothing
 * for a null view, so a null from inflateBanner can be passed straight to them without a check.
 */
package com.brirorix.instateam.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brirorix.instateam.R;

public class BannerUtils {

    public static View inflateBanner(Activity activity) {

        if (activity != null) {
            LayoutInflater factory = activity.getLayoutInflater();

            // Inflated with a null parent, so the root's layout params are not applied and the
            // caller attaches the view itself.
            final View customView = factory.inflate(R.layout.custom_banner_view, null);

            return customView;
        }

        return null;
    }

    public static void setBannerMessage(String message, View customLayoutView) {
        // A null or empty message leaves the current text as it was.
        if (customLayoutView == null || TextUtils.isEmpty(message)) return;

        TextView textView = (TextView) customLayoutView.findViewById(R.id.TextView_banner_message);
        if (textView != null) {
            textView.setText(message);
        }
    }

    public static void setBannerLogoVisible(boolean visible, View customLayoutView) {
        if (customLayoutView == null) return;

        // GONE rather than INVISIBLE, so a hidden logo takes no space in the layout.
        customLayoutView.findViewById(R.id.ImageView_logo).setVisibility(visible? View.VISIBLE : View.GONE);
    }
}
