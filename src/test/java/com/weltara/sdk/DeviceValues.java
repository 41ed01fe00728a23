/*
 * Prepares a Robolectric activity so that the SDK's device getters have known answers. It writes
 * identifiers into the shadowed telephony, settings and Wi-Fi services and registers the
 * advertising-id binder. It also sets Build, memory and disk figures and puts attribution data
 * into the analytics module's shared instance. handIn must run before the SDK reads any of these
 * values.
 */
package com.weltara.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.weltara.sdk.analytics.adjust.ShareAdjust;
import com.weltara.sdk.stubs.AdvertisingIdServiceBinder;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashMap;

/**
 * What a device and the app's analytics module would hold, handed in under Robolectric.
 */
public final class DeviceValues {

    /**
     * Fixed values that tests can compare against what the SDK returns.
     */
    public static final String DEVICE_ID = "356938035643809";
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";
    public static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    public static final String MAC = "aa:bb:cc:dd:ee:ff";

    public static void handIn(Activity activity) {
        // The shadow TelephonyManager returns this id from getDeviceId, which is the call
        // Util.getDeviceId makes.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress(MAC);
        // The shadow WifiManager returns this WifiInfo from getConnectionInfo, which is where
        // Util.getMacAddress reads the MAC.
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        AdvertisingIdServiceBinder.register(activity.getApplication(), AD_ID, false);

        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 4L << 30;
        memoryInfo.availMem = 1536L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        // 4096-byte blocks: 16777216 of them (64 GiB), 262144 available (1 GiB).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16777216, 262144, 262144);

        HashMap<String, String> attribution = new HashMap<String, String>();
        attribution.put("network", "Organic Search");
        attribution.put("campaign", "winter-sale");
        attribution.put("adgroup", "eu-west");
        attribution.put("creative", "banner-3");
        ShareAdjust.getInstance().setReportData(attribution);
    }
}
