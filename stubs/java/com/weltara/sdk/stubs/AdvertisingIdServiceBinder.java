package com.weltara.sdk.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import org.robolectric.Shadows;

/**
 * Stand-in for Google Play services' advertising-id service, a device's service that is not
 * rebuilt. Its binder answers transaction 1 with the ad id and transaction 2 with whether ad
 * tracking is limited, from the values handed to it; register() binds it for the service's intent
 * under Robolectric, as a device with Play services would.
 */
public class AdvertisingIdServiceBinder extends Binder {

    private static final String INTERFACE_TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String mAdId;
    private final boolean mLimitAdTracking;

    /**
     * The ad id and limit flag are fixed when this binder is built, whereas the real service
     * answers the device's current, resettable settings.
     */
    public AdvertisingIdServiceBinder(String adId, boolean limitAdTracking) {
        mAdId = adId;
        mLimitAdTracking = limitAdTracking;
    }

    public static void register(Application application, String adId, boolean limitAdTracking) {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdServiceBinder(adId, limitAdTracking));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(INTERFACE_TOKEN);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(mAdId);
            return true;
        }
        if (code == 2) {
            data.readInt();
            reply.writeInt(mLimitAdTracking ? 1 : 0);
            return true;
        }
        return false;
    }
}
