/*
 * Drives the notification layer once and prints results instead of asserting. Main is launched
 * first so the helper holds a visible activity. Init's registration service is then run by hand,
 * because Robolectric only records started services. Two local notifications are made, one is
 * erased, the badge is set, and the earliest alarm is fired.
 */
package com.lanvavan.Notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvavan.wordroam.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The program's start: Android (here Robolectric) launches Main, then this does what the game's
 * native code calls and what the system does in between, printing each result.
 * Run with: mvn test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
    @Test
    public void run() throws Exception {
        // setup() runs create through resume, so the stub helper sees the game on screen.
        Robolectric.buildActivity(Main.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // Makes canScheduleExactAlarms() report true for AndroidNotification's alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        AndroidNotification notification = new AndroidNotification();
        notification.Init();
        Intent registration = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        // The token comes back in a local broadcast delivered on the main looper; idling runs its
        // receiver before the print.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("token received by native code: " + ShadowAndroidNotification.token);

        // Fire dates are seconds since the epoch: daily fires now plus 60, streak now plus 120.
        long inAMinute = System.currentTimeMillis() / 1000 + 60;
        notification.AndroidNotificationCreate("daily", "Word Roam", "Today's puzzle is ready", "New puzzle", "1", inAMinute, 1);
        notification.AndroidNotificationCreate("streak", "Word Roam", "Keep your streak going", "Streak", "2", inAMinute + 60, 2);
        System.out.println("daily present: " + notification.IsAndroidNotificationPresent("daily"));
        System.out.println("streak present: " + notification.IsAndroidNotificationPresent("streak"));
        System.out.println("streak erased: " + notification.AndroidNotificationErase("streak"));
        System.out.println("streak present: " + notification.IsAndroidNotificationPresent("streak"));

        notification.AndroidNotificationSetAppBadge(3);
        System.out.println("badge: " + notification.AndroidNotificationGetAppBadge());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        System.out.println("alarms set: " + alarms.getScheduledAlarms().size());
        // Fires the earliest alarm, daily's, which posts its notification and drops only its
        // record.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("notification posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " - " + posted.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("daily present after firing: " + notification.IsAndroidNotificationPresent("daily"));
    }
}
