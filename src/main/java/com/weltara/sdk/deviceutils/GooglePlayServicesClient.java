/*
 * Talks to Google Play services' advertising-id service directly over a raw Binder. The public
 * method binds, and the connection callback hands the binder to the calling thread through a
 * one-slot queue. It then makes two transact calls: code 1 returns the id string and code 2
 * returns a limit-ad-tracking int. The caller blocks for up to three seconds, and the connection
 * callback is delivered on the main thread, so the caller must not be the main thread.
 */
package com.weltara.sdk.deviceutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the ad id and the tracking state from Google Play services' advertising-id service.
 */
public class GooglePlayServicesClient {

    private static final String INTERFACE_TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final class GooglePlayServicesInfo {
        private final String gpsAdid;
        private final Boolean trackingEnabled;

        GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        public String getGpsAdid() {
            return gpsAdid;
        }

        public Boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }

    /**
     * Binds to the service, waits 3 seconds at most for its binder, reads both values and unbinds.
     */
    public static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context) throws Exception {
        // Capacity one: only the first binder is kept, and offer drops any later one without
        // blocking the callback.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A false return means nothing was bound, so the method fails at once instead of waiting.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Google Play services' advertising-id service is not available");
        }
        try {
            IBinder binder = binders.poll(3, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IllegalStateException("Google Play services' advertising-id service did not connect");
            }
            Parcel reply = transact(binder, 1, false);
            String gpsAdid = reply.readString();
            reply.recycle();
            reply = transact(binder, 2, true);
            // Any nonzero int counts as limited, and tracking is its negation, so a reply of 1
            // gives trackingEnabled false.
            boolean limitAdTracking = reply.readInt() != 0;
            reply.recycle();
            return new GooglePlayServicesInfo(gpsAdid, !limitAdTracking);
        } finally {
            // Runs on every path after a successful bind, including the timeout and transact
            // failures.
            context.unbindService(connection);
        }
    }

    /**
     * The reply, read past its exception header; the caller recycles it.
     */
    private static Parcel transact(IBinder binder, int code, boolean withArgument) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(INTERFACE_TOKEN);
            if (withArgument) {
                // The second call adds an int after the interface token; the first call sends the
                // token alone.
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // Throws if the service wrote an exception, and otherwise leaves the reply positioned
            // at the result data.
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
}
