/*
 * Checks the push path. Init's token reaches native code. A GCM broadcast goes through
 * RemoteNotification to NotificationService, which posts only while the game is off screen and
 * raises the badge. A tap is stored by Main and read once by
 * AndroidNotificationGetLaunchNotification. Native calls land in ShadowAndroidNotification's
 * static fields.
 */
package com.lanvavan.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvavan.wordroam.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest
{
    private final AndroidNotification notification = new AndroidNotification();
    /**
     * Kept so tests can pause the activity, which marks the game off screen, or hand it a new
     * intent.
     */
    private ActivityController<Main> game;
    private Application app;

    @Before
    public void launchGame() {
        game = Robolectric.buildActivity(Main.class).setup();
        app = RuntimeEnvironment.getApplication();
    }

    /** GCM delivers a message; the service that RemoteNotification starts runs as Android would. */
    private Intent deliverPush() {
        // Receiver delivery needs the main looper idled; the recorded service start is then run by
        // hand.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender")
                .putExtra("message", "Your turn").putExtra("name", "move").putExtra("data", "42").putExtra("gameID", "g1"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AndroidNotification.NotificationService.class, started).create().get().onHandleIntent(started);
        return started;
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void initHandsTheRegistrationTokenToNativeCode() {
        // Cleared so that only this Init's token can satisfy the check.
        ShadowAndroidNotification.token = null;
        notification.Init();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        // With the InstanceID stub the token is a random id, then ":" and the sender id, so only
        // the suffix is predictable.
        assertTrue(ShadowAndroidNotification.token.endsWith(":" + AndroidNotification.getSenderId()));
    }

    @Test
    public void messageIsShownWhileTheGameIsAwayAndRaisesTheBadge() {
        notification.AndroidNotificationSetAppBadge(3);
        // Pausing marks the game hidden, the only case in which a message is posted.
        game.pause();

        Intent started = deliverPush();
        assertEquals("sender", started.getStringExtra("senderId"));

        Notification shown = posted().get(0);
        assertEquals("Word Roam", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your turn", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), tap.getComponent().getClassName());
        assertEquals("move", tap.getStringExtra("eventName"));
        assertEquals("42", tap.getStringExtra("eventData"));
        assertEquals("g1", tap.getStringExtra("eventGameID"));
        // The posted message raised the badge from 3 to 4.
        assertEquals(4, notification.AndroidNotificationGetAppBadge());
    }

    @Test
    public void messageWhileTheGameIsOnScreenPostsNothing() {
        deliverPush();
        // Just after setup() the game is resumed and on screen, so nothing is posted.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void tapOnTheMessageBecomesTheLaunchNotification() throws Exception {
        game.pause();
        deliverPush();
        // send() starts the saved activity intent, which Robolectric records instead of
        // delivering.
        posted().get(0).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();

        // Reaches Main.onNewIntent, which stores the event.
        game.newIntent(tap);
        // The first read returns 2 and passes name and data to native code.
        assertEquals(2, notification.AndroidNotificationGetLaunchNotification());
        assertEquals("move", ShadowAndroidNotification.eventName);
        assertEquals("42", ShadowAndroidNotification.eventData);
        // The stored event is consumed: a second read gives 0.
        assertEquals(0, notification.AndroidNotificationGetLaunchNotification());

        // A fresh launch with the same intent goes through onCreate and stores the event again.
        Robolectric.buildActivity(Main.class, tap).setup();
        assertEquals(2, notification.AndroidNotificationGetLaunchNotification());
    }

    @Test
    public void launchNotificationWithNothingStoredIsZero() {
        assertEquals(0, notification.AndroidNotificationGetLaunchNotification());
    }

    @Test
    public void badgeIsKeptAndAnnouncedToTheLauncher() {
        notification.AndroidNotificationSetAppBadge(3);
        assertEquals(3, notification.AndroidNotificationGetAppBadge());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The badger's update is the last broadcast sent.
        Intent update = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", update.getAction());
        assertEquals(3, update.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), update.getStringExtra("badge_count_package_name"));
        // Main's class name is the key, so the count is kept per Main in SamsungBadger.
        assertEquals(Main.class.getName(), update.getStringExtra("badge_count_class_name"));

        notification.AndroidNotificationClearAppBadge();
        assertEquals(0, notification.AndroidNotificationGetAppBadge());
        notification.AndroidNotificationSetAppBadge(3);
        notification.AndroidNotificationSetAppBadge(0);
        // Clearing and setting 0 both leave the badge at 0.
        assertEquals(0, notification.AndroidNotificationGetAppBadge());
    }
}
