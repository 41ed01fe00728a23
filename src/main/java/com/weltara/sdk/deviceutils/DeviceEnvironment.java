/*
 * Finds a directory for data that must persist and caches it in a static field. It tries a stored
 * preference, then the activity's external and internal files directories, then the same two
 * directories from the Application, and stores any new result in SharedPreferences. It also
 * creates a "/MufSDK/assets" subdirectory, finds the Application through ActivityThread by
 * reflection, and shows a one-button alert on the UI thread.
 */
package com.weltara.sdk.deviceutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Android运行环境管理器
 */
public class DeviceEnvironment {

    private static final String TAG = "DeviceEnvironment";

    /**
     * Holds the resolved path for the rest of the process. An empty value means it is not resolved
     * yet, so the next call runs the whole lookup chain again.
     */
    private static String mPersistentDataPath = "";

    private static boolean checkSDCardStatus() {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED;
    }

    /**
     * Creates and deletes a probe file inside the directory. Only a thrown exception gives false,
     * because the boolean results of createNewFile and delete are not checked.
     */
    private static boolean IsPathWriteable(final String sPath) {
        if(sPath == null
                || sPath.isEmpty()) {
            return false;
        }
        boolean bRet = false;
        try {
            File probeFile = new File(sPath, "____x_y_z____");
            if (probeFile.exists()) {
                probeFile.delete();
            }
            probeFile.createNewFile();
            probeFile.delete();
            bRet = true;
        } catch (Throwable e) {
            Log.e(TAG, "IsPathWriteable, Throwable: " + e.toString());
            bRet = false;
        }
        return bRet;
    }

    /**
     * Null or empty arguments skip the write. This covers the case where the preferences could not
     * be opened because the activity was null. commit() writes synchronously on the calling
     * thread.
     */
    private static void SavePersistentDataPathToSharedPreferences(SharedPreferences sharedPreferences, String key, String path) {
        if(sharedPreferences == null ||
                key == null ||
                path == null ||
                key.isEmpty() ||
                path.isEmpty()) {
            return;
        }
        try {
            sharedPreferences.edit().putString(key, path).commit();
        } catch (Throwable e) {
            Log.e(TAG, "SavePersistentDataPathToSharedPreferences, Throwable: " + e.toString());
        }
    }

