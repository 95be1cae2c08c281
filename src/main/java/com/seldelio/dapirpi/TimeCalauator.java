/*
 * IsBetween decides whether the current time of day lies strictly inside a daily window given as
 * "HH:mm" start and end strings. A missing or empty bound counts as inside. Every Calendar is
 * pinned to the same fixed date, so only hours and minutes are compared. GetTimeNow formats the
 * current moment as text.
 */
package com.seldelio.dapirpi;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeCalauator {
    public static boolean IsBetween(String time1, String time2) {
        // A null or empty bound means no restriction, so the result is true.
        if  (time1 == null || time2 == null || time1.equals("") || time2.equals("") ) return true;
        // Each string must hold a ':'. Without one, indexing [1] throws
        // ArrayIndexOutOfBoundsException, and non-numeric parts make parseInt throw
        // NumberFormatException.
        String hour1 = time1.split(":")[0];
        String min1 = time1.split(":")[1];

        String hour2 = time2.split(":")[0];
        String min2 = time2.split(":")[1];

        Time starttime = new Time( Integer.parseInt(hour1) , Integer.parseInt(min1) , 00);
        Time endtime = new Time(Integer.parseInt(hour2),Integer.parseInt(min2),0);

        Calendar start = Calendar.getInstance();   // this would default to now
        // Year 1, month index 2 (March, since Calendar months count from 0) and day 5 serve as a
        // shared anchor date, so only the hour and minute set afterwards differ between the
        // calendars.
        start.set(Calendar.YEAR, 1) ;
        start.set(Calendar.MONTH, 2) ;
        start.set(Calendar.DAY_OF_MONTH,5) ;
        start.set(Calendar.HOUR_OF_DAY,starttime.getHours()) ;
        start.set(Calendar.MINUTE,starttime.getMinutes()) ;
        start.set(Calendar.SECOND,0) ;

        Calendar end = Calendar.getInstance();   // this would default to now
        end.set(Calendar.YEAR, 1) ;
        end.set(Calendar.MONTH, 2) ;
        end.set(Calendar.DAY_OF_MONTH,5) ;
        end.set(Calendar.HOUR_OF_DAY,endtime.getHours()) ;
        end.set(Calendar.MINUTE,endtime.getMinutes()) ;
        end.set(Calendar.SECOND,00) ;

        Calendar endDay = Calendar.getInstance();   // this would default to now
        endDay.set(Calendar.YEAR, 1) ;
        endDay.set(Calendar.MONTH, 2) ;
        endDay.set(Calendar.DAY_OF_MONTH,5) ;
        endDay.set(Calendar.HOUR_OF_DAY,23) ;
        endDay.set(Calendar.MINUTE,59) ;
        endDay.set(Calendar.SECOND,00) ;

        // Keeps the current hour and minute but takes the anchor date, so it can be compared with
        // start and end.
        Calendar now = Calendar.getInstance();   // this would default to now
        now.set(Calendar.YEAR, 1) ;
        now.set(Calendar.MONTH, 2) ;
        now.set(Calendar.DAY_OF_MONTH,5) ;

        // range crosses midnight: the start moves back a day when now is before it, else the end
        // moves forward a day
        if  ((time1.compareTo(time2) > 0))
        {
            if (now.before(start)) start.add(Calendar.DATE, -1);
            else end.add(Calendar.DATE, 1);
        }

        // Zeroes the seconds of now. after and before are strict, so a time exactly equal to a
        // bound counts as outside.
        now.set(Calendar.YEAR, 1) ;
        now.set(Calendar.MONTH, 2) ;
        now.set(Calendar.DAY_OF_MONTH,5) ;
        now.set(Calendar.HOUR_OF_DAY,now.getTime().getHours() ) ;
        now.set(Calendar.MINUTE,now.getTime().getMinutes() ) ;
        now.set(Calendar.SECOND,00) ;

        if (now.after(start) && now.before(end) ) {
            return true;
        }
        return false;
    }


    /**
     * Formats now as "yyyy/MM/dd HH:mm", with a 24-hour clock in the default time zone and locale.
     */
    public static String GetTimeNow ()
    {

        Calendar now = Calendar.getInstance();   // this would default to now
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm");

        String timeNow = dateFormat
                .format(now.getTime());

        return  timeNow;

    }
}
