/*
 * Offers a shared instance that finds the resumed activity by reading Android framework internals
 * through reflection, and a helper that runs work on the main thread. Any reflection failure is
 * logged and gives null rather than throwing.
 */
package com.weltara.sdk.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;

public class ActivityUtil {

    private static final String TAG = "ActivityUtil";

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final ActivityUtil mInstance = new ActivityUtil();

    public static ActivityUtil getInstance() {
        return mInstance;
    }

    /**
     * The resumed activity, read from ActivityThread's activity records, so that activities started
     * before this class was first used are found too. Null when none is resumed.
     */
    public Activity getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            // Walks the framework's map of activity records and returns the first record whose
            // paused field is false. When several records are unpaused, the map's order decides
            // which one is returned.
            for (Object record : ((Map<?, ?>) activitiesField.get(activityThread)).values()) {
                Class<?> recordClass = record.getClass();
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getCurrentActivity, Throwable: " + e.toString());
        }
        return null;
    }

    /**
     * Runs the task at once on the main thread, else posts it to the main looper.
     */
    public static void runTaskOnUIThread(Runnable task) {
        // Comparing the loopers tells whether the caller is on the main thread. There the task
        // runs synchronously; on any other thread it runs later, from the main queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
