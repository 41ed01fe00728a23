/*
 * Calls no-argument methods of ShareDeviceUtils by name through reflection and returns the result
 * as a String. It caches the instance it obtains and returns "" on any failure.
 */
package com.weltara.sdk.deviceutils;

import android.util.Log;

import java.lang.reflect.Method;

public class DeviceUtilsManager {

    private static final String TAG = "DeviceUtilsManager";
    private static boolean mDebug = false;

    /**
     * Filled on the first GetValue call and reused by every later call.
     */
    private static Object ShareDeviceUtilsObj = null;

    public static void Init() {

    }

    public static void setDebug(boolean bIsDebug) {
        mDebug = bIsDebug;

        // Calls ShareDeviceUtils directly, so this step does not use reflection.
        ShareDeviceUtils.getInstance().setDebug(mDebug);
    }

    public static String GetValue(String funcName) {
        String strRet = "";
        try {
            Class shareDeviceUtilsClass = Class.forName("com.weltara.sdk.deviceutils.ShareDeviceUtils");
            if(null == ShareDeviceUtilsObj) {
                Method getInstanceMethod = shareDeviceUtilsClass.getDeclaredMethod("getInstance");
                if(getInstanceMethod != null) {
                    ShareDeviceUtilsObj = getInstanceMethod.invoke(null);
                }
                if(null == ShareDeviceUtilsObj) {
                    ShareDeviceUtilsObj = shareDeviceUtilsClass.newInstance();
                }
            }
            if(ShareDeviceUtilsObj != null) {
                // Finds only no-argument methods declared in ShareDeviceUtils itself. An unknown
                // name throws, and the catch makes the result "". A void method or a null return
                // also gives "", and any other result is converted with toString().
                Method method = shareDeviceUtilsClass.getDeclaredMethod(funcName);
                if(method != null) {
                    Object ret = method.invoke(ShareDeviceUtilsObj);
                    strRet = ret != null ? ret.toString() : "";
                }
            }
        } catch (Throwable e) {
            strRet = "";
            if(mDebug) {
                Log.e(TAG, "GetValue, funcName: " + funcName + ", Throwable: " + e.toString());
            }
        }
        if(strRet == null) {
            strRet = "";
            if(mDebug) {
                Log.w(TAG, "GetValue, funcName: " + funcName + ", value is null");
            }
        }
        return strRet;
    }
}
