/*
 * Posts app notifications and plays alert sounds. ShowAlert builds a notification that opens
 * MainActivity with the "isNotification" extra. It uses one fresh number from
 * getNotificationNumber as both the PendingIntent request code and the notification id, so
 * successive alerts do not replace each other. On API 26 and later it creates the "MiniHome"
 * channel once with a custom alarm sound; on older versions it sets priority and defaults on the
 * builder. alert plays the default notification tone, stays silent for calls less than a second
 * apart, and records the time in shared preferences. clearNotificationDelay cancels a notification
 * later.
 */
package com.seldelio.dapirpi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

public class MyNotificationManager {
    /**
     * Serves as both channel id and channel name. The system keeps a channel's settings once it is
     * created, so changing the sound or importance below needs a new id.
     */
    public static String id = "MiniHome";

    public static void ShowAlert(Context context, String title, String body)
    {

        Intent notificationIntent = new Intent(context,MainActivity.class);

        notificationIntent.putExtra("isNotification", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The persisted counter gives each call its own number. FLAG_CANCEL_CURRENT would only
        // replace an existing PendingIntent that has the same request code.
        int notificationNumber = getNotificationNumber(context);
        PendingIntent pi = PendingIntent.getActivity(context, notificationNumber,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = context.getResources();
        Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + R.raw.notif);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = id;
            String description = "channelDesc";
            int importance = NotificationManager.IMPORTANCE_MAX;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(description);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                mChannel.setSound(soundUri, att);

                // The channel is created only when it does not exist yet, so its sound and
                // importance apply only the first time.
                if (notificationManager.getNotificationChannel(id) == null)
                {
                    notificationManager.createNotificationChannel(mChannel);
                }


            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
                      // From API 26 on, the channel's sound and importance govern the
                      // notification, and the builder's setSound and setDefaults do not override
                      // them.
                      builder.setContentIntent(pi)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(soundUri, AudioManager.STREAM_ALARM)
                    .setContentTitle(title)
                    .setContentText(body);


            Notification notification = builder.build();
            // requireNonNull throws if no notification service was returned; the older branch
            // calls manager directly.
            Objects.requireNonNull(manager).notify(notificationNumber, notification);
        }
        else
        {



            // The builder constructor without a channel id is used only on versions that have no
            // channels.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pi)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setTicker(title)
                    .setSound(soundUri, AudioManager.STREAM_ALARM)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle(title)
                    .setContentText(body);


            Notification notification = builder.build();
            // Before API 26 the defaults are OR-ed in after building, so default vibration and
            // lights are added on top of the custom sound.
            notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            manager.notify(notificationNumber, notification);

        }

    }

    private static int getNotificationIcon() {

        return R.drawable.ic_launcher;

    }

    /**
     * Reads, increments and synchronously commits the counter; the first call ever returns 1.
     * After Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE.
     */
    public static int getNotificationNumber(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        int notificationNumber = prefs.getInt("NotificationNumber", 0);
        notificationNumber++;
        editor.putInt("NotificationNumber", notificationNumber);
        editor.commit();
        return notificationNumber;
    }


    /**
     * Stores wall-clock milliseconds under "timeMS"; getNotificationLastTime returns 0 until this
     * has run once.
     */
    public static void setNotificationLastTime(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("timeMS", System.currentTimeMillis());
        editor.commit();

    }

    public static long getNotificationLastTime(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("timeMS", 0);
    }

    /**
     * Each call, silent or not, resets alertTime and the stored time. Example: alertTime 10000 and
     * a call at 10500 gives a gap of 500, so it stays silent and alertTime becomes 10500. A call
     * at 11200 then gives a gap of 700 and is silent too. Only a one-second gap plays the sound.
     */
    public  static   void alert(Context context)
    {
        if(System.currentTimeMillis() - alertTime < 1000)
        {
            alertTime = System.currentTimeMillis();
            setNotificationLastTime(context);
            return;
        }
        setNotificationLastTime(context);
        alertTime = System.currentTimeMillis();
        try
        {

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // getRingtone can return null; the play call then throws, and the catch only logs it.
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("", "alert error " + e);
        }
    }
    /**
     * This value lives only in memory. It is 0 in a new process, so the first alert after a
     * restart always plays.
     */
    public static long alertTime;

    /**
     * Cancels the notification notificationId after 3500 ms on the main thread; cxt must still
     * give a notification service at that time.
     */
    public static void clearNotificationDelay(Context cxt, int notificationId){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                NotificationManager notificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);

            }
        }, 3500);

    }
}
