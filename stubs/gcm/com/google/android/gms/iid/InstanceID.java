package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM instance id service (play-services-gcm is not served): the token is this
 * install's own random instance id, made once and kept in the app's preferences, joined with the
 * sender id it is asked for.
 */
public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Unlike GCM, this ignores scope and asks no server for the token.
     */
    public String getToken(String senderId, String scope) {
        String id = prefs.getString("instanceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("instanceId", id).commit();
        }
        return id + ":" + senderId;
    }
}
