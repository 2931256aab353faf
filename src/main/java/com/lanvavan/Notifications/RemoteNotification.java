/*
 * Runs for each GCM message broadcast and only forwards it, so building and showing the message
 * happens in NotificationService.
 */
package com.lanvavan.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM's push message broadcast and hands the message to AndroidNotification's
 * NotificationService: the sender as "senderId", the message's extras as "BUNDLE".
 */
public class RemoteNotification extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AndroidNotification.NotificationService.class);
        // GCM puts the sender under "from"; the service reads it as "senderId".
        service.putExtra("senderId", intent.getStringExtra("from"));
        service.putExtra("BUNDLE", intent.getExtras());
        context.startService(service);
    }
}
