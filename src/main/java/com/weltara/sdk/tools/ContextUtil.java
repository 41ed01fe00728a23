/*
 * Gets the application context from DeviceEnvironment's Application lookup, and returns null
 * instead of throwing when that lookup gives null.
 */
package com.weltara.sdk.tools;

import android.app.Application;
import android.content.Context;

import com.weltara.sdk.deviceutils.DeviceEnvironment;

public class ContextUtil {

    /**
     * The running Application's context, or null when it can't be read.
     */
    public static Context getApplicationContext() {
        Application application = DeviceEnvironment.getApplication();
        return application == null ? null : application.getApplicationContext();
    }
}
