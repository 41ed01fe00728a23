/*
 * Reports crashes and ANRs (application-not-responding events) through a reporting class that it
 * looks up by reflection. init stores the context and starts one background upload for each kind
 * of saved report left in the cache files. Unless the parameters switch it off, init then installs
 * ExceptionHandler and ANRHandler, whose callbacks start the same uploads again. Each upload reads
 * its cache file off the main thread and posts MUFSend to the UI thread. SendUncaughtException
 * builds a crash map and calls MUFSend directly, and MUFSend forwards everything to
 * DataReportManager.send.
 */
package com.weltara.sdk.crashlytics.muf;

import android.content.Context;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ShareCrashlyticsMuf extends CrashlyticsBase {

    private final String TAG = "ShareCrashlyticsMuf";

    private static ShareCrashlyticsMuf mInstance = null;

    /**
     * Creates the single instance lazily. The second null check inside the lock stops a second
     * thread that passed the first check from building another instance.
     */
    public static ShareCrashlyticsMuf getInstance() {
        if (mInstance == null) {
            synchronized (ShareCrashlyticsMuf.class) {
                if (mInstance == null) {
                    mInstance = new ShareCrashlyticsMuf();
                }
            }
        }
        return mInstance;
    }

    private ShareCrashlyticsMuf() {

    }

    // ======================================================================

    public void setDebug(boolean debug) {
        super.setDebug(debug);
    }

    /**
     * A null parameters map returns before anything happens, so the context is not set and no
     * saved reports are uploaded.
     */
    public void init(Context context, final HashMap<String, Object> parameters) {
        if(parameters == null) {
            if(isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }

        // The context must be stored before the uploads start, because their worker threads read
        // the cache files through getContext().
        setContext(context);

        // 上报上次未处理完的 UncaughtException
        sendLocalSavedExceptions("init");
        // 上报上次未处理完的 ANR
        sendLocalSavedANRs("init");

        // 重新安装 UncaughtException 和 ANR
        try{
            // Only a value whose toString() is "0" disables the handlers, so Integer 0 or "0"
            // turns them off but "false" does not. The saved-report uploads above have already
            // started by this point, so stored reports are still sent when the handlers are off. A
            // present key with a null value throws here, and the catch below then skips both
            // installs.
            if(parameters.containsKey("Enabled")
                    && parameters.get("Enabled").toString().equals("0")) {
                return;
            }
            // Passes the debug flag as it is now, once, to each handler before it is installed.
            ExceptionHandler.getInstance().setDebug(isDebug());
            // When notified, the callback reads the exception cache file again and tags the upload
            // "onNotify", so the report shows whether it came from startup or a live notification.
            ExceptionHandler.getInstance().setCallback(new ExceptionHandler.HandleCallback() {
                @Override
                public void onNotify() {
                    if(isDebug()) {
                        Log.w(TAG, "init, ExceptionHandler, onNotify, try to upload...");
                    }
                    sendLocalSavedExceptions("onNotify");
                }
            });
            ExceptionHandler.getInstance().install(context);

            ANRHandler.getInstance().setDebug(isDebug());
            ANRHandler.getInstance().setCallback(new ANRHandler.HandleCallback() {
                @Override
                public void onNotify() {
                    if(isDebug()) {
                        Log.w(TAG, "init, ANRHandler, onNotify, try to upload...");
                    }
                    sendLocalSavedANRs("onNotify");
                }
            });
            ANRHandler.getInstance().install(context);
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "init, Throwable" + e.toString());
            }
        }
    }

    /**
     * A null thread gives empty "thread" and "tid" values. The "rank" entry lists the map keys in
     * order as one comma-separated string. This path sends on the caller's thread, unlike the
     * cache-file paths, and it swallows any failure.
     */
    public void SendUncaughtException(Thread t, Throwable e) {
        if(isDebug()) {
            Log.w(TAG, "SendUncaughtException, Throwable: " + e.toString());
        }
        try{
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("thread", t == null ? "" : t.toString());
            hashMap.put("tid", t == null ? "" : String.valueOf(t.getId()));
            hashMap.put("stackTrace", MufCrashlyticsUtil.getStackTrace(e));
            hashMap.put("rank", "thread,tid,stackTrace");
            MUFSend("CrashInfo", hashMap);
        } catch (Throwable e1) {
            if (isDebug()) {
                Log.e(TAG, "SendUncaughtException, Throwable" + e1.toString());
            }
        }
    }

    public String getSDKVersion() {

        return "";
    }

    // ======================================================================

    private void sendLocalSavedExceptions(final String sourceType) {
        try {
            new Thread(new Runnable(){
                @Override
                public void run(){
                    try{
                        // The background priority keeps file reading off the foreground's share of
                        // CPU.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) {
                        if(isDebug()) {
                            Log.w(TAG, "sendLocalSavedExceptions, setThreadPriority Throwable: " + e.toString());
                        }
                    }
                    try{
                        // An interrupted sleep is only logged, and the read still goes ahead.
                        Thread.sleep(500);
                    } catch (Throwable e) {
                        if(isDebug()) {
                            Log.w(TAG, "sendLocalSavedExceptions, sleep Throwable: " + e.toString());
                        }
                    }
                    try {
                        final String fileInfo = MufCrashlyticsUtil.readFromCacheFile(getContext(), "MUF-UncaughtException.temp", true);
                        if(fileInfo == null || fileInfo.isEmpty()) {
                            return;
                        }
                        if(isDebug()) {
                            Log.d(TAG, "sendLocalSavedExceptions, sourceType: " + sourceType);
                        }
                        final HashMap<String, String> eventDescMap = new HashMap<String, String>();
                        eventDescMap.put("sourceType", sourceType);
                        eventDescMap.put("fileInfo", fileInfo);
                        eventDescMap.put("rank", "sourceType,fileInfo");
                        // The map is complete before it is posted, and this thread never touches
                        // it afterwards, so the UI-thread send reads a finished map.
                        ActivityUtil.runTaskOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                MUFSend("CrashInfo", eventDescMap);
                            }
                        });
                    } catch (Throwable e) {
                        if(isDebug()) {
                            Log.e(TAG, "sendLocalSavedExceptions, run Throwable" + e.toString());
                        }
                    }
                }
            }).start();
        } catch (Throwable e) {
            if(isDebug()) {
                Log.e(TAG, "sendLocalSavedExceptions, Throwable" + e.toString());
            }
        }
    }

    /**
     * Follows the same steps as sendLocalSavedExceptions but reads "MUF-ANR.temp" and sends the
     * event "ANRInfo".
     */
    private void sendLocalSavedANRs(final String sourceType) {
        try {
            new Thread(new Runnable(){
                @Override
                public void run(){
                    try{
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable e) {
                        if(isDebug()) {
                            Log.w(TAG, "sendLocalSavedANRs, setThreadPriority Throwable: " + e.toString());
                        }
                    }
                    try{
                        Thread.sleep(500);
                    } catch (Throwable e) {
                        if(isDebug()) {
                            Log.w(TAG, "sendLocalSavedANRs, sleep Throwable: " + e.toString());
                        }
                    }
                    try {
                        final String fileInfo = MufCrashlyticsUtil.readFromCacheFile(getContext(), "MUF-ANR.temp", true);
                        if(fileInfo == null || fileInfo.isEmpty()) {
                            return;
                        }
                        if(isDebug()) {
                            Log.d(TAG, "sendLocalSavedANRs, sourceType: " + sourceType);
                        }
                        final HashMap<String, String> eventDescMap = new HashMap<String, String>();
                        eventDescMap.put("sourceType", sourceType);
                        eventDescMap.put("fileInfo", fileInfo);
                        eventDescMap.put("rank", "sourceType,fileInfo");
                        ActivityUtil.runTaskOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                MUFSend("ANRInfo", eventDescMap);
                            }
                        });
                    } catch (Throwable e) {
                        if(isDebug()) {
                            Log.e(TAG, "sendLocalSavedANRs, run Throwable" + e.toString());
                        }
                    }
                }
            }).start();
        } catch (Throwable e) {
            if(isDebug()) {
                Log.e(TAG, "sendLocalSavedANRs, Throwable" + e.toString());
            }
        }
    }

    // ======================================================================

    private void MUFSend(final String eventName, final HashMap<String, String> eventDesc) {
        if(eventName == null || eventName.isEmpty()) {
            return;
        }
        if(this.isDebug()) {
            try{
                Log.d(TAG, "MUFSend, eventName: " + eventName + ", eventDesc: " + JsonUtil.MapToJson(eventDesc));
            }catch (Throwable e) {
            }
        }
        Class mufClass = null;
        Object mufObj = null;
        try {
            // The reporting class is found by name at runtime. If it or its getInstance method is
            // missing, the failure is logged in debug mode and the event is dropped.
            mufClass = Class.forName("com.weltara.sdk.datareport.DataReportManager");
            Method getInstanceMethod = mufClass.getDeclaredMethod("getInstance");
            if (getInstanceMethod != null) {
                mufObj = getInstanceMethod.invoke(null);
            }
            // Falls back to the class's no-argument constructor only when getInstance returns
            // null.
            if (mufObj == null) {
                mufObj = mufClass.newInstance();
            }
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "MUFSend, Throwable" + e.toString());
            }
            return;
        }
        try {
            // The lookup needs the exact parameter types String and HashMap, which match
            // DataReportManager.send. Any failure at this step is swallowed without logging, even
            // in debug mode.
            Method sendMethod = mufClass.getDeclaredMethod("send", String.class, HashMap.class);
            sendMethod.invoke(mufObj, eventName, eventDesc);
        } catch (Throwable e) {
        }
    }
}
