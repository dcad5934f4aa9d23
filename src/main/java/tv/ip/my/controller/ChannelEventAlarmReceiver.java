/*
 * Re-arms stored channel event alarms after a reboot and, when one of those alarms fires, posts a
 * full-screen alarm notification and opens the alarm screen. Both paths run through onReceive. A
 * boot broadcast reads the event channels from the database and, for each one still current,
 * schedules a broadcast back to this same receiver. That scheduled broadcast carries the channel,
 * timestamp, title and description extras, which the second path forwards to the activity.
 */
package tv.ip.my.controller;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import app.chat.AppContext;
import app.channel.model.ChannelEntry;
import app.database.ChatDatabase;

import tv.ip.my.activities.ChannelEventAlarmActivity;
import tv.ip.school.box.R;

public class ChannelEventAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            final long now = System.currentTimeMillis();
            final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Log.d("CHANNELEVENTLOG", "ChannelEventAlarmReceiver:onReceive " + intent.getAction());

            // restore setup alarms
            if(Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {

                Log.d("CHANNELEVENTLOG", "ChannelEventAlarmReceiver:onReceive FROM BOOT");

                // Each entry's createdAt is used as its alarm trigger time; an empty list
                // schedules nothing.
                final ArrayList<ChannelEntry> events = (ArrayList<ChannelEntry>)ChatDatabase.instance.getEventChannels();
                Log.d("CHANNELEVENTLOG", "ChannelEventAlarmReceiver:onReceive alarms count: " + events.size());

                for(ChannelEntry event : events) {
                    Log.d("CHANNELEVENTLOG", "has alarm in channel: " + event.channelName);

                    // never load very old events
                    if(now > (event.createdAt + 10 * 60 * 1000L)) {
                        // An event is dropped only once its time is more than ten minutes past.
                        // With createdAt at 12:00, a boot at 12:05 re-arms it, and the past
                        // trigger fires at once; a boot at 12:11 instead clears it from the
                        // database with a zero time and empty strings.
                        Log.d("CHANNELEVENTLOG", "very old, removing from DB...");
                        ChatDatabase.instance.setChannelEvent(event.channelName, 0L, "", "");
                        continue;
                    }

                    Log.d("CHANNELEVENTLOG", "recreating alarm");

                    // These extras are read back by the same keys in the firing path below, so the
                    // two must stay in step.
                    final Intent alarmIntent = new Intent(context, ChannelEventAlarmReceiver.class);
                    alarmIntent.putExtra("channel", event.channelName);
                    alarmIntent.putExtra("timestamp", event.createdAt);
                    alarmIntent.putExtra("title", event.summary);
                    alarmIntent.putExtra("description", event.description);

                    // The request code is the channel name's hash, so scheduling again for the
                    // same channel targets the same PendingIntent instead of adding another alarm.
                    final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, event.channelName.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    // API 23 and later use setExactAndAllowWhileIdle so the alarm can fire while
                    // the device is idle; older releases use setExact.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, event.createdAt, pendingIntent);
                    else
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, event.createdAt, pendingIntent);
                }

                // The boot path ends here and shows no notification.
                return;
            }

            final Intent mainIntent = new Intent(context, ChannelEventAlarmActivity.class);

            // receive which channel and the event details
            final String channel = intent.getStringExtra("channel");
            // A missing timestamp reads as 0, and missing strings come through as null.
            final long timeStamp = intent.getLongExtra("timestamp", 0);
            final String title = intent.getStringExtra("title");
            final String description = intent.getStringExtra("description");

            mainIntent.putExtra("channel", channel);
            mainIntent.putExtra("timestamp", timeStamp);
            mainIntent.putExtra("title", title);
            mainIntent.putExtra("description", description);

            // build an activity PendingIntent
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every alarm reuses one PendingIntent,
            // with its extras replaced by the latest event's.
            final PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist from API 26. Creating the channel on every alarm does
            // not add a second one, since an existing id is reused.
            if (Build.VERSION.SDK_INT >= 26){
                final String channelName = context.getString(R.string.channel_event_alarm);
                final NotificationChannel adminChannel = new NotificationChannel("channel_event_alarm", channelName, NotificationManager.IMPORTANCE_HIGH);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(adminChannel);
                }
            }

            final NotificationCompat.Builder broadcastBuilder = new NotificationCompat.Builder(context, "channel_event_alarm");
            broadcastBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp);
            broadcastBuilder.setColor(AppContext.resolveColor(context, R.color.mainColor));
            broadcastBuilder.setAutoCancel(true);
            broadcastBuilder.setContentTitle(title);
            broadcastBuilder.setContentText(description);
            broadcastBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            broadcastBuilder.setCategory("alarm");

            broadcastBuilder.setFullScreenIntent(mainPendingIntent, true);

            if (notificationManager != null) {
                // The fixed id 4 means a new alarm notification replaces any earlier one still
                // showing.
                notificationManager.notify(4, broadcastBuilder.build());
            }

            // The activity is also started directly, not only through the full-screen intent; any
            // exception on either path is only logged.
            context.startActivity(mainIntent);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            Log.e("CHANNELEVENTLOG", ex.getMessage());
        }
    }
}
