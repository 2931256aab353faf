/*
 * Handles two kinds of broadcast. After device boot, it re-creates the alarm for each id in the
 * local notifications preferences file that has a stored record. When one of those alarms fires,
 * it posts a system notification from the intent's extras and deletes that event's record. The
 * preference keys, intent extras and request codes must match the ones AndroidNotification uses
 * when scheduling. That way a rescheduled alarm replaces the original rather than duplicating it,
 * and a fired event drops out of the stored list.
 */
package com.lanvavan.Notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;

public class LocalNotification extends BroadcastReceiver
{
    // The id of the channel.
    private static final String NOTIFICATION_Service_CHANNEL_ID = "wrservice_channel";
    private static final String NOTIFICATION_CHANNEL_ID = "wrnotification_channel_id";

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");

    public LocalNotification(){
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("WordRoam","In LocalNotification:onReceive method loc 1");
        // A boot-completed action selects the rescheduling path. Any other intent, including the
        // action-less alarm broadcast, is treated as a fired alarm.
        if(intent.getAction() != null && intent.getAction().compareTo(Intent.ACTION_BOOT_COMPLETED) == 0)
        {
            Log.d("WordRoam","In LocalNotification:onReceive method loc 2");
            // we need to reschedule all the alarms...
            SharedPreferences notifPrefs = context.getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDROAM", Context.MODE_PRIVATE);
            String notifications =    notifPrefs.getString("notificationIds","");
            // With no stored ids there is nothing to reschedule.
            if(notifications.length() < 1)
                return;
            Log.d("WordRoam","In LocalNotification:onReceive method loc 3");

            String[] ids = notifications.split(",");
            int count;
            for(count = 0; count < ids.length; count++)
            {
                // ids are string hash codes and may be negative
                if(!notifPrefs.contains("eventId" + ids[count]))
                    continue;

                // The stored eventId equals the listed id and is reused as the request code,
                // matching the PendingIntent that Create built.
                int existing_id = notifPrefs.getInt("eventId" + ids[count], -1);

                String Message = notifPrefs.getString("eventMessage" + ids[count], "");
                String Title = notifPrefs.getString("eventTitle" + ids[count], "");
                String TickerMessage = notifPrefs.getString("tickerMessage" + ids[count], "");
                String strWordRoam = notifPrefs.getString("wordnotif" + ids[count], "");
                long fireTime;
                int badgenum;

                // getLong and getInt throw ClassCastException if a key holds a different type. In
                // that case the method returns at once, and ids later in the list are not
                // rescheduled.
                try
                {
                    fireTime = notifPrefs.getLong("fireDate" + ids[count], 0);
                    badgenum = notifPrefs.getInt("badgeNo" + ids[count], 0);
                }
                catch(Exception e)
                {
                    return;
                }

                Log.d("WordRoam","In LocalNotification:onReceive method loc 4");

                // The intent is rebuilt with the same target and extras Create used, so the alarm
                // arrives at the firing path below.
                Intent startNotification = new Intent(context, LocalNotification.class);
                startNotification.putExtra("eventId", existing_id);
                startNotification.putExtra("eventTitle", Title);
                startNotification.putExtra("eventMessage", Message);
                startNotification.putExtra("tickerMessage", TickerMessage);
                startNotification.putExtra("badgeNo", badgenum);
                startNotification.putExtra("wordnotif", strWordRoam);

                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pendingIntent = PendingIntent.getBroadcast(context, existing_id, startNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                else
                    pendingIntent = PendingIntent.getBroadcast(context, existing_id, startNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                // the stored fire date is in seconds
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // Cancelling first keeps one alarm per id if this runs more than once. A fire time
                // already in the past makes AlarmManager deliver the alarm straight away.
                alarmManager.cancel(pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        // exact, as when first scheduled, so the alarm keeps its stored time
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireTime * 1000, pendingIntent);
                    }
                    else
                        alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime * 1000, pendingIntent);
                }
                else
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireTime * 1000, pendingIntent);
            }

