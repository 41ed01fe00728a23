/*
 * Reads device identifiers and hardware facts from Android system services and Build constants.
 * The advertising id is read through reflection, so Google Play services' client library need not
 * be present. Reflection failures become null rather than exceptions. The two ad-id methods each
 * call getAdvertisingIdInfo on their own, so reading both does the lookup twice.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Device values read from Android's services.
 */
public class Util {

    private static final String ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * The telephony device id, or null when it is not allowed or absent.
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Activity activity) {
        try {
            // Any failure, such as a SecurityException for a missing permission, is caught and
            // gives null.
            return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Throwable e) {
            return null;
        }
    }

    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Formatter treats a Byte as unsigned for %x, so -1 prints as ff. The 16-byte
                // digest always gives 32 lowercase hex characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Every Java platform must provide MD5, so this only wraps a checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressWarnings("deprecation")
    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    @SuppressWarnings("deprecation")
    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    public static ActivityManager.MemoryInfo GetMemoryInfo(Activity activity) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * The ad id from Google Play services' AdvertisingIdClient, null when that library is absent.
     */
    public static String getPlayAdId(Context context) {
        Object info = getAdvertisingIdInfo(context);
        // Null when the library is absent or getId fails; the cast expects getId to return a
        // String.
        return info == null ? null : (String) invoke(info, "getId");
    }

    public static Boolean isPlayTrackingEnabled(Context context) {
        Object info = getAdvertisingIdInfo(context);
        Object limited = info == null ? null : invoke(info, "isLimitAdTrackingEnabled");
        // Inverts the limit flag, so limited true gives false. The result is null whenever the
        // info or the flag cannot be read.
        return limited == null ? null : !((Boolean) limited);
    }

    private static Object getAdvertisingIdInfo(Context context) {
        try {
            // The class is loaded by name at run time, so when it is missing the catch returns
            // null.
            Method method = Class.forName(ADVERTISING_ID_CLIENT).getMethod("getAdvertisingIdInfo", Context.class);
            return method.invoke(null, context);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Object invoke(Object target, String methodName) {
        try {
            // Looks up a public no-argument method on the object's runtime class; any failure in
            // the lookup or the call gives null.
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (Throwable e) {
            return null;
        }
    }
}
