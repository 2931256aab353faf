/*
 * Fetches the push token on IntentService's worker thread, not the main thread, and returns it
 * through LocalBroadcastManager, so the token stays inside the app's process. The tests then see
 * it reach native SetRemoteNotificationToken once the main looper runs.
 */
package com.lanvavan.Notifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

/**
 * Started by AndroidNotification.Init(): gets the push token for the game's sender id and hands it
 * back in the local "registrationComplete" broadcast as "TOKEN".
 */
public class RegistrationIntentService extends IntentService
{
    public RegistrationIntentService() {
        // The name only labels the worker thread that runs onHandleIntent.
        super(RegistrationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = InstanceID.getInstance(this).getToken(AndroidNotification.getSenderId(), "GCM");
        Log.d("SSK", "In RegistrationIntentService token: " + token);

        // Receivers match on this action and read the key "TOKEN", so renaming either must be
        // matched on their side.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("TOKEN", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