            return;
        }

        Log.d("WordRoam","In LocalNotification:onReceive method loc 5");
        // Tapping the notification opens the app's launcher activity with the 'wordnotif' value
        // attached.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        String strWordRoam = "";
        // fall back to a default in case the wordnotif extra is missing
        if(intent.getStringExtra("wordnotif") == null)
            strWordRoam = "100";
        else
            strWordRoam = intent.getStringExtra("wordnotif");

        Log.d("WordBloom","In LocalNotification:onReceive method loc 5.1 " + strWordRoam);

        launchIntent.putExtra("wordnotif", strWordRoam );

        // Request code 0 with FLAG_UPDATE_CURRENT means every local notification shares one
        // content PendingIntent, so any tap delivers the 'wordnotif' value of the last fired
        // event.
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        else
            contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later need a channel. Creating it again with the same id on each alarm
        // updates only its name and description, not its importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = "WRNotif Service";
            String description = "WRNotif Service";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_Service_CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);

            nm.createNotificationChannel(mChannel);

            Notification.Builder mNotifyBuilder = new Notification.Builder(context, NOTIFICATION_Service_CHANNEL_ID);
            mNotifyBuilder.setContentIntent(contentIntent).setSmallIcon(R.mipmap.icon_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setTicker(intent.getStringExtra("tickerMessage"))
                    .setContentTitle(intent.getStringExtra("eventTitle"))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(intent.getIntExtra("badgeNo", 0))
                    .setAutoCancel(true).setContentText(intent.getStringExtra("eventMessage"));
            Notification mNotification = new Notification.BigTextStyle(mNotifyBuilder)
                    .bigText(intent.getStringExtra("eventMessage")).build();
            // Id 0 is shared with the remote notifications in AndroidNotification, so whichever is
            // posted last replaces the other on screen.
            nm.notify(0,mNotification);

            Log.d("WordCross","In LocalNotification:onReceive method loc 6.1");
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder mNotifyBuilder = new Notification.Builder(context);
            mNotifyBuilder.setContentIntent(contentIntent).setSmallIcon(R.mipmap.icon_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher))
                    .setTicker(intent.getStringExtra("tickerMessage"))
                    .setContentTitle(intent.getStringExtra("eventTitle"))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(intent.getIntExtra("badgeNo", 0))
                    .setAutoCancel(true).setContentText(intent.getStringExtra("eventMessage"));
            Notification mNotification = new Notification.BigTextStyle(mNotifyBuilder)
                    .bigText(intent.getStringExtra("eventMessage")).build();
            nm.notify(0,mNotification);
            Log.d("WordRoam","In LocalNotification:onReceive method loc 6");
        }
        else {
            // Before Jelly Bean the notification carries only the ticker text, number and time,
            // with default sound, vibration and lights.
            Notification n = new Notification();
            n.icon = R.mipmap.ic_launcher;
            n.tickerText = intent.getStringExtra("tickerMessage");
            n.number = intent.getIntExtra("badgeNo", 0);
            n.when = System.currentTimeMillis();
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.defaults = Notification.DEFAULT_ALL;
            nm.notify(0, n);
            Log.d("WordRoam","In LocalNotification:onReceive method loc 7");
        }

        // A missing eventId extra reads as 0. Then no listed id matches, and the list is rewritten
        // unchanged except that bad entries are dropped.
        int myeventId = intent.getIntExtra("eventId", 0);
        SharedPreferences notifPrefs = context.getSharedPreferences("SSK_LOCAL_NOTIFICATIONS_WORDROAM", Context.MODE_PRIVATE);
        String notifications =    notifPrefs.getString("notificationIds","");

        if(notifications.length() > 0)
        {
            // remove the fired notification from the stored list...
            String newIds =  "";

            // Entries that fail to parse are not copied, so they drop out; e.g. "97,x,3105"
            // becomes "3105" after id 97 fires.
            String[] ids = notifications.split(",");
            int count;
            for(count = 0; count < ids.length; count++)
            {
                try
                {
                    if(Integer.parseInt(ids[count]) != myeventId)
                    {
                        if(newIds.length() > 0)
                            newIds += ",";
                        newIds += ids[count];
                    }
                }
                catch(Exception e)
                {
                    Log.v("LocalNotification","Skipping id");
                }
            }

            // Removing the fields makes IsAndroidNotificationPresent report the event absent, and
            // boot no longer reschedules it. When the list is empty this block is skipped, and no
            // fields are removed.
            SharedPreferences.Editor editor = notifPrefs.edit();
            editor.putString("notificationIds", newIds);
            editor.remove("eventId" + myeventId);
            editor.remove("eventTitle" + myeventId);
            editor.remove("eventMessage" + myeventId);
            editor.remove("tickerMessage" + myeventId);
            editor.remove("fireDate" + myeventId);
            editor.remove("badgeNo" + myeventId);
            editor.remove("wordnotif" + myeventId);
            editor.commit();
        }
    }
}
