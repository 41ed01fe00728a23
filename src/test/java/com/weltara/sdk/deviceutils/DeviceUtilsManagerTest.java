/*
 * Robolectric tests of the SDK's device getters, read by name through DeviceUtilsManager.GetValue,
 * and of DeviceEnvironment's storage path and dialogs. setUp clears the static ShareDeviceUtils
 * and DeviceUtilsManager state and builds a fresh activity, so each test starts as a new process
 * would. The ad id and the identifier built from it arrive later, so they are read through
 * awaitValue, which keeps running the main looper until they show up.
 */
package com.weltara.sdk.deviceutils;

import static com.weltara.sdk.deviceutils.DeviceUtilsManager.GetValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.weltara.sdk.DeviceValues;
import com.weltara.sdk.analytics.adjust.ShareAdjust;
import com.weltara.sdk.analytics.adjust.ShareAppsflyer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

/**
 * This locale qualifier is why GetCountry answers CA and GetLanguage answers fr.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rCA")
public class DeviceUtilsManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Each test starts as a new process would: the SDK's process-wide state is cleared.
        ReflectionHelpers.setStaticField(ShareDeviceUtils.class, "mInstance", null);
        ShareDeviceUtils.mContext = null;
        ShareDeviceUtils.mActivity = null;
        // DeviceUtilsManager holds its own ShareDeviceUtils reference, so clearing only mInstance
        // would leave GetValue on the old object.
        ReflectionHelpers.setStaticField(DeviceUtilsManager.class, "ShareDeviceUtilsObj", null);
        ReflectionHelpers.setStaticField(DeviceEnvironment.class, "mPersistentDataPath", "");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceValues.handIn(activity);
    }

    /** Idles the main looper, as the app's UI thread would, until the getter answers. */
    private static String awaitValue(String funcName) throws Exception {
        for (int i = 0; i < 200 && GetValue(funcName).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return GetValue(funcName);
    }

    @Test
    public void appAndIdsComeFromTheDevice() throws Exception {
        assertEquals("Weltara SDK", GetValue("GetAppName"));
        assertEquals("1.0", GetValue("GetVersionCode"));
        // Awaited because the ad id arrives later; the device id check below needs it to be there.
        assertEquals(DeviceValues.AD_ID, awaitValue("GetGPSAdId"));
        assertEquals(DeviceValues.ANDROID_ID, GetValue("GetAndroidId"));
        assertEquals(DeviceValues.ANDROID_ID + DeviceValues.AD_ID, GetValue("GetDeviceId"));
        assertEquals("d6ce01d2e191f83c4396ee41eed4e076", GetValue("GetMacMD5"));
        // Each call makes a new value, in the hyphenated 36-character form.
        assertNotEquals(GetValue("GetUUID"), GetValue("GetUUID"));
        assertEquals(36, GetValue("GetUUID").length());
        assertEquals("", GetValue("GetIdfa"));
        assertEquals("", GetValue("GetIdfv"));
    }

    @Test
    public void deviceMemoryDiskAndAttributionComeFromTheDevice() {
        assertEquals("CA", GetValue("GetCountry"));
        assertEquals("fr", GetValue("GetLanguage"));
        assertEquals("Pixel 9", GetValue("GetDeviceName"));
        assertEquals("Google", GetValue("GetDeviceType"));
        assertEquals("2", GetValue("GetOsType"));
        assertEquals("android", GetValue("GetOsName"));
        assertEquals("15", GetValue("GetOsVersion"));
        assertEquals("arm64-v8a", GetValue("GetCpuType"));
        // Whole seconds, with a one-second margin for a second boundary passing between the two
        // reads.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(Long.parseLong(GetValue("GetEventTime")) - now) <= 1);

        // Memory answers carry a decimal part, while disk answers are whole numbers.
        assertEquals("4096.0", GetValue("GetSystemMemory"));
        assertEquals("1536.0", GetValue("GetAvailableMemory"));
        assertEquals("65536", GetValue("GetSystemDisk"));
        assertEquals("1024", GetValue("GetAvailableDisk"));

        // These four are taken from ShareAdjust's report data, under the keys network, campaign,
        // adgroup and creative.
        assertEquals("Organic Search", GetValue("GetNetworkName"));
        assertEquals("winter-sale", GetValue("GetCampaignName"));
        assertEquals("eu-west", GetValue("GetAdGroupName"));
        assertEquals("banner-3", GetValue("GetCreativeName"));
    }

    @Test
    public void attributionComesFromTheAppsflyerModuleWhenTheAdjustOneIsAbsent() throws Exception {
        // ShareAppsflyer is outside the reloaded package, so the loader below shares the parent's
        // class, and with it this singleton, with the reloaded ShareDeviceUtils.
        ShareAppsflyer.getInstance().setReportData(Collections.singletonMap("network", "Apple Search Ads"));
        // This package is loaded afresh by a loader that has no Adjust module, as in such an app.
        final ClassLoader parent = getClass().getClassLoader();
        ClassLoader withoutAdjust = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Refusing ShareAdjust makes the SDK's reflective lookup of that class fail.
                if (name.equals(ShareAdjust.class.getName())) {
                    throw new ClassNotFoundException(name);
                }
                if (!name.startsWith(ShareDeviceUtils.class.getPackage().getName() + ".")) {
                    return super.loadClass(name, resolve);
                }
                // Defining a name twice in one loader throws LinkageError, so the lock and
                // findLoadedClass keep each class to one definition.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try {
                            // Redefining the parent's bytes here gives these classes their own
                            // static state and makes their references resolve through this loader,
                            // where ShareAdjust is refused.
                            byte[] bytes = parent.getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
                            loaded = defineClass(name, bytes, 0, bytes.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return loaded;
                }
            }
        };
        // The reloaded class is a distinct type from the test's ShareDeviceUtils, so it is called
        // by reflection rather than cast.
        Object utils = withoutAdjust.loadClass(ShareDeviceUtils.class.getName()).getMethod("getInstance").invoke(null);
        assertEquals("Apple Search Ads", utils.getClass().getMethod("GetNetworkName").invoke(utils));
    }

    @Test
    public void uniqueIdentifierIsComputedOnceTheAdIdLoadedThenSavedAndReused() throws Exception {
        assertEquals("", GetValue("GetDeviceUniqueIdentifier"));
        // An MD5 part, then the Android id, then the ad id; the identifier stays empty until the
        // ad id arrives.
        String expected = "af2d48f2495881aed1737bb21017f9b6" + DeviceValues.ANDROID_ID + DeviceValues.AD_ID;
        assertEquals(expected, awaitValue("GetDeviceUniqueIdentifier"));
        // The worker saves the identifier just after it shows in memory.
        ((Thread) ReflectionHelpers.getField(ShareDeviceUtils.getInstance(), "mThreadCheckDeviceUniqueIdentifier")).join();
        assertEquals(expected, activity.getPreferences(0).getString("Muf_DeviceUniqueIdentifier", ""));

        // A new process answers the saved value at once, though the device now says otherwise.
        activity.getPreferences(0).edit().putString("Muf_DeviceUniqueIdentifier", "saved-id").commit();
        // Both references must be cleared, or GetValue would keep the object that already holds
        // the computed identifier.
        ReflectionHelpers.setStaticField(DeviceUtilsManager.class, "ShareDeviceUtilsObj", null);
        ReflectionHelpers.setStaticField(ShareDeviceUtils.class, "mInstance", null);
        assertEquals("saved-id", GetValue("GetDeviceUniqueIdentifier"));
    }

    @Test
    public void withoutPlayServicesNoAdIdAndTheIdentifierFallsBack() throws Exception {
        // Binding the ad id service is refused, as on a device without Play services.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);

        String identifier = awaitValue("GetDeviceUniqueIdentifier");
        // The expected MD5 part follows the host: its wlan0 address without colons when that file
        // exists, else a fixed string. The ad id part becomes none.
        File mac = new File("/sys/class/net/wlan0/address");
        String md5Part = Util.md5(mac.exists() ? new String(Files.readAllBytes(mac.toPath())).replace(":", "")
                : "00000000000000000000000000000000");
        assertEquals(md5Part + DeviceValues.ANDROID_ID + "none", identifier);
        assertEquals("", GetValue("GetGPSAdId"));
    }

    @Test
    public void unknownOrFailingGettersAnswerEmpty() {
        assertEquals("", GetValue("GetNothing"));
        // A null MAC makes GetMacMD5 fail, and that failure answers empty just like an unknown
        // name; debug is on only around this call.
        shadowOf(((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo()).setMacAddress(null);
        DeviceUtilsManager.setDebug(true);
        assertEquals("", GetValue("GetMacMD5"));
        DeviceUtilsManager.setDebug(false);
    }

    @Test
    public void environmentGivesAWritableRememberedPathTheAppAndDialogs() {
        // The path is the root of the external files directory; it is saved in DeviceSettings and
        // answered by GetReadWritePath.
        String path = DeviceEnvironment.GetPersistentDataPath(activity);
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), path);
        assertTrue(new File(path).canWrite());
        assertEquals(path, activity.getSharedPreferences("DeviceSettings", 0).getString("__x__PersistPath_x__KEY__", ""));
        assertEquals(path, GetValue("GetReadWritePath"));
        // The assets path, MufSDK/assets under that path, exists as a directory once it is asked
        // for.
        assertTrue(new File(DeviceEnvironment.GetPersistentAssetsDataPath(activity)).isDirectory());
        assertEquals(path + "/MufSDK/assets", DeviceEnvironment.GetPersistentAssetsDataPath(activity));
        assertSame(RuntimeEnvironment.getApplication(), DeviceEnvironment.getApplication());

        // The dialog shows at once on the activity: its context wraps the activity, and that
        // activity is its base context.
        DeviceEnvironment.ShowAlertDialog("Update", "A new version is out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
    }
}
