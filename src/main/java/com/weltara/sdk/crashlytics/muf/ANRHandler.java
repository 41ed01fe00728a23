/*
 * A daemon thread posts numbered ticks to the main looper, and after each sleep it checks whether
 * the last tick ran. Each tick writes its number into a shared volatile field, and the watchdog
 * compares that field with the number it posted. When the field is behind, onBlocked saves the
 * main thread's frames and notifies the callback. install must run before any report can be made.
 * Callers set the callback and the debug flag on the single shared instance.
 */
package com.weltara.sdk.crashlytics.muf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

/**
 * A watchdog thread posts a tick to the main looper. When a tick has not run within 5 seconds,
 * Android's ANR limit, the main thread's stack trace is saved to "MUF-ANR.temp" and the callback
 * is called, once for each blocked stretch.
 */
public class ANRHandler {

    private final String TAG = "ANRHandler";

    private static final long ANR_TIMEOUT_MS = 5000;

    public interface HandleCallback {
        void onNotify();
    }

    private static ANRHandler mInstance = null;

    public static ANRHandler getInstance() {
        if (mInstance == null) {
            synchronized (ANRHandler.class) {
                if (mInstance == null) {
                    mInstance = new ANRHandler();
                }
            }
        }
        return mInstance;
    }

    private boolean mDebug = false;
    private HandleCallback mCallback = null;
    private Context mContext = null;
    private Thread mWatchdog = null;
    /**
     * Written on the main thread by each tick and read on the watchdog thread; volatile lets the
     * watchdog see the latest value.
     */
    private volatile int mTicksRun = 0;

    private ANRHandler() {

    }

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    public void setCallback(HandleCallback callback) {
        this.mCallback = callback;
    }

    public synchronized void install(Context context) {
        // The context is replaced even on a repeat call, so later reports go to the newest
        // context's cache. Only one watchdog thread is ever started.
        mContext = context;
        if (mWatchdog != null) {
            return;
        }
        mWatchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                int ticksPosted = 0;
                // Set after one report and cleared once a tick runs again. A stall of 20 seconds
                // therefore gives one report, not four: tick 1 is missed and reported, and ticks 2
                // to 4 are missed but skipped.
                boolean reported = false;
                while (true) {
                    final int tick = ++ticksPosted;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTicksRun = tick;
                        }
                    });
                    try {
                        Thread.sleep(ANR_TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (mTicksRun == tick) {
                        reported = false;
                    } else if (!reported) {
                        reported = true;
                        onBlocked();
                    }
                }
            }
        }, "MUF-ANR-Watchdog");
        mWatchdog.setDaemon(true);
        mWatchdog.start();
    }

    private void onBlocked() {
        try {
            Throwable anr = new Throwable("ANR: the main thread did not answer within " + ANR_TIMEOUT_MS + " ms");
            // The Throwable carries the main thread's frames rather than the watchdog's, so the
            // saved text shows where the main thread was stuck.
            anr.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
            MufCrashlyticsUtil.writeToCacheFile(mContext, "MUF-ANR.temp", MufCrashlyticsUtil.getStackTrace(anr));
            if (mCallback != null) {
                mCallback.onNotify();
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "onBlocked, Throwable: " + e.toString());
            }
        }
    }
}
