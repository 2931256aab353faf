/*
 * Schedules, tracks and cancels local alarm notifications, manages the app badge, and passes
 * remote push registration and delivery to native code through Cocos2dxHelper's current activity.
 * Create turns an event name into an integer id and sets an AlarmManager broadcast to
 * LocalNotification. It also records the event's fields in a shared preferences file under that
 * id, along with a comma-separated id list. Erase and IsAndroidNotificationPresent read and
 * rewrite that list, and LocalNotification uses it after boot and when an alarm fires.
 * NotificationService posts remote messages only while the activity is not in front.
 */
package com.lanvavan.Notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvavan.toybox.utils.badging.SamsungBadger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AndroidNotification
{
    private static final String  TAG = "SSKAndroidNotification";
    /**
     * Request code passed with the Play services error dialog that CheckPlayServices shows.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Static, so it is created and registered with the application context at most once per
     * process, the first time Create runs, however many AndroidNotification objects exist.
     */
    private static LocalNotification sLocalNotification;
    /**
     * Shared across instances; Init builds it only while it is null, so later Init calls reuse the
     * same receiver object.
     */
    private static BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Set from outside this class. ShowNotification treats the app as inactive when this is true,
     * even if the activity is reported visible, and then posts the notification.
     */
    public static boolean paused;

    public AndroidNotification()
    {
    }

    /**
     * Builds the token receiver once and subscribes it to local 'registrationComplete' broadcasts.
     * Only then does it start the registration service, so the receiver is in place first. Returns
     * false in every case.
     */
    public boolean Init()
    {
        Log.d("SSK","In AndroidNotification Init() method");

        if(mRegistrationBroadcastReceiver == null)
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The token arrives as the 'TOKEN' string extra; a broadcast without that
                    // extra passes null on to native code.
                    String token = intent.getStringExtra("TOKEN");

                    Log.d("SSKLOG", "token: " + token);
                    SetRemoteNotificationToken(token);
                }
            };

        // Registered with LocalBroadcastManager, so only broadcasts sent within this process
        // through the same manager reach it.
        LocalBroadcastManager.getInstance(Cocos2dxHelper.getActivity().getApplicationContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        RegisterRemoteNotification();

        return false;
    }

    /**
     * Returns 2 when the remote preferences file holds a notification with its 'wordnotif' flag
     * set, after forwarding its event name and data to native code. Otherwise it returns 0. A
     * missing name or missing data is forwarded as an empty string.
     */
    public int AndroidNotificationGetLaunchNotification()
    {
        SharedPreferences prefs = Cocos2dxHelper.getActivity().getApplicationContext().getSharedPreferences("SSK_REMOTE_NOTIFICATIONS_WORDROAM", Context.MODE_PRIVATE);

        if(prefs == null)
            return 0;

        if(prefs.getBoolean("wordnotif", false))
        {
            OnRemoteNotification(prefs.getString("eventName", ""), prefs.getString("eventData", ""));

            // clear the stuff from the prefs...
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing wipes the whole file, not just the flag, so a stored launch notification is
            // reported once and a second call returns 0. commit writes synchronously before
            // returning.
            editor.clear();
            editor.commit();

            return 2;
        }

        return 0;
    }

    /**
     * fireDate is in seconds since the epoch, and badgeNo becomes the notification number.
     * Scheduling again with the same name replaces the earlier alarm and its extras, because the
     * request code comes from the name.
     */
    public void AndroidNotificationCreate( String eventName, String eventTitle, String eventMessage, String tickerMessage, String strWordRoam, long fireDate, int badgeNo )
    {
        Log.d("WordRoam","In AndroidNotificationCreate method ");

        // The id is the name's String hash code and may be negative; e.g. "ab" gives 97*31+98 =
        // 3105. It is both the PendingIntent request code and the suffix of every preference key,
        // so names with equal hash codes share one alarm and one record.
        int eventId = eventName.hashCode();

        Intent startNotification = new Intent(Cocos2dxHelper.getActivity().getApplicationContext(), LocalNotification.class);
        startNotification.putExtra("eventId", eventId);
        startNotification.putExtra("eventTitle", eventTitle);
        startNotification.putExtra("eventMessage", eventMessage);
        startNotification.putExtra("tickerMessage", tickerMessage);
        startNotification.putExtra("badgeNo", badgeNo);
        // LocalNotification.onReceive reads these extras when the alarm fires. The key names must
        // stay in step with it and with its boot rescheduling code.
        startNotification.putExtra("wordnotif", strWordRoam);



        // The receiver listens only for the given action. On Android 13 and later it is registered
        // as not exported, so other apps cannot send to it.
        if(sLocalNotification == null) {
            sLocalNotification = new LocalNotification();
            IntentFilter filter = new IntentFilter("android.intent.action.test");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                Cocos2dxHelper.getActivity().getApplicationContext().registerReceiver(sLocalNotification, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                Cocos2dxHelper.getActivity().getApplicationContext().registerReceiver(sLocalNotification, filter);
        }

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and replaces its extras, so
        // the new title and message take effect. Android 12 and later also require a mutability
        // flag, hence the split.
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventId, startNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        else
            pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventId, startNotification, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)Cocos2dxHelper.getActivity().getSystemService(Context.ALARM_SERVICE);
        // Cancelling first drops any alarm already set for this id, so the one set below is the
        // only one pending for it.
        alarmManager.cancel(pendingIntent);
        // On Android 12 and later the alarm is inexact unless the app may set exact alarms. The
        // time is given in seconds, so a fireDate of 90 becomes 90000 ms after the epoch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without the exact-alarm permission, setExact throws on these releases, so the
            // inexact set is used instead.
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireDate * 1000, pendingIntent);
            }
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate * 1000, pendingIntent);
        }
        else
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireDate * 1000, pendingIntent);

        // FLAG_NO_CREATE only looks up a matching PendingIntent and returns null if none exists.
        // Since one was just created above, this lookup is what lets the event be recorded.
        PendingIntent existingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            existingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventId, startNotification, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        else
            existingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventId, startNotification, PendingIntent.FLAG_NO_CREATE);

        if(existingIntent != null)
        {
            // store this in the preferences...
            SharedPreferences notifPrefs = Cocos2dxHelper.getActivity().getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDROAM", Context.MODE_PRIVATE);
            // notificationIds holds the ids as one comma-separated string, e.g. "97,3105,-12"; an
            // empty string means nothing is stored.
            String notifications = notifPrefs.getString("notificationIds","");
            boolean found = false;
            try
            {
                if(notifications.length() > 0)
                {
                    // see if this is in the list...
                    String[] ids = notifications.split(",");
                    for (int count = 0; count < ids.length; count++)
                    {
                        // An id already in the list is not added twice, but the field values below
                        // are still overwritten with the new ones.
                        if (Integer.parseInt(ids[count]) == eventId) {
                            found = true;
                            break;
                        }
                    }

                    // Example: list "97" with id 3105 gives "97,3105"; an empty list gives just
                    // "3105".
                    if(!found)
                        notifications += "," + eventId;
                }
                else
                    notifications += eventId;
            }
            catch(Exception e)
            {
                // If any stored id fails to parse, the whole preferences file is cleared and
                // nothing is recorded. The alarm set above stays scheduled.
                SharedPreferences.Editor editor = notifPrefs.edit();
                editor.clear();
                editor.commit();
                Log.d("WordRoam","In AndroidNotificationCreate method loc 1");
                return;
            }

            SharedPreferences.Editor editor = notifPrefs.edit();
            editor.putString("notificationIds", notifications);
            // Each field is stored under its key name followed by the id, e.g. eventTitle3105,
            // which is how LocalNotification finds them after a reboot.
            editor.putInt("eventId" + eventId, eventId);
            editor.putString("eventTitle" + eventId, eventTitle);
            editor.putString("eventMessage" + eventId, eventMessage);
            editor.putString("tickerMessage" + eventId, tickerMessage);
            editor.putLong("fireDate" + eventId, fireDate);
            editor.putInt("badgeNo" + eventId, badgeNo);
            editor.putString("wordnotif" + eventId, strWordRoam);
            editor.commit();
        }
    }

    /**
     * Cancels the alarm for the name and removes its record. Returns true only if the id was in
     * the stored list.
     */
    public boolean AndroidNotificationErase(String eventName)
    {
        int eventId = eventName.hashCode();

        // This intent carries no extras, but PendingIntent matching ignores extras. With the same
        // target class and request code, it refers to the PendingIntent that Create scheduled.
        Intent startNotification = new Intent(Cocos2dxHelper.getActivity(), LocalNotification.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventId, startNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        else
            pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), eventId, startNotification, PendingIntent.FLAG_UPDATE_CURRENT);

        if(pendingIntent == null)
            return false;

        AlarmManager alarmManager = (AlarmManager)Cocos2dxHelper.getActivity().getSystemService(Context.ALARM_SERVICE);
        // The alarm is cancelled before the list is checked, so it is gone even when the method
        // goes on to return false.
        alarmManager.cancel(pendingIntent);

        // find this in the list and take it out...
        SharedPreferences notifPrefs = Cocos2dxHelper.getActivity().getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDROAM", Context.MODE_PRIVATE);
        String notifications = notifPrefs.getString("notificationIds","");
        boolean found = false;
        String newIds = "";
        try
        {
            // An empty list returns false without touching preferences.
            if(notifications.length() > 0)
            {
                // see if this is in the list...
                String[] ids = notifications.split(",");
                for (int count = 0; count < ids.length; count++)
                {
                    // Rebuilds the list without this id, keeping the others in order; e.g. erasing
                    // 3105 from "97,3105,-12" leaves "97,-12".
                    if (Integer.parseInt(ids[count]) != eventId)
                    {
                        if(newIds.length() > 0)
                            newIds += ",";
                        newIds += ids[count];
                    }
                    else
                        found = true;
                }
            }
            else
                return false;
        }
        catch(Exception e)
        {
            // A parse failure on any stored id clears the whole file and reports false.
            SharedPreferences.Editor editor = notifPrefs.edit();
            editor.clear();
            editor.commit();
            return false;
        }

        SharedPreferences.Editor editor = notifPrefs.edit();
        editor.putString("notificationIds", newIds);
        // The per-id fields are removed whether or not the id was found in the list.
        editor.remove("eventId" + eventId);
        editor.remove("eventTitle" + eventId);
        editor.remove("eventMessage" + eventId);
        editor.remove("tickerMessage" + eventId);
        editor.remove("fireDate" + eventId);
        editor.remove("badgeNo" + eventId);
        editor.remove("wordnotif" + eventId);
        editor.commit();

        return found;
    }

    /**
     * Answers from the stored id list only and does not query AlarmManager. An alarm that has
     * fired, and whose record LocalNotification removed, reads as absent.
     */
    public boolean IsAndroidNotificationPresent( String eventName)
    {
        int eventId = eventName.hashCode();
        boolean found = false;
        Log.d("WordBloom", "In IsAndroidNotificationPresent: method looking for  " + eventName);

        // look this up in the stored list...
        SharedPreferences notifPrefs = Cocos2dxHelper.getActivity().getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDROAM", Context.MODE_PRIVATE);
        String notifications = notifPrefs.getString("notificationIds","");
        // A parse error on an id stops the scan and is swallowed. Ids checked before it still
        // count, and the result is whatever found holds at that point.
        try
        {
            if(notifications.length() > 0)
            {
                // see if this is in the list...
                String[] ids = notifications.split(",");
                for (int count = 0; count < ids.length; count++)
                {
                    if (Integer.parseInt(ids[count]) == eventId)
                    {
                        found = true;
                        Log.d("WordBloom", "In IsAndroidNotificationPresent: method we have  " + eventName);
                        break;
                    }
                }
            }
            else
                return false;
        }
        catch(Exception e)
        {
        }

        if(!found)
            Log.d("WordBloom", "In IsAndroidNotificationPresent: method we dont have  " + eventName);
        return found;
    }

    /**
     * Sets the count through the badge helper for the current activity's class; a count of 0 also
     * clears the badge.
     */
    public void AndroidNotificationSetAppBadge(int badgeNo)
    {
        Activity act = Cocos2dxHelper.getActivity();

        SamsungBadger samsungBadger = SamsungBadger.getInstance(act.getApplicationContext());
        samsungBadger.setCurrentBadgeCount(act.getClass(), badgeNo);
        if(badgeNo == 0)
            AndroidNotificationClearAppBadge();
    }

    public int AndroidNotificationGetAppBadge()
    {
        Activity act = Cocos2dxHelper.getActivity();

        SamsungBadger samsungBadger = SamsungBadger.getInstance(act.getApplicationContext());
        // The count is the one the badge helper holds for the current activity's class.
        return samsungBadger.getCurrentBadgeCount(act.getClass());
    }

    public void AndroidNotificationClearAppBadge()
    {
        Activity act = Cocos2dxHelper.getActivity();

        SamsungBadger samsungBadger = SamsungBadger.getInstance(act.getApplicationContext());
        samsungBadger.clearBadgeCount(act.getClass());
    }

    /**
     * Init registers the token receiver before calling this.
     */
    private void RegisterRemoteNotification()
    {
        Intent intent = new Intent(Cocos2dxHelper.getActivity().getApplicationContext(), RegistrationIntentService.class);
        Cocos2dxHelper.getActivity().getApplicationContext().startService( intent );
    }

    private void UnregisterRemoteNotification()
    {

    }

    /**
     * Returns true only when Play services report SUCCESS. For an error the user can resolve, it
     * shows the library's error dialog on the current activity and returns false. Other errors
     * return false with no dialog.
     */
    private boolean CheckPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(Cocos2dxHelper.getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(Cocos2dxHelper.getActivity(), resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    static public String getSenderId()
    {
        return "YOUR_GCM_SENDER_ID";
    }

    /**
     * IntentService runs onHandleIntent on a worker thread, one intent at a time.
     */
    public static class NotificationService extends IntentService
    {
        public NotificationService() {
            super(NotificationService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String senderId  = intent.getStringExtra("senderId");
            // The remote payload is read as a Bundle under the 'BUNDLE' extra; without one nothing
            // is shown.
            Bundle bundle = intent.getBundleExtra("BUNDLE");

            if(bundle != null) {
                String androidMessage = bundle.getString("message");
                String strBadgeNo =  bundle.getString("badge");
                int badgeNo = 0;
                ShowNotification(androidMessage, badgeNo, bundle);
            }
        }

        private void ShowNotification(String message, int badgeNo, Bundle bundle)
        {
            try {
                Class.forName("com.lanvavan.wordroam.Main");
            }
            catch(Exception e)
            {
                try {
                    Class.forName("com.lanvavan.wordroam.Main");
                }
                catch(Exception e2)
                {
                }
            }

            // The app counts as active only when the activity is visible and paused is false.
            // While it is active, no system notification is posted at all.
            boolean isactive = Cocos2dxHelper.isActivityVisible() && !paused;

            Log.v(TAG, "isactive? " + isactive);

            if(!isactive) {
                Context ctx = getApplicationContext();

                // The package's launch intent reopens the app. SINGLE_TOP lets an activity already
                // on top receive the intent instead of a new instance being started.
                Intent notificationIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Event extras are attached only when both name and data are present; gameID is
                // copied as is and may be null.
                if(bundle.getString("name") != null && bundle.getString("data") != null) {
                    String eventName = bundle.getString("name");
                    String eventData = bundle.getString("data");
                    String gameID = bundle.getString("gameID");

                    notificationIntent.putExtra("eventName", eventName);
                    notificationIntent.putExtra("eventData", eventData);
                    notificationIntent.putExtra("eventGameID", gameID);
                    notificationIntent.putExtra("fromRemoteNotif", true);
                }

                // Request code 0 with FLAG_UPDATE_CURRENT means every remote notification shares
                // one content PendingIntent. Tapping an older notification therefore delivers the
                // extras of the latest one.
                PendingIntent contentIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                else
                    contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Notification.Builder mNotifyBuilder = new Notification.Builder(ctx);
                    mNotifyBuilder.setContentIntent(contentIntent).setSmallIcon(R.mipmap.icon_notif)
                            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),R.mipmap.ic_launcher))
                            .setTicker(message)
                            .setContentTitle("Word Roam")
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true).setContentText(message);
                    Notification mNotification = new Notification.BigTextStyle(mNotifyBuilder)
                            .bigText(message).build();
                    // Id 0 is also the id LocalNotification uses, so a new remote or local
                    // notification replaces whichever one is currently shown.
                    nm.notify(0,mNotification);

                    // The badge goes up by one per posted notification, but only when an activity
                    // is available to supply the class.
                    if (Cocos2dxHelper.getActivity() != null) {
                        Activity act = Cocos2dxHelper.getActivity();
                        SamsungBadger samsungBadger = SamsungBadger.getInstance(act.getApplicationContext());
                        samsungBadger.incrementBadgeCount(act.getClass());
                    }

                }else {
                    Notification n = new Notification();
                    n.icon = R.mipmap.icon_notif;
                    n.tickerText = message;
                    n.number = badgeNo;
                    n.when = System.currentTimeMillis();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults = Notification.DEFAULT_ALL;
                    n.contentIntent = contentIntent;
                    // On these old releases the id is the current time truncated to int, so each
                    // notification stays separate instead of replacing the last.
                    nm.notify((int) System.currentTimeMillis(), n);
                }
            }
        }
    }
    // native methods
    static native void OnRegister();
    static native void OnUnregister();
    /**
     * Called from AndroidNotificationGetLaunchNotification to hand a stored remote event to native
     * code.
     */
    public static native void OnRemoteNotification(final String eventName, final String eventData);
    static native void OnToast(final String toast);
    /**
     * Receives the registration token from the receiver built in Init.
     */
    static native void SetRemoteNotificationToken(final String token);

}
