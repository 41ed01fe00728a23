package com.weltara.sdk.analytics.adjust;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics module that an app bundles, which ShareDeviceUtils looks up by
 * reflection. It answers GetReportData from the attribution values (keys network, campaign,
 * adgroup, creative) that the app hands in with setReportData.
 */
public class ShareAdjust {

    private static final ShareAdjust mInstance = new ShareAdjust();

    private final Map<String, String> mReportData = new HashMap<String, String>();

    public static ShareAdjust getInstance() {
        return mInstance;
    }

    public void setReportData(Map<String, String> reportData) {
        mReportData.clear();
        mReportData.putAll(reportData);
    }

    public String GetReportData(String key) {
        return mReportData.get(key);
    }
}
