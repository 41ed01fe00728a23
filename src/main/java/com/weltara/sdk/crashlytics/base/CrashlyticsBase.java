/*
 * Keeps a debug flag, false by default, and a Context, null by default, as plain fields that
 * callers set and read back; nothing here checks or copies either value.
 */
package com.weltara.sdk.crashlytics.base;

import android.content.Context;

/**
 * Holds the debug flag and the Context that a crashlytics module works with.
 */
public class CrashlyticsBase {

    private boolean mDebug = false;

    private Context mContext = null;

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
