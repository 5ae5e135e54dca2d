/*
 * Stand-in for the uni-app host's page instance (the uni-app SDK is not served by any registry).
 * It holds the page's Activity and prints each event that a component fires, one line an event.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return String.valueOf(System.identityHashCode(this));
    }

    public void fireEvent(String type, Map<String, Object> params) {
        System.out.println("event " + type + " " + params);
    }
}
