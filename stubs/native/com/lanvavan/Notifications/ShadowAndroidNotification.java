package com.lanvavan.Notifications;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native library, which implements AndroidNotification's native methods.
 * Named as a Robolectric shadow in robolectric.properties; it keeps and prints what native code
 * would receive.
 */
@Implements(AndroidNotification.class)
public class ShadowAndroidNotification {
    public static String token;
    public static String eventName;
    public static String eventData;

    @Implementation
    protected static void SetRemoteNotificationToken(String token) {
        ShadowAndroidNotification.token = token;
        System.out.println("native SetRemoteNotificationToken: " + token);
    }

    @Implementation
    protected static void OnRemoteNotification(String eventName, String eventData) {
        ShadowAndroidNotification.eventName = eventName;
        ShadowAndroidNotification.eventData = eventData;
        System.out.println("native OnRemoteNotification: " + eventName + ", " + eventData);
    }
}
