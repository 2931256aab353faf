/*
 * Keeps one count per activity class name in the "SSK_APP_BADGE" preferences. Reads come only from
 * those preferences, never from the launcher. incrementBadgeCount and clearBadgeCount both go
 * through setCurrentBadgeCount, so every change is stored and then broadcast in the same way.
 */
package com.lanvavan.toybox.utils.badging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The app icon's badge count, kept per activity class in the app's preferences. Each change is
 * announced with the BADGE_COUNT_UPDATE broadcast that Samsung's launcher shows.
 */
public class SamsungBadger
{
    private static SamsungBadger sInstance;

    private final Context context;
    private final SharedPreferences prefs;

    private SamsungBadger(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("SSK_APP_BADGE", Context.MODE_PRIVATE);
    }

    /** One per application, and so one per process. */
    public static synchronized SamsungBadger getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Holding the application context keeps no activity alive; a new instance replaces the old
        // one only when a different application context is passed.
        if (sInstance == null || sInstance.context != application)
            sInstance = new SamsungBadger(application);
        return sInstance;
    }

    public int getCurrentBadgeCount(Class<?> activityClass) {
        return prefs.getInt(activityClass.getName(), 0);
    }

    public void setCurrentBadgeCount(Class<?> activityClass, int count) {
        // commit() writes synchronously before the broadcast goes out, so a getCurrentBadgeCount
        // right after returns the new value.
        prefs.edit().putInt(activityClass.getName(), count).commit();

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", activityClass.getName());
        context.sendBroadcast(intent);
    }

    public void incrementBadgeCount(Class<?> activityClass) {
        // Example: a stored 3 becomes 4; with nothing stored the default 0 gives 1.
        setCurrentBadgeCount(activityClass, getCurrentBadgeCount(activityClass) + 1);
    }

    public void clearBadgeCount(Class<?> activityClass) {
        setCurrentBadgeCount(activityClass, 0);
    }
}
