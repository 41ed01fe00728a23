/*
 * Drives the SDK end to end in one Robolectric run. It fakes the device values, starts crash
 * reporting, sends one event, then reads every device getter and prints the results along with the
 * logged event lines. Values are handed in before any getter runs, and the mark is taken before
 * the SDK acts, so only this run's lines are printed.
 */
package com.weltara.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.weltara.sdk.crashlytics.muf.ShareCrashlyticsMuf;
import com.weltara.sdk.datareport.DataReportManager;
import com.weltara.sdk.deviceutils.DeviceEnvironment;
import com.weltara.sdk.deviceutils.DeviceUtilsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The start: an app, built with Robolectric, that calls the SDK and prints what came back.
 * Not run by the normal test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceValues.handIn(activity);
        // Taken before init and send so that their log lines fall after the mark.
        long mark = ReportedEvents.mark();

        ShareCrashlyticsMuf.getInstance().init(activity, new HashMap<String, Object>());
        HashMap<String, String> event = new HashMap<String, String>();
        event.put("level", "3");
        event.put("score", "1200");
        DataReportManager.getInstance().send("LevelComplete", event);

        String[] getters = {"GetAppName", "GetVersionCode", "GetDeviceId", "GetAndroidId", "GetGPSAdId",
                "GetMacMD5", "GetDeviceUniqueIdentifier", "GetCountry", "GetLanguage", "GetDeviceName",
                "GetDeviceType", "GetOsName", "GetOsVersion", "GetCpuType", "GetSystemMemory",
                "GetAvailableMemory", "GetSystemDisk", "GetAvailableDisk", "GetNetworkName",
                "GetCampaignName", "GetReadWritePath", "GetEventTime"};
        DeviceUtilsManager.GetValue("GetGPSAdId");
        // The app's UI thread runs while the ad id and the unique identifier load in the background.
        for (int i = 0; i < 100 && DeviceUtilsManager.GetValue("GetDeviceUniqueIdentifier").isEmpty(); i++) {
            // At most 100 rounds of idling plus a 30 ms sleep, about three seconds, before
            // printing whatever the getters hold.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        for (String getter : getters) {
            System.out.println(getter + " = " + DeviceUtilsManager.GetValue(getter));
        }
        System.out.println("GetPersistentDataPath = " + DeviceEnvironment.GetPersistentDataPath(activity));

        System.out.println("Received by the MufSDK stand-in:");
        // Each line holds the method, the name and the JSON, separated by tabs.
        for (String line : ReportedEvents.since(mark)) {
            System.out.println("  " + line);
        }
    }
}
