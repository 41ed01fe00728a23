package com.weltara.sdk.analytics.adjust;

/**
 * Stand-in for the other analytics module that an app may bundle instead of ShareAdjust. It
 * answers GetReportData, like ShareAdjust, from the values handed in with setReportData.
 */
public class ShareAppsflyer extends ShareAdjust {

    private static final ShareAppsflyer mInstance = new ShareAppsflyer();

    public static ShareAppsflyer getInstance() {
        return mInstance;
    }
}
