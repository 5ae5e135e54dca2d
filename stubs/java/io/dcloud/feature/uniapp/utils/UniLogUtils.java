/*
 * Stand-in for the uni-app SDK's logger (not served): writes to android.util.Log.
 */
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    public static void e(String msg) {
        Log.e("UniLog", msg);
    }
}
