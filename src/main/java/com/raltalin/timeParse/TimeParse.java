/*
 * Keeps an on-screen clock and date set to the time zone that an ip-api.com lookup returns, and
 * runs maintenance jobs from the same per-minute tick: an update-version check, a restart
 * broadcast based on memory or uptime, and an hourly cache cleanup. getTimeFromServer learns a
 * zone offset, currentTimeMillisFixed adds it to the device clock, and getNowDateByFormatStatic
 * formats "now" from that adjusted clock. All state is static and shared, including one Context,
 * so setTimeLoop, setPartOfDayLoop, setDateLoop or isImageProccesingNeededSetup must run before
 * any method that reads context. The file also fires part-of-day broadcasts through AlarmManager,
 * keeps a location in SharedPreferences, decides day or night from sunrise and sunset, and parses
 * and formats date strings.
 */
package com.raltalin.timeParse;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.kosherjava.zmanim.ZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeParse {

    private static final String TAG = "TimeParse";
    /**
     * Set by setTimeLoop and setDateLoop. The receivers read these static fields at each event
     * instead of capturing the views, so a later call changes which views they update.
     */
    static TextView time_tv, date_tv;

    /**
     * Milliseconds added to System.currentTimeMillis() by currentTimeMillisFixed. It holds either
     * the looked-up zone's offset minus the device zone's offset, or the fixed value passed to
     * setTimeLoop. Example: a device on UTC+0 and a looked-up zone at UTC+2 give 7,200,000, so
     * 10:00 device time shows as 12:00.
     */
    public static Long timeMillisecondOffSet = 0L;
    /**
     * Selects the DEBUG URL and DEBUG install actions in UpdateApp. setTimeLoop sets it.
     */
    public static boolean isDebug = false;
    /**
     * Baseline for checkRestartTwoWeeks. setTimeLoop writes it only while it is still 0, so later
     * calls keep the first start time.
     */
    public static long appStartTimestamp = 0L;
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is seven days. checkRestartTwoWeeks compares
     * elapsed time since appStartTimestamp against this value.
     */
    static long timeTwoWeeks = 7 * 24 * 60 * 60 * 1000L;

    public static BroadcastReceiver broadcastReceiverDate;

    public static BroadcastReceiver broadcastReceiverTime;
    public static BroadcastReceiver broadcastReceiversPartOfDay;
    /**
     * Baseline snapshot for the diffs that getAppUsageinfo logs. It is filled once while null and
     * never replaced.
     */
    public static Debug.MemoryInfo[] MI_last = null;

    /**
     * Both unregister calls share one try, so if the first call throws, the date receiver stays
     * registered. The static references are kept, so onResume registers both receivers again.
     */
    public static void removeTimeLoop() {
        try {
            context.unregisterReceiver(broadcastReceiverTime);
            context.unregisterReceiver(broadcastReceiverDate);
        } catch (Exception ignored) {
        }
    }

    /**
     * As in removeTimeLoop, one try covers both calls, so an exception for the date receiver skips
     * the time receiver. onResume registers the same objects again.
     */
    public static void onPause() {
        try {
            if (broadcastReceiverDate != null) {
                context.unregisterReceiver(broadcastReceiverDate);
            }
            if (broadcastReceiverTime != null) {
                context.unregisterReceiver(broadcastReceiverTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onDestroy() {

        // onPause may have unregistered them already
        if (broadcastReceiverDate != null) try {
            context.unregisterReceiver(broadcastReceiverDate);
        } catch (Exception ignored) {
        }
        if (broadcastReceiverTime != null) try {
            context.unregisterReceiver(broadcastReceiverTime);
        } catch (Exception ignored) {
        }
        // This call has no try, unlike the two above, so any exception from unregisterReceiver
        // reaches the caller of onDestroy.
        if (broadcastReceiversPartOfDay != null)
            context.unregisterReceiver(broadcastReceiversPartOfDay);
    }

    /**
     * Registers the stored receivers again and repaints both views at once, so the screen doesn't
     * wait for the next tick or date change. Any failure is swallowed, and the views keep their
     * old text.
     */
    public static void onResume() {
        try {
            if (broadcastReceiverDate != null) {
                context.registerReceiver((broadcastReceiverDate),
                        new IntentFilter(Intent.ACTION_DATE_CHANGED));
            }
            if (broadcastReceiverTime != null) {
                context.registerReceiver((broadcastReceiverTime),
                        new IntentFilter(Intent.ACTION_TIME_TICK));
            }
            if (date_tv != null) {
                try {
                    date_tv.setText(TimeParse.getNowDateByFormatStatic_hebrew(context));
                } catch (Exception ignored) {
                }
            }
            if (time_tv != null)
                time_tv.setText(getNowDateByFormatStatic("HH:mm"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the part that begins at the next boundary, judged from the offset-adjusted hour.
     * Hour 14 gives MID_DAY, 15 gives EVENING and 16 gives NIGHT. Any hour outside 14–16, such as
     * 9 or 20, gives MORNING.
     */
    public static int getPartOfDayNext() {
        String todayHours = getNowDateByFormatStatic("HH");
        int nowHour = Integer.valueOf(todayHours);

        if (nowHour < part_2_start && nowHour >= part_1_start)
            return PART_OF_DAY_2_MID_DAY;
        if ((nowHour < part_3_start && nowHour >= part_2_start))
            return PART_OF_DAY_3_EVENING;
        else if (nowHour < part_4_start && nowHour >= part_3_start)
            return PART_OF_DAY_4_NIGHT;
        else
            return PART_OF_DAY_1_MORNING;
    }

    /**
     * Start hours of the four parts, in order. The three part methods assume part_1_start <
     * part_2_start < part_3_start < part_4_start, and every hour outside part_1_start to
     * part_4_start - 1 belongs to part 4.
     */
    final static int part_1_start = 14, part_2_start = 15, part_3_start = 16, part_4_start = 17;

    /**
     * Returns the hour at which the next part starts: 14 gives 15, 15 gives 16 and 16 gives 17.
     * Any other hour gives 14, which setPartOfDayLoop may move to the next day.
     */
    public static int getPartOfDayNextHour() {
        String todayHours = getNowDateByFormatStatic("HH");
        int nowHour = Integer.valueOf(todayHours);
        int day = Integer.valueOf(getNowDateByFormatStatic("dd"));

        if (nowHour < part_2_start && nowHour >= part_1_start)
            return part_2_start;
        if ((nowHour < part_3_start && nowHour >= part_2_start))
            return part_3_start;
        else if (nowHour < part_4_start && nowHour >= part_3_start)
            return part_4_start;
        else
            return part_1_start;
    }

    /**
     * Works from the offset-adjusted hour: [14,15) is MORNING, [15,16) is MID_DAY and [16,17) is
     * EVENING. Every other hour, for example 3 or 22, is NIGHT.
     */
    public static int getPartOfDay() {
        String todayHours = getNowDateByFormatStatic("HH");
        int nowHour = Integer.valueOf(todayHours);
        int day = Integer.valueOf(getNowDateByFormatStatic("dd"));

        if (nowHour < part_2_start && nowHour >= part_1_start)
            return PART_OF_DAY_1_MORNING;
        if ((nowHour < part_3_start && nowHour >= part_2_start))
            return PART_OF_DAY_2_MID_DAY;
        else if (nowHour < part_4_start && nowHour >= part_3_start)
            return PART_OF_DAY_3_EVENING;
        else
            return PART_OF_DAY_4_NIGHT;
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm for the next boundary hour and registers a receiver that
     * reports the new part. The receiver then calls this method again to arm the following
     * boundary, so the chain runs for as long as the receiver stays registered. Each call
     * unregisters the previous static receiver before storing its own, so repeated calls don't
     * stack receivers.
     */
    public static void setPartOfDayLoop(Context con, TimeParsePartOfDayListener timeParsePartOfDayListener) {
        context = con;


        // alarm manager
        AlarmManager alarmManager = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar;

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() );


        // This hour comes from the offset-adjusted clock, but the Calendar below uses the device
        // clock. With a non-zero offset, the alarm therefore fires when the device clock reaches
        // the boundary hour.
        int nowHourTemp = getPartOfDayNextHour();

        // set time by hour
        calendar.set(Calendar.HOUR_OF_DAY, nowHourTemp);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // If the boundary hour has already passed today, the alarm moves to tomorrow. Example: at
        // 17:30 the next hour is 14, and 14:00 today is behind now, so the alarm is set for 14:00
        // tomorrow. Seconds are zeroed, but milliseconds keep their current value.
        if (!calendar.after(Calendar.getInstance()))
            calendar.add(Calendar.DAY_OF_YEAR, 1);

        android.util.Log.i("TimeParse", "onPartOfDayChanged setPartOfDayLoop partOfDay nowHourTemp: " + nowHourTemp + " getTime : " + calendar.getTime());


        // broadcast announcing the next part of day
        Intent i = null;
        // The action names the part that begins at the alarm time, so the receiver can tell which
        // part started. Each getPartOfDayNext call reads the clock again.
        if (getPartOfDayNext() == PART_OF_DAY_1_MORNING)
            i = new Intent(BROADCAST_MESSAGE_PART_OF_DAY_1_MORNING);
        else if (getPartOfDayNext() == PART_OF_DAY_2_MID_DAY)
            i = new Intent(BROADCAST_MESSAGE_PART_OF_DAY_2_MID_DAY);
        else if (getPartOfDayNext() == PART_OF_DAY_3_EVENING)
            i = new Intent(BROADCAST_MESSAGE_PART_OF_DAY_3_EVENING);
        else
         i = new Intent(BROADCAST_MESSAGE_PART_OF_DAY_4_NIGHT);

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        // one-shot alarm; the receiver re-arms it for the next part of day
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        // register broadcast
        final Context finalCon = con;
        try {
            if (broadcastReceiversPartOfDay != null) try {
                context.unregisterReceiver(broadcastReceiversPartOfDay);
            } catch (Exception ignored) {
            }
            // The new receiver captures this call's listener and context. Unregistering the old
            // receiver first stops earlier listeners from being notified.
            broadcastReceiversPartOfDay = new BroadcastReceiver() {

                @Override
                public void onReceive(Context c, Intent intent) {
                    android.util.Log.e("TimeParse", "onPartOfDayChanged onReceive to--> onPartOfDayChanged partOfDay: " + intent.getAction());
                    if (intent.getAction().equals(BROADCAST_MESSAGE_PART_OF_DAY_1_MORNING)) {
                        timeParsePartOfDayListener.onPartOfDayChanged(PART_OF_DAY_1_MORNING);
                    } else if (intent.getAction().equals(BROADCAST_MESSAGE_PART_OF_DAY_2_MID_DAY)) {
                        timeParsePartOfDayListener.onPartOfDayChanged(PART_OF_DAY_2_MID_DAY);
                    } else if (intent.getAction().equals(BROADCAST_MESSAGE_PART_OF_DAY_3_EVENING)) {
                        timeParsePartOfDayListener.onPartOfDayChanged(PART_OF_DAY_3_EVENING);
                    } else if (intent.getAction().equals(BROADCAST_MESSAGE_PART_OF_DAY_4_NIGHT)) {
                        timeParsePartOfDayListener.onPartOfDayChanged(PART_OF_DAY_4_NIGHT);
                    }
                    // Arms the next alarm from the current hour, which normally already lies in
                    // the part just announced, so the following boundary is chosen rather than
                    // this one again.
                    setPartOfDayLoop(finalCon, timeParsePartOfDayListener);

                }
            };

            // The filter takes all four actions because the pending alarm may carry any one of
            // them.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BROADCAST_MESSAGE_PART_OF_DAY_1_MORNING);
            intentFilter.addAction(BROADCAST_MESSAGE_PART_OF_DAY_2_MID_DAY);
            intentFilter.addAction(BROADCAST_MESSAGE_PART_OF_DAY_3_EVENING);
            intentFilter.addAction(BROADCAST_MESSAGE_PART_OF_DAY_4_NIGHT);

            context.registerReceiver(broadcastReceiversPartOfDay, intentFilter);
        } catch (Exception ignored) {
        }
    }


    /**
     * Sends a broadcast with the given action and an int extra "code". It uses the static context,
     * so a setup call must have run first; the overload below takes the context explicitly.
     */
    public static void SendBackBroadcast(String BROADCAST, int code) {
        Log.d("UpdateAPP", " Intercom app. SendBackBroadcast action:" + BROADCAST);

            Intent intent = new Intent(BROADCAST);
            intent.putExtra("code", code);
            context.sendBroadcast(intent);

    }

    public static void SendBackBroadcast(String BROADCAST, int code, Context context) {
        Log.d("UpdateAPP", " Intercom app. SendBackBroadcast action:" + BROADCAST);

        Intent intent = new Intent(BROADCAST);
        intent.putExtra("code", code);
        context.sendBroadcast(intent);

    }

    /**
     * Zone from the last successful lookup, null until then. When toString() on it throws, callers
     * fall back to the "Jerusalem" label.
     */
    public static TimeZone tzReal;

    public static TimeZone getTimeZoneReal() {
        return tzReal;
    }

    /**
     * Sends a GET to ip-api.com through Volley on a new request queue. On success it stores the
     * zone, passes lat and lon to saveLocationServer, sets timeMillisecondOffSet and reports the
     * offset with the zone text. On any failure it reports -1, with the zone text from an earlier
     * lookup or "Jerusalem" if none exists. Volley delivers both listeners on the main thread.
     */
    public static void getTimeFromServer(final Context context, final OnTimeServerResult onTimeServerResult) {
        String url = "http://ip-api.com/json";
        RequestQueue queue = Volley.newRequestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "onResponse:" + response);
                        try {
                            JSONObject json = new JSONObject(response);

                            java.util.Calendar cal = java.util.Calendar.getInstance();
                            // The Calendar is created only to read the device's default zone.
                            TimeZone tzLocal = cal.getTimeZone();


                            tzReal = TimeZone.getTimeZone(json.getString("timezone"));


                            // org.json's getString converts numeric fields to text, which
                            // Float.parseFloat then reads.
                            float lat = Float.parseFloat(json.getString("lat"));
                            float lon = Float.parseFloat(json.getString("lon"));

                            SingleShotLocationProvider.GPSCoordinates location_ = new SingleShotLocationProvider.GPSCoordinates(lat, lon);

                            Log.e("isImageProccesingNeeded", "TimeParse isImageProccesingNeeded getTimeFromServer location_: " + location_.latitude + " " + location_.longitude);


                            // Stored only when no location is saved yet; see saveLocationServer.
                            TimeParse.saveLocationServer(location_);


                            // Both offsets are taken at the same instant, so each zone's
                            // daylight-saving rules apply. Example: a device zone at UTC+0 and a
                            // looked-up zone at UTC+3 give 10,800,000 ms.
                            long timeMillisecondOffSet_ = (tzReal.getOffset(System.currentTimeMillis()) - tzLocal.getOffset(System.currentTimeMillis()));

                            timeMillisecondOffSet = timeMillisecondOffSet_;

                            Log.e("TimeParse", "onResponse: " +
                                    "\n  tzLocal: " + tzLocal +
                                    "\n  tzReal: " + tzReal

                            );

                            // Only shapes the hour value in the log below and has no effect on the
                            // offset.
                            int havdalaTimeInMilli = 1000;

                            Log.d(TAG, "onResponse: " +
                                    "\n  response: " + response +
                                    "\n  timeMillisecondOffSet: " + timeMillisecondOffSet_ +
                                    "\n  timeMillisecondOffSet hour: " + (((Math.round(timeMillisecondOffSet_) + havdalaTimeInMilli) / 1000 / 60 / 60)) +
                                    "\n  timeMillisecondOffSet HH: " + getDateByFormatStatic(Math.abs(timeMillisecondOffSet_), "HH")
                            );

                            // TimeZone.getTimeZone returns GMT for an unknown ID, so tzReal is not
                            // null here. This catch runs only when the listener itself throws, and
                            // it then calls the listener a second time.
                            try {
                                onTimeServerResult.onTimeServerResult(timeMillisecondOffSet, tzReal.toString());
                            } catch (Exception e) {
                                onTimeServerResult.onTimeServerResult(timeMillisecondOffSet, "Jerusalem");
                            }

                        } catch (ParseException e) {
                            // This is the unchecked android.net.ParseException. JSON errors below
                            // are handled the same way, by reporting -1.
                            try {
                                onTimeServerResult.onTimeServerResult(-1, tzReal.toString());
                            } catch (Exception e1) {
                                onTimeServerResult.onTimeServerResult(-1, "Jerusalem");

                            }
                        } catch (JSONException e) {
                            try {
                                onTimeServerResult.onTimeServerResult(-1, tzReal.toString());
                            } catch (Exception e1) {
                                onTimeServerResult.onTimeServerResult(-1, "Jerusalem");

                            }
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // tzReal.toString() throws NullPointerException when no lookup has succeeded yet,
                // which sends the call to the "Jerusalem" branch.
                try {
                    onTimeServerResult.onTimeServerResult(-1, tzReal.toString());

                } catch (Exception e) {

                    onTimeServerResult.onTimeServerResult(-1, "Jerusalem");
                }
                Log.e(TAG, "onErrorResponse: " + error.getMessage());
            }
        });
        queue.add(stringRequest);

    }

    /**
     * Receives the offset in milliseconds, or -1 when the lookup failed, together with a text for
     * the zone.
     */
    public interface OnTimeServerResult {
        void onTimeServerResult(long timeOffset, String timeZone);
    }


    /**
     * YEAR reuses HOUR's 0 and MONTH reuses MINUTE's 1, so a test on the value cannot tell these
     * pairs apart.
     */
    public static final int HOUR = 0;
    public static final int MINUTE = 1;
    public static final int DAY = 2;
    public static final int YEAR = HOUR;
    public static final int MONTH = MINUTE;


    /**
     * Values passed to onPartOfDayChanged and returned by getPartOfDay and getPartOfDayNext.
     */
    public static final int PART_OF_DAY_1_MORNING = 1;
    public static final int PART_OF_DAY_2_MID_DAY = 2;
    public static final int PART_OF_DAY_3_EVENING = 3;
    public static final int PART_OF_DAY_4_NIGHT = 4;

    /**
     * setPartOfDayLoop's filter and receiver match on these exact action strings.
     */
    public static final String BROADCAST_MESSAGE_PART_OF_DAY_1_MORNING = "BROADCAST_MESSAGE_PART_OF_DAY_1_MORNING", BROADCAST_MESSAGE_PART_OF_DAY_2_MID_DAY = "BROADCAST_MESSAGE_PART_OF_DAY_2_MID_DAY", BROADCAST_MESSAGE_PART_OF_DAY_4_NIGHT = "BROADCAST_MESSAGE_PART_OF_DAY_4_NIGHT", BROADCAST_MESSAGE_PART_OF_DAY_3_EVENING = "BROADCAST_MESSAGE_PART_OF_DAY_3_EVENING";


    /**
     * Package whose installed versionCode getCurrentPanelVersion reads and whose process
     * getAppUsageinfo reports.
     */
    public static final String APPLICTION_PANEL_PACKAGE_NAME = "com.seldelio.intercom";

    /**
     * UpdateApp sends the DEBUG pair when isDebug is set. Within each pair it sends NOW_ANYWAY
     * when installAnyway is set, and CHECK_NOW otherwise.
     */
    public static final String ACTION_APK_INSTALL_CHECK_NOW_DEBUG = "ACTION_APK_INSTALL_CHECK_NOW_DEBUG";
    public static final String ACTION_APK_INSTALL_NOW_ANYWAY_DEBUG = "ACTION_APK_INSTALL_NOW_ANYWAY_DEBUG";

    public static final String ACTION_APK_INSTALL_CHECK_NOW = "ACTION_APK_INSTALL_CHECK_NOW";
    public static final String ACTION_APK_INSTALL_NOW_ANYWAY = "ACTION_APK_INSTALL_NOW_ANYWAY";

    /**
     * Broadcast by checkRestart and checkRestartTwoWeeks.
     */
    public static final String ACTION_RESTART_DEVICE_NOW = "ACTION_RESTART_DEVICE_NOW";

    /**
     * Each tick compares these by string equality with the offset-adjusted "HH:mm", so they must
     * be two-digit 24-hour values. setUpdateAppTime replaces the check time.
     */
    public static String ACTION_APK_INSTALL_CHECK_TIME = "03:00";
    public static String ACTION_DEVICE_RESTART_TIME = "03:30";


    public static int getCurrentPanelVersion() {
        return getCurrentVersion(APPLICTION_PANEL_PACKAGE_NAME);
    }

    /**
     * Return the current version code of the input application
     *
     * @param apkNamePath
     * @return version code if success, -1 if failure
     */
    public static int getCurrentVersion(String apkNamePath) {
        try {
            // When the package is missing, the -1 result differs from the server version in
            // UpdateApp, so an install broadcast follows.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(apkNamePath, 0);
            Log.d(TAG, "getCurrentVersion apkNamePath: " + apkNamePath + "  versionCode: " + packageInfo.versionCode);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * doInBackground overwrites APK_PANEL_FILE_VERSION_URL with the DEBUG or PRODUCTION value on
     * every run, so assigning it elsewhere has no lasting effect.
     */
    public static String APK_PANEL_FILE_VERSION_URL = "http://api.panel-updates.example//capp.php?Request=panelVirsion";
    public static String APK_PANEL_FILE_VERSION_URL_DEBUG = "http://dapi.panel-updates.example//capp.php?Request=panelVirsion";
    public static String APK_PANEL_FILE_VERSION_URL_PRODUCTION = "http://api.panel-updates.example//capp.php?Request=panelVirsion";

    /**
     * Runs on the AsyncTask background thread. It fetches the server version text, compares it
     * with the installed version, and sends one of the four install broadcasts when they differ or
     * installAnyway is set.
     */
    public static class UpdateApp extends AsyncTask<String, Void, Void> {
        private Context context;

        public void setContext(Context contextf) {
            context = contextf;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            android.util.Log.e(TAG, "updateApp doInBackground installAnyway: " + installAnyway);
            if (isDebug)
                APK_PANEL_FILE_VERSION_URL = APK_PANEL_FILE_VERSION_URL_DEBUG;
            else
                APK_PANEL_FILE_VERSION_URL = APK_PANEL_FILE_VERSION_URL_PRODUCTION;

            int serverVersion = 0;
            try {
                URL url = new URL(APK_PANEL_FILE_VERSION_URL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(true);

                connection.connect();


                // The whole body is read into memory in 1024-byte chunks before decoding.
                // toString() decodes with the platform default charset.
                InputStream is = connection.getInputStream();
                java.io.ByteArrayOutputStream bytearrayoutputstream = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = is.read(buffer)) != -1) {
                    bytearrayoutputstream.write(buffer, 0, count);
                }
                bytearrayoutputstream.close();
                is.close();
                // Example: a body containing "code-57-version" gives serverVersion 57. If either
                // marker is missing, the substring or the parse throws, and the catch below ends
                // the run.
                String response = bytearrayoutputstream.toString();

                // response carries the version as "code-<number>-version"
                serverVersion = Integer.parseInt(response.substring(response.indexOf("code-") + 5, response.indexOf("-version")));

                Log.d("UpdateAPP", "Update response" + response + " version: " + serverVersion);

            } catch (Exception e) {
                Log.e("UpdateAPP", "Update error 2! " + e.getMessage(), e);
                // Returning here skips the reset below, so a pending installAnyway survives a
                // failed fetch and applies to the next run.
                return null;
            }

            int currentVersion = getCurrentPanelVersion();

            Log.d("UpdateAPP", "get File Name ended.  currentVersion: " + currentVersion + " downloaded version: " + serverVersion);

            // Any difference triggers a broadcast, including a server version lower than the
            // installed one.
            if (installAnyway || serverVersion != currentVersion) {
                Log.d("UpdateAPP", "UpdateAPP YES to--> SendBackBroadcast."+"  currentVersion: " + currentVersion + " downloaded version: " + serverVersion);
                if (isDebug) {
                    if (installAnyway) {
                        TimeParse.SendBackBroadcast(ACTION_APK_INSTALL_NOW_ANYWAY_DEBUG, 0);
                    } else {
                        TimeParse.SendBackBroadcast(ACTION_APK_INSTALL_CHECK_NOW_DEBUG, 0);
                    }
                } else {
                    if (installAnyway)
                        TimeParse.SendBackBroadcast(ACTION_APK_INSTALL_NOW_ANYWAY, 0);
                    else
                        TimeParse.SendBackBroadcast(ACTION_APK_INSTALL_CHECK_NOW, 0);
                }

            } else {
                Log.d("UpdateAPP", "Update return. currentVersion: " + currentVersion + " version: " + serverVersion);

            }
            // Cleared after every run that read a version, whether or not a broadcast was sent.
            installAnyway = false;

            return null;
        }


    }


    /**
     * Shared context used by most static methods. Whichever setup call ran last decides its value,
     * and while it is null those methods throw.
     */
    public static Context context;

    /**
     * Paints the date and the offset-adjusted time at once using timeInMillisecondFixed. On the
     * first call only, it also asks getTimeFromServer for the real offset and, when the answer
     * arrives, starts the date receiver and the per-minute tick receiver. Later calls only swap
     * views, flags and the offset, because the existing receivers read the static fields.
     */
    public static void setTimeLoop(final Context con, final TextView time_tv_
            , final TextView tvDate, final OnTimeServerResult onTimeServerResult
            , final long timeInMillisecondFixed, final boolean isDebugT, long appStartT) {
        isDebug = isDebugT;
        context = con;

        // True when an earlier call already set time_tv. It must be read before time_tv is
        // overwritten below.
        boolean isServiceLoad = time_tv != null;
        time_tv = time_tv_;
        if (appStartTimestamp == 0) {
            appStartTimestamp = appStartT;
        }
        date_tv = tvDate;


        // On a later call this replaces a looked-up offset with the fixed value, and because of
        // the return below no new lookup follows.
        timeMillisecondOffSet = timeInMillisecondFixed;
        date_tv.setText(TimeParse.getNowDateByFormatStatic_hebrew(context));
        time_tv.setText(getNowDateByFormatStatic("HH:mm"));

        if (isServiceLoad) return;

        TimeParse.getTimeFromServer(con, new TimeParse.OnTimeServerResult() {
            @Override
            public void onTimeServerResult(long timeOffset, String timeZone) {
                // -1 marks a failed lookup, so the caller's fixed offset is used instead.
                if (timeOffset == -1) timeOffset = timeInMillisecondFixed;
                // The caller is notified before timeMillisecondOffSet is updated. On success,
                // getTimeFromServer has already stored the same value.
                onTimeServerResult.onTimeServerResult(timeOffset, timeZone);

                timeMillisecondOffSet = timeOffset;


                // The date receiver starts only after the lookup answers, whether it succeeded or
                // failed.
                setDateLoop(con, tvDate);
                try {
                    time_tv.setText(getNowDateByFormatStatic("HH:mm"));
                } catch (Exception ignored) {
                }

                // Built once, because later setTimeLoop calls return before the lookup.
                try {
                    // set time loop on minute
                    broadcastReceiverTime = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context c, Intent intent) {
                            try {

                                // Fires once a minute, and the else-if chain runs at most one job
                                // per tick. At ACTION_APK_INSTALL_CHECK_TIME it starts the update
                                // check. Otherwise it runs a restart check at
                                // ACTION_DEVICE_RESTART_TIME or after setRestartNow, and failing
                                // both, the cleanup check at minute 00.
                                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                                    time_tv.setText(getNowDateByFormatStatic("HH:mm"));

                                    Log.d("UpdateAPP", "TimeParse" +
                                                    "\n getNowDateByFormatStatic(HH:mm): " + getNowDateByFormatStatic("HH:mm") +
                                                    "\n ACTION_APK_INSTALL_CHECK_TIME: " + ACTION_APK_INSTALL_CHECK_TIME
                                    );

                                    Log.e("isImageProccesingNeeded", "setUpdateAppTime " + " getNowDateByFormatStatic(\"HH:mm\"): " + getNowDateByFormatStatic("HH:mm") + " ACTION_APK_INSTALL_CHECK_TIME: " + ACTION_APK_INSTALL_CHECK_TIME);

                                    if (getNowDateByFormatStatic("HH:mm").equals(ACTION_APK_INSTALL_CHECK_TIME)) {
                                        Log.d("UpdateAPP", "TimeParse in to--> SendBackBroadcast");
                                        // A new task is created for each match. The minute matches
                                        // once a day, so one check runs daily unless the time is
                                        // changed.
                                        new UpdateApp().execute();
                                    } else if (getNowDateByFormatStatic("HH:mm").equals(ACTION_DEVICE_RESTART_TIME) || restartAnyway) {
                                        // Memory use above 95% restarts at once. Otherwise uptime
                                        // over seven days or a pending restartAnyway triggers the
                                        // restart.
                                        if (!checkRestart())
                                            checkRestartTwoWeeks();

                                        // Cleared after the check, so setRestartNow affects one
                                        // tick only. This branch is skipped at the update-check
                                        // minute, so the flag waits one more tick in that case.
                                        restartAnyway = false;
                                    } else {
                                        // Runs hourly, at minute "00" of the offset-adjusted
                                        // clock. If ACTION_APK_INSTALL_CHECK_TIME falls on a whole
                                        // hour, that hour's cleanup is skipped.
                                        if (getNowDateByFormatStatic("mm").equals("00")) {
                                            checkCleanup();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Exceptions, for example from parsing /proc/meminfo, are logged,
                                // and the receiver still handles the next tick.
                                Log.e("UpdateAPP", "DEVICE_RESTART TimeParse  error: " + e, e);
                            }
                        }
                    };
                    context.registerReceiver((broadcastReceiverTime),
                            new IntentFilter(Intent.ACTION_TIME_TICK));
                } catch (Exception ignorejd) {
                }
            }
        });
    }

    /**
     * Clears the app cache and requests garbage collection when used memory exceeds 70%. A reading
     * of exactly 70 does not trigger it.
     */
    private static void checkCleanup() {
        int memoryPrecent = getMemoryPercentUsage();

        if (memoryPrecent > 70) {
            cleanUp();
        }
    }

    /**
     * Broadcasts a restart and returns true when used memory exceeds 95%, so the caller skips the
     * uptime check.
     */
    private static boolean checkRestart() {
        int memoryPrecent = getMemoryPercentUsage();

        if (memoryPrecent > 95) {
            SendBackBroadcast(ACTION_RESTART_DEVICE_NOW, 0);
            return true;
        }
        return false;
    }

    /**
     * Broadcasts a restart when more than 604,800,000 ms have passed since appStartTimestamp, or
     * when restartAnyway is set. If appStartTimestamp is still 0, the difference is the full epoch
     * time and always exceeds the limit.
     */
    private static void checkRestartTwoWeeks() {

        long currentTimeStamp = System.currentTimeMillis();

        if ((currentTimeStamp - appStartTimestamp) > timeTwoWeeks || restartAnyway) {
            SendBackBroadcast(ACTION_RESTART_DEVICE_NOW, 0);
        }
    }

    /**
     * Keeps the first reading only; later readings never change it.
     */
    public static int memoryPrecentLast = 0;

    /**
     * Computes used memory as MemTotal minus MemFree from /proc/meminfo, as a whole percentage
     * truncated toward zero. Example: MemTotal 2,000,000 kB and MemFree 300,000 kB give 1,700,000
     * / 2,000,000, which is 85. Empty or differently laid-out text makes the split or the parse
     * throw.
     */
    private static int getMemoryPercentUsage() {
        String memoryInfo = "";
        memoryInfo = getMemoryInfo();

        // The total is the text between "MemTotal:" and "MemFree". Removing "kB", quotes and
        // spaces, then trim(), drops the trailing newline and leaves only digits.
        String memoryTotalStr = memoryInfo.split("MemTotal:")[1].split("MemFree")[0].replace("kB", "").replace("\"", "").replace(" ", "").toString().trim();
        String memoryFreeStr = memoryInfo.split("MemFree:")[1].split("\n")[0].replace("kB", "").replace("\"", "").replace(" ", "").toString().trim();

        Log.d("UpdateAPP", "DEVICE_RESTART TimeParse start memoryFreeStr: " + memoryFreeStr + "\n memoryTotalStr: " + memoryTotalStr);


        long memoryFree = Long.parseLong(memoryFreeStr);
        long memoryTotal = Long.parseLong(memoryTotalStr);
        long usedMemory = (memoryTotal - memoryFree);

        // The cast to double keeps the fraction until the final truncation to int.
        int memoryPercent = (int) (((double) usedMemory / memoryTotal) * 100);
        if (memoryPrecentLast == 0)
            memoryPrecentLast = memoryPercent;


        return memoryPercent;
    }

    /**
     * Shows today's date and registers a new receiver that repaints it on ACTION_DATE_CHANGED. The
     * first paint uses the previously stored context, because con is assigned only afterwards.
     */
    public static void setDateLoop(final Context con, TextView tv) {
        date_tv = tv;
        date_tv.setText(TimeParse.getNowDateByFormatStatic_hebrew(context));
        context = con;
        // The receiver reads date_tv and context at each event, so later setDateLoop or
        // setTimeLoop calls redirect it.
        broadcastReceiverDate = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    android.util.Log.d(TAG, "initQuickblox  setDateLoop onReceive");
                    if (intent.getAction().compareTo(Intent.ACTION_DATE_CHANGED) == 0) {
                        android.util.Log.d(TAG, "initQuickblox  setDateLoop onReceive ACTION_DATE_CHANGED");
                        date_tv.setText(TimeParse.getNowDateByFormatStatic_hebrew(context));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        context.registerReceiver((broadcastReceiverDate),
                new IntentFilter(Intent.ACTION_DATE_CHANGED));

    }

    /**
     * Builds "<weekday> <two-digit day> <month> <year>" from string resources. It reads the device
     * clock without timeMillisecondOffSet, unlike getNowDateByFormatStatic. Example: a Tuesday the
     * 5th in month index 2 gives the Tuesday string, "05", the March string and the year.
     */
    public static String getNowDateByFormatStatic_hebrew(Context con) {
        Locale locale = new Locale("iw_IL");
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(System.currentTimeMillis());

        String month = "";
        String dateNum = "";
        String weekDay = "";

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and MONTH counts from 0; the
        // switches below rely on both.
        int weekDayInt = calendar.get(Calendar.DAY_OF_WEEK);
        int yearInt = calendar.get(Calendar.YEAR);
        int dateNumInt = calendar.get(Calendar.DAY_OF_MONTH);
        int monthInt = calendar.get(Calendar.MONTH);

        switch (weekDayInt) {
            case 1:
                weekDay += con.getString(R.string.time_day_1_sunday);
                break;
            case 2:
                weekDay += con.getString(R.string.time_day_2_monday);
                break;
            case 3:
                weekDay += con.getString(R.string.time_day_3_tuesday);
                break;
            case 4:
                weekDay += con.getString(R.string.time_day_4_wednesay);
                break;
            case 5:
                weekDay += con.getString(R.string.time_day_5_thursday);
                break;
            case 6:
                weekDay += con.getString(R.string.time_day_6_friday);
                break;
            case 7:
                weekDay += con.getString(R.string.time_day_7_suterday);
                break;
        }
        weekDay += " ";
        // Pads to two digits, so 7 becomes "07".
        if (dateNumInt < 10)
            dateNum += "0";
        dateNum += dateNumInt;
        dateNum += " ";

        switch (monthInt) {
            case 0:
                month += con.getString(R.string.time_month_1_jan);
                break;
            case 1:
                month += con.getString(R.string.time_month_2_feb);
                break;
            case 2:
                month += con.getString(R.string.time_month_3_mar);
                break;
            case 3:
                month += con.getString(R.string.time_month_4_april);
                break;
            case 4:
                month += con.getString(R.string.time_month_5_may);
                break;
            case 5:
                month += con.getString(R.string.time_month_6_june);
                break;
            case 6:
                month += con.getString(R.string.time_month_7_july);
                break;
            case 7:
                month += con.getString(R.string.time_month_8_aug);
                break;
            case 8:
                month += con.getString(R.string.time_month_9_sep);
                break;
            case 9:
                month += con.getString(R.string.time_month_10_oct);
                break;
            case 10:
                month += con.getString(R.string.time_month_11_nov);
                break;
            case 11:
                month += con.getString(R.string.time_month_12_dec);
                break;
        }
        month += " ";

        month += yearInt;

        return weekDay + dateNum + month;
    }

    /**
     * Parses "yyyy-MM-dd", with an optional trailing " ..." part, into {year, zero-based month,
     * day}. Example: in "yyyy-03-07 10:00" the month "03" becomes 2, and the day is the text up to
     * the last space, giving 7.
     */
    public static int[] getDateData(String date) {
        int index1 = date.indexOf("-");
        int index2 = date.lastIndexOf("-");
        int index3 = date.lastIndexOf(" ");
        // Without a space, the day runs to the end of the string.
        if (index3 == -1)
            index3 = date.length();

        int year = Integer.valueOf(date.substring(0, index1));
        int month = Integer.valueOf(date.substring(index1 + 1, index2)) - 1;
        int day = Integer.valueOf(date.substring(index2 + 1, index3));
        android.util.Log.i("getDateData", "date= " + date + " index1= " + index1 + " index2= " + index2);

        return new int[]{year, month, day};
    }

    /**
     * Parses text with two colons, such as "07:45:00", into today's date at hour 7 and minute 45;
     * seconds and milliseconds keep their current values. With only one colon the minute substring
     * is empty and the parse throws. That failure, like any other, passes the text to
     * getDateInMillisecond_hebrew, which expects "dd-MM-yyyy".
     */
    public static long getDateInMillisecondFromTimeToToday(String date) {
        try {
            int index1 = date.indexOf(":");
            int index2 = date.lastIndexOf(":");

            int hour = Integer.valueOf(date.substring(0, index1));
            int minute = Integer.valueOf(date.substring(index1 + 1, index2));

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);


            android.util.Log.d("getAge", "GetCodes date: " + date + " hour: " + hour + " minute: " + minute

                    + " getTimeInMillis: " + cal.getTimeInMillis());
            return cal.getTimeInMillis();
        } catch (Exception e) {
            return getDateInMillisecond_hebrew(date);
        }
    }

    /**
     * Accepts "date time", a date alone or a time alone. A date uses "/" and is read year-first
     * when its first field has more than two characters, otherwise day-first. A time is "H:m" or
     * "H:m:s". Fields not given keep their current values, including milliseconds.
     */
    public static long getDateInMillisecond(String date) {
        int hour = -1;
        int minute = -1;
        int day = -1;
        int month = -1;
        int year = -1;
        int second = -1;
        String[] dateArr = null;
        String[] timeArr = null;
        String[] dayArr;
        dayArr = date.split(" ");
        Calendar cal = Calendar.getInstance();


        // Only the first two space-separated tokens are used.
        if (dayArr.length > 1) {
            dateArr = dayArr[0].split("/");
            timeArr = dayArr[1].split(":");
        } else {
            // A single token without "/" is treated as a time, so it needs a colon, or timeArr[1]
            // throws.
            if (date.contains("/"))
                dateArr = date.split("/");
            else
                timeArr = date.split(":");
        }
        // Example: "07/03/yyyy" has a two-character first field, so it is read as day 7, month
        // index 2. "yyyy/03/07" is read year-first.
        if (dateArr != null) {
            if (dateArr[0].length() > 2) {

                year = Integer.valueOf(dateArr[0]);
                month = Integer.valueOf(dateArr[1]) - 1;
                day = Integer.valueOf(dateArr[2]);
            } else {
                year = Integer.valueOf(dateArr[2]);
                month = Integer.valueOf(dateArr[1]) - 1;
                day = Integer.valueOf(dateArr[0]);
            }
        }

        // -1 marks a field that was not parsed, and the guarded set calls below leave that field
        // at its current value.
        if (timeArr != null) {
            hour = Integer.valueOf(timeArr[0]);
            minute = Integer.valueOf(timeArr[1]);
            if (timeArr.length == 3) {
                second = Integer.valueOf(timeArr[2]);
            }
        }


        //set year
        if (year != -1)
            cal.set(Calendar.YEAR, year);
        //set month
        if (month != -1)
            cal.set(Calendar.MONTH, month);
        //set day
        if (day != -1)
            cal.set(Calendar.DAY_OF_MONTH, day);
        //set hour
        if (hour != -1)
            cal.set(Calendar.HOUR_OF_DAY, hour);
        //set minute
        if (minute != -1)
            cal.set(Calendar.MINUTE, minute);
        //set second
        if (second != -1)
            cal.set(Calendar.SECOND, second);

        return cal.getTimeInMillis();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss". The date is read as in getDateData, the hour lies between the
     * space and the first colon, and the minute between the first and last colon. Exactly two
     * colons are therefore needed, and the seconds are not applied. Any failure falls back to
     * getDateInMillisecond_hebrew.
     */
    public static long getDateInMillisecondOLD(String date) {
        try {
            int index1 = date.indexOf("-");
            int index2 = date.lastIndexOf("-");
            int index3 = date.lastIndexOf(" ");
            if (index3 == -1)
                index3 = date.length();
            int index4 = date.indexOf(":");
            int index5 = date.lastIndexOf(":");

            int year = Integer.valueOf(date.substring(0, index1));
            int month = Integer.valueOf(date.substring(index1 + 1, index2)) - 1;
            int day = Integer.valueOf(date.substring(index2 + 1, index3));

            int hour = Integer.valueOf(date.substring(index3 + 1, index4));
            int minute = Integer.valueOf(date.substring(index4 + 1, index5));
            Calendar cal = Calendar.getInstance();

            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);

            android.util.Log.d("getAge", "GetCodes date: " + date + "  year: " + year + " month: " + month + " day: " + day + " hour: " + hour + " minute: " + minute

                    + " getTimeInMillis: " + cal.getTimeInMillis());
            return cal.getTimeInMillis();
        } catch (Exception e) {
            return getDateInMillisecond_hebrew(date);
        }
    }

    /**
     * Logs memory figures for each running process with the difference from MI_last. It returns
     * the text of the first array entry for the process named APPLICTION_PANEL_PACKAGE_NAME. If no
     * process matches, it returns the last array's object toString() instead of its figures.
     */
    public static String getAppUsageinfo() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        android.os.Debug.MemoryInfo[] MI = null;
        android.util.Log.e("DEBUG", "Running processes:");
        for (ActivityManager.RunningAppProcessInfo process : procInfos) {
            // With one pid, getProcessMemoryInfo returns a one-entry array, so only [0] is read.
            MI = am.getProcessMemoryInfo(new int[]{process.pid});

            // Set only the first time, from the first process, so later diffs compare every
            // process with that single snapshot.
            if (MI_last == null)
                MI_last = MI;


            Log.e("DEVICE_RESTART", "     dalvik private: " + MI[0].dalvikPrivateDirty + " diff: " + (MI[0].dalvikPrivateDirty - MI_last[0].dalvikPrivateDirty));
            Log.e("DEVICE_RESTART", "     dalvik shared: " + MI[0].dalvikSharedDirty + " diff: " + (MI[0].dalvikSharedDirty - MI_last[0].dalvikSharedDirty));
            Log.e("DEVICE_RESTART", "     dalvik pss: " + MI[0].dalvikPss + " diff: " + (MI[0].dalvikPss - MI_last[0].dalvikPss));

            Log.e("DEVICE_RESTART", "     other private: " + MI[0].otherPrivateDirty + " diff: " + (MI[0].otherPrivateDirty - MI_last[0].otherPrivateDirty));
            Log.e("DEVICE_RESTART", "     other shared: " + MI[0].otherSharedDirty + " diff: " + (MI[0].otherSharedDirty - MI_last[0].otherSharedDirty));
            Log.e("DEVICE_RESTART", "     other pss: " + MI[0].otherPss + " diff: " + (MI[0].otherPss - MI_last[0].otherPss));

            Log.e("DEVICE_RESTART", "     total private dirty memory (KB): " + MI[0].getTotalPrivateDirty() + " diff: " + (MI[0].getTotalPrivateDirty() - MI_last[0].getTotalPrivateDirty()));
            Log.e("DEVICE_RESTART", "     total shared (KB): " + MI[0].getTotalSharedDirty() + " diff: " + (MI[0].getTotalSharedDirty() - MI_last[0].getTotalSharedDirty()));
            Log.e("DEVICE_RESTART", "     total pss: " + MI[0].getTotalPss() + " diff: " + (MI[0].getTotalPss() - MI_last[0].getTotalPss()));

            if (process.processName.equals(APPLICTION_PANEL_PACKAGE_NAME))
                return MI[0].toString();
        }

        return MI.toString();
    }

    /**
     * Set by setRestartNow and setUpdateAppTime, and cleared by the tick receiver and UpdateApp
     * respectively after use.
     */
    public static boolean restartAnyway = false;
    public static boolean installAnyway = false;

    /**
     * Deletes the cache directory tree, then requests garbage collection; gc() is only a request
     * to the runtime.
     */
    public static void cleanUp() {

        deleteCache(context);
            Runtime.getRuntime().gc();

        System.gc();
    }

    /**
     * Exceptions are swallowed, so a partly deleted cache stays as it is.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works depth-first: children are deleted before their directory, and the first failure stops
     * the walk and returns false. For a plain file, the result is just delete().
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Runs "cat /proc/cpuinfo" in a child process and returns its output, or "" on IOException.
     */
    public static String getCpuInfo() {
        Process process = null;
        try {

            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStream inputStream = process.getInputStream();

            return getStringFromInputStream(inputStream);
        } catch (IOException e) {
            android.util.Log.e(TAG, "------ getCpuInfo " + e.getMessage());
        }

        return "";
    }

    /**
     * Works like getCpuInfo but reads /proc/meminfo. getMemoryPercentUsage relies on its
     * "MemTotal:" and "MemFree:" lines.
     */
    public static String getMemoryInfo() {
        Process process = null;
        try {

            process = Runtime.getRuntime().exec("cat /proc/meminfo");
            InputStream inputStream = process.getInputStream();

            return getStringFromInputStream(inputStream);
        } catch (IOException e) {
            android.util.Log.e(TAG, "------ getMemoryInfo " + e.getMessage());
        }

        return "";
    }

    /**
     * Appends "\n" after every line, so non-empty output ends with a newline. On a read error it
     * returns what was read so far, and the reader is closed in every case.
     */
    private static String getStringFromInputStream(InputStream inputStream) {

        String line = null;
        StringBuilder sb = new StringBuilder();

        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            android.util.Log.e(TAG, "------ getStringFromInputStream " + e.getMessage());
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                android.util.Log.e(TAG, "------ getStringFromInputStream " + e.getMessage());
            }
        }

        return sb.toString();
    }

    /**
     * Parses "dd-MM-yyyy", the layout getDate produces, with an optional " ..." suffix. The result
     * is that day at the current time of day. Example: "07-03-yyyy" gives day 7, month index 2.
     */
    public static long getDateInMillisecond_hebrew(String date) {
        int index1 = date.indexOf("-");
        int index2 = date.lastIndexOf("-");
        int index3 = date.lastIndexOf(" ");
        if (index3 == -1)
            index3 = date.length();
        int day = Integer.valueOf(date.substring(0, index1));
        int month = Integer.valueOf(date.substring(index1 + 1, index2)) - 1;
        int year = Integer.valueOf(date.substring(index2 + 1, index3));
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        return cal.getTimeInMillis();
    }

    /**
     * Sets the minute at which the tick receiver starts UpdateApp, and makes that run broadcast an
     * install whatever the versions are. The value must match the "HH:mm" form.
     */
    public static void setUpdateAppTime(String timeUpdate_) {
        ACTION_APK_INSTALL_CHECK_TIME = timeUpdate_;
        android.util.Log.e("isImageProccesingNeeded", "setUpdateAppTime : " + timeUpdate_);
        installAnyway = true;
    }

    /**
     * Read by the next tick that is not the update-check minute.
     */
    public static void setRestartNow() {
        restartAnyway = true;
    }

    /**
     * The condition reduces to "getLocation() returned null", which also covers a stored latitude
     * of 0. saveLocation, by contrast, writes unconditionally, so a device fix replaces a server
     * location.
     */
    public static void saveLocationServer(SingleShotLocationProvider.GPSCoordinates location_) {
        android.util.Log.e("isImageProccesingNeeded", "TimeParse j isImageProccesingNeeded saveLocationServer location_: " + location_.latitude + " " + location_.longitude);

        // if got real latitude from phone ... don't do it.
        if (getLocation() == null
                || (getLocation() != null)
                && getLocation().latitude == 0) {
            android.util.Log.e("isImageProccesingNeeded", "TimeParse isImageProccesingNeeded saveLocationServer do getLocation().latitude == 0 location_: " + location_.latitude + " " + location_.longitude);
            SharedPreferences prefs = context.getSharedPreferences("intercom", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putFloat("latitude_", location_.latitude);
            edit.putFloat("longitude_", location_.longitude);

            // commit() writes synchronously; its boolean result is not checked.
            edit.commit();
        }
    }

    public static void saveLocation(SingleShotLocationProvider.GPSCoordinates location_) {
        android.util.Log.e("isImageProccesingNeeded", "TimeParse isImageProccesingNeeded saveLocation location_: " + location_.latitude + " " + location_.longitude);

        SharedPreferences prefs = context.getSharedPreferences("intercom", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat("latitude_", location_.latitude);
        edit.putFloat("longitude_", location_.longitude);

        edit.commit();
    }

    /**
     * A stored latitude of 0, which is also the default when nothing was stored, counts as no
     * location and returns null. The longitude is not checked.
     */
    public static SingleShotLocationProvider.GPSCoordinates getLocation() {
        SharedPreferences prefs = context.getSharedPreferences("intercom", Context.MODE_PRIVATE);
        float latitudeTemp = prefs.getFloat("latitude_", (float) 0);
        float longitudeTemp = prefs.getFloat("longitude_", (float) 0);

        if (latitudeTemp == 0)
            return null;

        SingleShotLocationProvider.GPSCoordinates ret = new SingleShotLocationProvider.GPSCoordinates(latitudeTemp, longitudeTemp);
        android.util.Log.e("isImageProccesingNeeded", "TimeParse isImageProccesingNeeded getLocation location_: " + ret.latitude + " " + ret.longitude);

        return ret;
    }

    /**
     * The context is stored first because getLocation and the location request both read it.
     */
    public static void isImageProccesingNeededSetup(ITimeCallback iTimeCallback, Context context_) {
         context = context_;
               isImageProccesingNeeded(iTimeCallback);

    }

    /**
     * With a stored location, the result is computed at once and the fresh fix is only saved.
     * Without one, the result waits for the fix. In both cases a new fix is requested and saved
     * through saveLocation.
     */
    public static void isImageProccesingNeeded(final ITimeCallback iTimeCallback) {
        boolean justSaveLocation = false;
        SingleShotLocationProvider.GPSCoordinates location_ = TimeParse.getLocation();
        if (location_ != null) {
            android.util.Log.e("isImageProccesingNeeded", "TimeParse isImageProccesingNeeded location_: " + location_.latitude + " " + location_.longitude);
            android.util.Log.e("AdjustImageActivity", "isImageProccesingNeeded location_ != null to-->isImageProccesingNeededDo");
            isImageProccesingNeededDo(location_, iTimeCallback);
            justSaveLocation = true;
        }

        android.util.Log.e("isImageProccesingNeeded", "TimeParse isImageProccesingNeeded to-->requestSingleUpdate");


        final boolean finalJustSaveLocation = justSaveLocation;
        SingleShotLocationProvider.requestSingleUpdate(context,
                new SingleShotLocationProvider.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {

                        TimeParse.saveLocation(location);
                        if (!finalJustSaveLocation)
                        isImageProccesingNeededDo(location, iTimeCallback);


                    }
                });

    }

    /**
     * Compares the current hour and minute with today's sunrise and sunset from ZmanimCalendar for
     * this point, at elevation 0, in the device zone. Seconds are ignored: with sunset at 19:42,
     * 19:42 is still day and 19:43 is night; with sunrise at 06:10, 06:09 is night. The result
     * goes to onResult with null as the second argument.
     */
    public static void isImageProccesingNeededDo(SingleShotLocationProvider.GPSCoordinates location, ITimeCallback result) {
        // sunset / sunrise by geo location
        Calendar cal = Calendar.getInstance();
        double latitude = location.latitude;
        double longitude = location.longitude;
        double elevation = 0; //optional elevation settings


        final TimeZone timezone = cal.getTimeZone();
        GeoLocation geoLocation = new GeoLocation(timezone.getDisplayName(), latitude, longitude, elevation, timezone);
        ZmanimCalendar zmanimCalendar = new ZmanimCalendar(geoLocation);

        Date sunsetDate = zmanimCalendar.getSunset();
        Date sunroseDate = zmanimCalendar.getSunrise();
        Date nowDate = cal.getTime();


        // Both shifts are zero minutes, so these equal the raw sunset and sunrise.
        Date sunsetDate_ = new Date(sunsetDate.getTime() - (0 * 60 * 1000));
        Date sunroseDate_ = new Date(sunroseDate.getTime() + (0 * 60 * 1000));

        long currentTime = nowDate.getTime();
        // Uses the device clock, not timeMillisecondOffSet, which matches the device zone given to
        // GeoLocation.
        int nowHour = Integer.parseInt(getDateByFormatStatic(currentTime, "HH"));
        int sunsetHour = Integer.parseInt(getDateByFormatStatic(sunsetDate_.getTime(), "HH"));
        int sunriseHour = Integer.parseInt(getDateByFormatStatic(sunroseDate_.getTime(), "HH"));
        int nowMinute = Integer.parseInt(getDateByFormatStatic(currentTime, "mm"));
        int sunsetMinute = Integer.parseInt(getDateByFormatStatic(sunsetDate_.getTime(), "mm"));
        int sunriseMinute = Integer.parseInt(getDateByFormatStatic(sunroseDate_.getTime(), "mm"));
        boolean isNighTime = false;
        // It is night after the sunset minute or before the sunrise minute. Joining the tests with
        // OR assumes sunrise comes before sunset on the same day.
        isNighTime = (nowHour > sunsetHour
                || ((nowHour == sunsetHour)
                && (nowMinute > sunsetMinute)))

                || nowHour < sunriseHour
                || ((nowHour == sunriseHour) && (nowMinute < sunriseMinute));

        android.util.Log.e("TimeParse",
                " isImageProccesingNeeded: " + " " + isNighTime
                        + "\n currentTimeHour: " + nowHour
                        + "\n currentTimeMinute: " +
                        nowMinute
                        + "\n\n sunsetTimeHour: " + sunsetHour
                        + "\n sunsetTimeMinute: " +
                        sunsetMinute
                        + "\n\n sunRiseTimeHour: " + sunriseHour
                        + "\n sunRiseTimeMinute: " +
                        sunriseMinute
        );
        result.onResult(isNighTime, null);

    }

    /**
     * Posts to a Handler on the main looper, so it can be called from any thread. The toast uses
     * the static context.
     */
    public static void toast(final String text) {
        try {
            new android.os.Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a time with the given pattern in the device zone, without the offset.
     */
    public String getDateByFormat(long timeMillis, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);

        return formatter.format(cal.getTime());
    }

    /**
     * Parses with getDateInMillisecond and returns one field as an int. Example: format "MM" on
     * "07/03/yyyy 10:15" gives 3. The format must produce digits only, or valueOf throws.
     */
    public int getDateByFormat(String date, String format) {
        return Integer.valueOf(getDateByFormat(getDateInMillisecond(date), format));
    }

    /**
     * Returns "now" in the looked-up zone: currentTimeMillisFixed shifts the device clock, and the
     * result is formatted in the device zone. Every tick and part-of-day decision goes through
     * this method.
     */
    public static String getNowDateByFormatStatic(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTimeMillisFixed());


        android.util.Log.d(TAG,
                        "onResponse: getNowDateByFormatStatic" +

                        "\n  time: " + formatter.format(cal.getTime())+
                        "\n  timeMillisecondOffSet: " + timeMillisecondOffSet+
                        "\n  getTimeZone: " + cal.getTimeZone()

        );

        return formatter.format(cal.getTime());
    }

    /**
     * Returns device time without timeMillisecondOffSet, as does getNowDateTime.
     */
    public static Date getNowDateFormat() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    public static Date getNowDateTime() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }


    /**
     * The sum is not a true epoch time. It is a value that, formatted in the device zone, shows
     * the wall-clock time of the looked-up zone.
     */
    public static long currentTimeMillisFixed() {
        return System.currentTimeMillis() + timeMillisecondOffSet;
    }

    /**
     * Formats in the device zone without the offset.
     */
    public static String getDateByFormatStatic(long timeMillis, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);

        return formatter.format(cal.getTime());
    }


    /**
     * Parses "yyyy-MM-dd HH:mm" in the device zone. It returns 0 on failure, the same value as the
     * epoch itself.
     */
    public static long getMilliseconds(String lasttime) {
        // yyyy-mm-dd HH:mm
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date;
        try {
            date = simpledateformat.parse(lasttime);
            long milliseconds = date.getTime();
            System.out.println("Date in milli :: " + milliseconds);

            return milliseconds;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Produces the "dd-MM-yyyy" form that getDateInMillisecond_hebrew parses back.
     */
    public static String getDate(long timeMillis) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);

        return formatter.format(cal.getTime());
    }

    /**
     * Produces the "yyyy-MM-dd" form that getDateData reads.
     */
    public static String getDateEn(long timeMillis) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);

        return formatter.format(cal.getTime());
    }

    /**
     * Returns 1 for Sunday through 7 for Saturday, from the device clock.
     */
    public static int getTodayIndex() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    public static String getDateFull(long timeMillis) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);

        return formatter.format(cal.getTime());
    }

    /**
     * Formats seconds as "mm:ss", with minutes not capped at 59. Example: 125 gives "02:05" and
     * 3725 gives "62:05".
     */
    public static String getTimeFromSecond(int second) {
        int mints = second / 60;
        String timeStr = "";
        if (mints < 10)
            timeStr += "0";
        timeStr += mints + ":";
        return timeStr + (second % 60 < 10 ? "0" : "") + (second % 60);
    }


    public static void updateAppNow() {
    }
}
