/*
 * Stand-in for the uni-app SDK's view helpers (not served): the page's size and dp conversion,
 * taken from the display.
 */
package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class UniViewUtils {
    public static int getWeexWidth(String instanceId) {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getUniHeight(String instanceId) {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }
}
