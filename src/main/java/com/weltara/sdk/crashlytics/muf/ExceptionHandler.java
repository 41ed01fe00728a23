/*
 * Records crashes by making this single instance the process-wide default uncaught-exception
 * handler. When any thread dies, uncaughtException appends the thread description and the stack
 * trace to a cache file, notifies the callback, and then chains to the handler that was in place
 * before install.
 */
package com.weltara.sdk.crashlytics.muf;

import android.content.Context;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

/**
 * The default uncaught-exception handler once installed: saves the thread and the stack trace to
 * "MUF-UncaughtException.temp", calls the callback, then hands the exception on to the handler it
 * replaced.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String TAG = "ExceptionHandler";

    public interface HandleCallback {
        void onNotify();
    }

    private static ExceptionHandler mInstance = null;

    public static ExceptionHandler getInstance() {
        if (mInstance == null) {
            synchronized (ExceptionHandler.class) {
                if (mInstance == null) {
                    mInstance = new ExceptionHandler();
                }
            }
        }
        return mInstance;
    }

    private boolean mDebug = false;
    private HandleCallback mCallback = null;
    private Context mContext = null;
    /**
     * The handler that was the default before install. When it is null, nothing runs after the
     * report.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    private ExceptionHandler() {

    }

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    public void setCallback(HandleCallback callback) {
        this.mCallback = callback;
    }

    public void install(Context context) {
        mContext = context;
        // A second install keeps the handler it replaced the first time.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Failures while saving or notifying are caught and only logged in debug mode, so the
        // chain to the earlier handler still runs.
        try {
            MufCrashlyticsUtil.writeToCacheFile(mContext, "MUF-UncaughtException.temp",
                    t.toString() + "\n" + MufCrashlyticsUtil.getStackTrace(e));
            if (mCallback != null) {
                mCallback.onNotify();
            }
        } catch (Throwable e1) {
            if (mDebug) {
                Log.e(TAG, "uncaughtException, Throwable: " + e1.toString());
            }
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
