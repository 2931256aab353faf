/*
 * Checks the local path. AndroidNotificationCreate sets an alarm and a record. The alarm's intent
 * reaches LocalNotification, which posts the notification, and a boot broadcast re-arms every
 * recorded alarm. Records sit in "SSK_LOCAL_NOTIFICATIONS_WORDROAM" as a comma list
 * "notificationIds", plus per-id keys suffixed with the event name's hashCode. Fire dates go in as
 * seconds and come out as alarm milliseconds.
 */
package com.lanvavan.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lanvavan.wordroam.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest
{
    /**
     * A fixed fire time in seconds; alarms are expected at FIRE_DATE * 1000 milliseconds.
     */
    private static final long FIRE_DATE = 2000000000L;

    /**
     * JUnit makes a new test instance per method, so each test gets its own object.
     */
    private final AndroidNotification notification = new AndroidNotification();
    private Application app;
    private ShadowAlarmManager alarms;
    private SharedPreferences records;

    @Before
    public void launchGame() {
        Robolectric.buildActivity(Main.class).setup();
        app = RuntimeEnvironment.getApplication();
        // Lets canScheduleExactAlarms() report true; the last-but-one test covers false.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        records = app.getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDROAM", Context.MODE_PRIVATE);
    }

    private void create(String eventName, long fireDate) {
        // Title, ticker, the "7" string and badge 4 are fixed, so only name and fire date vary;
        // "7" comes back under "wordnotif".
        notification.AndroidNotificationCreate(eventName, "Word Roam", "Puzzle " + eventName, "Ticker", "7", fireDate, 4);
    }

    /**
     * An exact RTC_WAKEUP alarm: trigger in milliseconds, window WINDOW_EXACT.
     */
    private static void assertExactAt(long fireDate, ScheduledAlarm alarm) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(fireDate * 1000, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
    }

    @Test
    public void createSetsOneExactAlarmAndRecordPerName() {
        create("daily", FIRE_DATE - 60);
        // Same name again replaces the first alarm and record, so only FIRE_DATE remains and the
        // list holds one id.
        create("daily", FIRE_DATE);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertExactAt(FIRE_DATE, scheduled.get(0));
        ShadowPendingIntent operation = shadowOf(scheduled.get(0).operation);
        // The request code and every record key suffix are the name's String.hashCode(), so one
        // name always maps to one PendingIntent.
        int id = "daily".hashCode();
        assertEquals(id, operation.getRequestCode());
        assertEquals(LocalNotification.class.getName(), operation.getSavedIntent().getComponent().getClassName());

        // A single id stands alone; ids are joined by commas with no trailing comma.
        assertEquals(String.valueOf(id), records.getString("notificationIds", ""));
        assertEquals("Puzzle daily", records.getString("eventMessage" + id, null));
        assertEquals(FIRE_DATE, records.getLong("fireDate" + id, 0));
        assertEquals(4, records.getInt("badgeNo" + id, 0));
        assertEquals("7", records.getString("wordnotif" + id, null));
    }

    @Test
    public void presentOnlyWhileRecorded() {
        assertFalse(notification.IsAndroidNotificationPresent("daily"));
        create("daily", FIRE_DATE);
        assertTrue(notification.IsAndroidNotificationPresent("daily"));
        assertFalse(notification.IsAndroidNotificationPresent("weekly"));
    }

    @Test
    public void eraseCancelsAlarmAndRecord() {
        create("daily", FIRE_DATE);
        create("weekly", FIRE_DATE);

        assertTrue(notification.AndroidNotificationErase("daily"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Erase cancels by daily's request code, so weekly's alarm is untouched.
        assertEquals("weekly".hashCode(), shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
        // Erase removes the per-id keys, eventTitle among them, as well as the alarm.
        assertNull(records.getString("eventTitle" + "daily".hashCode(), null));
        assertFalse(notification.IsAndroidNotificationPresent("daily"));
        // A name never created gives false.
        assertFalse(notification.AndroidNotificationErase("never"));
    }

    @Test
    public void firedAlarmPostsNotificationOpeningMainAndDropsOnlyItsRecord() {
        create("weekly", FIRE_DATE + 60);
        // daily is created second but fires first, so peekNextScheduledAlarm returns its intent.
        create("daily", FIRE_DATE);

        // Android hands the fired alarm's intent to the manifest's LocalNotification once.
        new LocalNotification().onReceive(app, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());

        // The notification is looked up under id 0.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Word Roam", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Puzzle daily", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Puzzle daily", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Ticker", posted.tickerText.toString());
        assertEquals(4, posted.number);
        assertEquals("wrservice_channel", posted.getChannelId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), tap.getComponent().getClassName());
        // The tap opens Main carrying "7" as "wordnotif"; Main keeps only intents flagged
        // "fromRemoteNotif".
        assertEquals("7", tap.getStringExtra("wordnotif"));

        assertFalse(notification.IsAndroidNotificationPresent("daily"));
        // Firing removes only the fired id from the list; weekly's stays.
        assertEquals(String.valueOf("weekly".hashCode()), records.getString("notificationIds", ""));
    }

    @Test
    public void bootReArmsEveryRecordedAlarmExactlyAtItsTime() {
        create("daily", FIRE_DATE);
        create("weekly", FIRE_DATE + 60);
        // reset() drops the scheduled alarms, standing for a reboot; the exact-alarm flag is set
        // again afterwards.
        ShadowAlarmManager.reset();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is delivered on the main looper, so idling runs its receiver before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // getNextScheduledAlarm removes what it returns, so two calls read the alarms in trigger
        // order.
        assertExactAt(FIRE_DATE, alarms.getNextScheduledAlarm());
        assertExactAt(FIRE_DATE + 60, alarms.getNextScheduledAlarm());
    }

    @Test
    public void withoutExactAlarmPermissionCreateAndBootStillSetAlarms() {
        // With exact alarms denied, create and boot still set one alarm at the same time; the
        // window is not checked.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        create("daily", FIRE_DATE);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.reset();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(FIRE_DATE * 1000, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void erasingTheLastListedNameKeepsTheListWhole() {
        create("daily", FIRE_DATE);
        create("weekly", FIRE_DATE);
        // Erasing the last listed id, then adding two more, must leave no empty entry and no fused
        // ids.
        notification.AndroidNotificationErase("weekly");
        create("monthly", FIRE_DATE);
        create("yearly", FIRE_DATE);

        assertTrue(notification.IsAndroidNotificationPresent("daily"));
        assertTrue(notification.IsAndroidNotificationPresent("monthly"));
        assertTrue(notification.IsAndroidNotificationPresent("yearly"));
        // Creation order is kept: daily, monthly, yearly.
        assertEquals("daily".hashCode() + "," + "monthly".hashCode() + "," + "yearly".hashCode(),
                records.getString("notificationIds", ""));
    }
}
