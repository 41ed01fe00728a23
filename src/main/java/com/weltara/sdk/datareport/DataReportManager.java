/*
 * Passes events to the native library "MufSDK". The single instance loads the library when it is
 * built. send and sendSDK both convert the description map to JSON and pass the name and JSON to
 * separate native entry points.
 */
package com.weltara.sdk.datareport;

import android.text.TextUtils;
import android.util.Log;

import com.weltara.sdk.tools.JsonUtil;

import java.util.HashMap;

public class DataReportManager {

    private final String TAG = "DataReportManager";

    private boolean mDebug = false;

    private static DataReportManager mInstance;

    public static DataReportManager getInstance() {
        if(mInstance == null){
            mInstance = new DataReportManager();
        }
        return mInstance;
    }

    /**
     * A failed load is only logged. Later native calls then throw, and send or sendSDK catch that.
     */
    private DataReportManager() {
        try {
            System.loadLibrary("MufSDK");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }
    }

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    public void send(final String eventName, final HashMap<String, String> eventDesc) {
        // An empty or null name is logged whatever the debug flag is, and nothing is sent.
        if(TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "send, eventName is null or empty");
            return;
        }
        String eventDescJsonString = JsonUtil.MapToJson(eventDesc);
        // A null conversion result becomes "", so the native call never receives a null
        // description.
        eventDescJsonString = eventDescJsonString == null ? "" : eventDescJsonString;
        try{
            nativeSend(eventName, eventDescJsonString);
        } catch (Throwable e) {
            if(mDebug) {
                Log.e(TAG, "send, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Uses the same checks and JSON conversion as send, but calls nativeSendSDK.
     */
    public void sendSDK(final String eventName, final HashMap<String, String> eventDesc) {
        if(TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "sendSDK, eventName is null or empty");
            return;
        }
        String eventDescJsonString = JsonUtil.MapToJson(eventDesc);
        eventDescJsonString = eventDescJsonString == null ? "" : eventDescJsonString;
        try{
            nativeSendSDK(eventName, eventDescJsonString);
        } catch (Throwable e) {
            if(mDebug) {
                Log.e(TAG, "sendSDK, Throwable: " + e.toString());
            }
        }
    }

    private static native void nativeSend(String eventName, String eventDesc);

    private static native void nativeSendSDK(String eventName, String eventDesc);
}
