/*
 * Checks both the launching intent and any later one handed to the running activity, since a
 * notification tap can arrive either way. Only intents flagged "fromRemoteNotif" are kept.
 */
package com.lanvavan.wordroam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. When it is opened from a remote notification it keeps that notification's
 * event for AndroidNotification.AndroidNotificationGetLaunchNotification().
 */
public class Main extends Cocos2dxActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepRemoteNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        keepRemoteNotification(intent);
    }

    private void keepRemoteNotification(Intent intent) {
        if (!intent.getBooleanExtra("fromRemoteNotif", false))
            return;

        // One slot only: a newer tap overwrites the event name and data kept from an earlier one.
        SharedPreferences.Editor editor = getSharedPreferences("SSK_REMOTE_NOTIFICATIONS_WORDROAM", MODE_PRIVATE).edit();
        editor.putBoolean("wordnotif", true);
        editor.putString("eventName", intent.getStringExtra("eventName"));
        editor.putString("eventData", intent.getStringExtra("eventData"));
        editor.commit();
    }
}