    // 获取 PersistentDataPath, 可以掉电保存数据的路径
    public static String GetPersistentDataPath(Activity activity) {
        // 检查是否可以从内存中取值
        if (DeviceEnvironment.mPersistentDataPath != null && !DeviceEnvironment.mPersistentDataPath.isEmpty()) {
            // Once a path is cached, it is returned without checking that it is still writable.
            return DeviceEnvironment.mPersistentDataPath;
        }

        SharedPreferences sharedPreferences = null;

        // 检查是否可以从 SharedPreferences 中取值
        try {
            sharedPreferences = activity.getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
            final String persistPath = sharedPreferences.getString("__x__PersistPath_x__KEY__", "");
            // A stored path is used only if the probe file can still be written there. Otherwise
            // the lookup moves on to the directories below.
            if (!persistPath.isEmpty() && IsPathWriteable(persistPath)) {
                DeviceEnvironment.mPersistentDataPath = persistPath;
                Log.d(TAG, "GetPersistentDataPath 1: " + DeviceEnvironment.mPersistentDataPath);
                return DeviceEnvironment.mPersistentDataPath;
            }
        } catch (Throwable e) {
            Log.e(TAG,"GetPersistentDataPath, Throwable 1: " + e.toString());
        }

        // 尝试通过官方接口获取沙盒路径
        try {
            // getExternalFilesDir can return null when external storage is unavailable.
            // getAbsolutePath then throws, and the catch moves on to the internal files directory.
            final String persistPath = activity.getExternalFilesDir("").getAbsolutePath();
            if (!persistPath.isEmpty() && IsPathWriteable(persistPath)) {
                DeviceEnvironment.mPersistentDataPath = persistPath;
                SavePersistentDataPathToSharedPreferences(sharedPreferences, "__x__PersistPath_x__KEY__", DeviceEnvironment.mPersistentDataPath);
                Log.d(TAG, "GetPersistentDataPath 2: " + DeviceEnvironment.mPersistentDataPath);
                return DeviceEnvironment.mPersistentDataPath;
            }
        } catch (Throwable e) {
            Log.e(TAG,"GetPersistentDataPath, Throwable 2: " + e.toString());
        }

        // 尝试通过官方接口获取沙盒路径升级版
        try {
            // Unlike the two steps above, this step and the Application steps below accept the
            // path without a writability probe.
            final String persistPath = activity.getFilesDir().getAbsolutePath();
            if (persistPath != null && !persistPath.isEmpty()) {
                DeviceEnvironment.mPersistentDataPath = persistPath;
                SavePersistentDataPathToSharedPreferences(sharedPreferences, "__x__PersistPath_x__KEY__", DeviceEnvironment.mPersistentDataPath);
                Log.d(TAG, "GetPersistentDataPath 3: " + DeviceEnvironment.mPersistentDataPath);
                return DeviceEnvironment.mPersistentDataPath;
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 3: " + e.toString());
        }

        // 尝试通过官方接口获取沙盒路径升级版升级版
        try {
            // Reached when the activity is null or its directories failed. If getApplication
            // returns null, this throws and the catch moves on to the next step.
            final String persistPath = getApplication().getApplicationContext().getExternalFilesDir("").getAbsolutePath();
            if (persistPath != null && !persistPath.isEmpty()) {
                DeviceEnvironment.mPersistentDataPath = persistPath;
                SavePersistentDataPathToSharedPreferences(sharedPreferences, "__x__PersistPath_x__KEY__", DeviceEnvironment.mPersistentDataPath);
                Log.d(TAG, "GetPersistentDataPath 4: " + DeviceEnvironment.mPersistentDataPath);
                return DeviceEnvironment.mPersistentDataPath;
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 4: " + e.toString());
        }

        // 尝试通过官方接口获取沙盒路径升级版升级版升级版
        try {
            final String persistPath = getApplication().getApplicationContext().getFilesDir().getAbsolutePath();
            if (persistPath != null && !persistPath.isEmpty()) {
                DeviceEnvironment.mPersistentDataPath = persistPath;
                SavePersistentDataPathToSharedPreferences(sharedPreferences, "__x__PersistPath_x__KEY__", DeviceEnvironment.mPersistentDataPath);
                Log.d(TAG, "GetPersistentDataPath 5: " + DeviceEnvironment.mPersistentDataPath);
                return DeviceEnvironment.mPersistentDataPath;
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentDataPath, Throwable 5: " + e.toString());
        }

        // Reached only when every step failed, so the cache is still "". The caller gets "" and
        // the next call tries again.
        if(DeviceEnvironment.mPersistentDataPath == null || DeviceEnvironment.mPersistentDataPath.isEmpty()) {
            DeviceEnvironment.mPersistentDataPath = "";
            Log.e(TAG, "GetPersistentDataPath is null or empty");
            return DeviceEnvironment.mPersistentDataPath;
        }

        return DeviceEnvironment.mPersistentDataPath;
    }

    // 获取 PersistentAssetsDataPath, 可以掉电保存数据的 "/MufSDK/assets" 子目录路径
    public static String GetPersistentAssetsDataPath(Activity activity) {
        final String assetsDir = "/MufSDK/assets";
        // Appends the subdirectory to the base path, for example "/x/files" becomes
        // "/x/files/MufSDK/assets". If the base path is "", the result is "/MufSDK/assets". The
        // path is returned even when mkdirs fails, because its result is not checked.
        final String sPath = GetPersistentDataPath(activity) + assetsDir;
        try {
            File assetsDirFile = new File(sPath);
            if(!assetsDirFile.exists()){
                assetsDirFile.mkdirs();
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetPersistentAssetsDataPath, Throwable: " + e.toString());
        }
        return sPath;
    }

    // 获取 Application
    public static Application getApplication() {
        // Calls the non-public ActivityThread.currentActivityThread().getApplication() by
        // reflection and returns null on any failure.
        Application application = null;
        try{
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            Object currentActivityThreadObj = currentActivityThreadMethod.invoke(null);
            Method getApplicationMethod = activityThreadClass.getMethod("getApplication");
            application = (Application) getApplicationMethod.invoke(currentActivityThreadObj);
        } catch (Throwable e) {
            Log.e(TAG, "getApplication, Throwable: " + e.toString());
        }
        return application;
    }

    public static void ShowAlertDialog(String sTitle, String sContent) {
        try{
            // The dialog is built on the UI thread on whatever ActivityUtil reports as the current
            // activity. A failure, such as having no current activity, is only logged.
            ActivityUtil.runTaskOnUIThread(new Runnable() {
                @Override
                public void run(){
                    try{
                        new AlertDialog.Builder(ActivityUtil.getInstance().getCurrentActivity())
                                .setTitle(sTitle)
                                .setMessage(sContent)
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    // The listener is empty because a positive button dismisses
                                    // the dialog by itself.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //直接销毁对话框
                                    }
                                })
                                .create().show();
                    } catch (Throwable e) {
                        Log.e(TAG, "ShowAlertDialog, Throwable 1: " + e.toString());
                    }
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "ShowAlertDialog, Throwable: " + e.toString());
        }
    }
}
