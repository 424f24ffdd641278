/*
 * Formats timestamps for display and for server strings, and parses them back. Fixed patterns live
 * in shared static SimpleDateFormat objects, and parseTime writes into one shared Calendar, so
 * calls share that state. The relative formatters compare a time with midnight today and midnight
 * yesterday from getDateByGap. They then pick a clock time, a yesterday label, or a month-and-day
 * label that depends on the default language.
 */
package com.orange.weihu.util;

import android.content.Context;

import com.orange.weihu.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    /**
     * Day pattern followed by the full weekday name.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd  EEEE");
    private static final String[] MONTH_NAMES = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
            "Sep", "Oct", "Nov", "Dec" };
    /**
     * Zero-based to match Calendar.MONTH, so "Jan" maps to "0".
     */
    private static final String[] MONTH_NUMBERS = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8",
            "9", "10", "11" };
    /**
     * Shared by every parseTime call, which sets the zone and each field it relies on before
     * reading the time.
     */
    private static Calendar calendar = Calendar.getInstance();
    public static final SimpleDateFormat DATE_FORMAT_FOR_SERVER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat FORMAT_YMDHM = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    public static String formateDay(Date date) {
        return DAY_FORMAT.format(date);
    }

    public static String formateDateAndTime(Date time) {
        return DATE_FORMAT_FOR_SERVER.format(time);
    }
    
    /**
     * Uses the lenient Date(String) parser; if parsing or formatting throws, the input string is
     * returned unchanged.
     */
    public static String formateDateAndTime(String time) {
        String result = time;
        try {
            result = DATE_FORMAT_FOR_SERVER.format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty string only if formatting throws.
     */
    public static String formateDateAndTime(long time) {
        String result = "";
        try {
            result = DATE_FORMAT_FOR_SERVER.format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 when the string cannot be parsed.
     */
    public static long formateDate(String time) {
        long result = 0L;
        try {
            Date date = new Date(time);
            result = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects six space-separated fields: weekday, month, day, HH:mm:ss, zone offset and year. For
     * example, "Tue May 31 17:46:55 +0800 2011" gives month "4", zone GMT+0800 and year 2011.
     */
    public static long parseTime(String ctime) {
        String[] times = ctime.split(" ");
        // An unknown month name gives null here, and Integer.valueOf then throws
        // NumberFormatException.
        String month = monthUtil(times[1]);
        // The time is read in its own zone offset, e.g. "+0800".
        calendar.setTimeZone(TimeZone.getTimeZone("GMT" + times[4]));
        calendar.set(Calendar.YEAR, Integer.valueOf(times[5]));
        calendar.set(Calendar.MONTH, Integer.valueOf(month));
        calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(times[2]));
        String[] hMs = times[3].split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hMs[0]));
        calendar.set(Calendar.MINUTE, Integer.valueOf(hMs[1]));
        calendar.set(Calendar.SECOND, Integer.valueOf(hMs[2]));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();

    }

    /**
     * Compares only the first three letters and ignores case, so "june" and "JUN" both give "5". A
     * null month gives null, and a name shorter than three letters makes substring throw.
     */
    private static String monthUtil(String month) {

        for (int i = 0; i < MONTH_NAMES.length; i++) {
            if (month != null) {

                if (MONTH_NAMES[i]
                        .equalsIgnoreCase(month.substring(0, 3))) {
                    return MONTH_NUMBERS[i];
                }

            }

        }

        return null;

    }

    public static String formateTime(Date time) {
        return TIME_FORMAT.format(time);
    }

    public static String formateDate(Date date) {
        return DATE_FORMAT.format(date);
    }

    /** 毫秒转分秒00:00 */
    public static String msToMS(long ms) {
        // Formatting in GMT keeps the hour field as elapsed hours, not shifted by the local zone.
        // Hours are folded into minutes: 3,725,000 ms formats as 01:02:05 and becomes "62:05".
        // Spans of 24 hours or more wrap, because HH runs only from 0 to 23.
        Date date = new Date(ms);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));
        String[] hms = sdf.format(date).split(":");

        int minutes = Integer.parseInt(hms[0]) * 60 + Integer.parseInt(hms[1]);
        int s = Integer.parseInt(hms[2]);
        StringBuilder sb = new StringBuilder().append(
                minutes > 9 ? minutes : "0" + minutes).append(":")
                .append(s > 9 ? s : "0" + s);
        return sb.toString();
    }

    /**
     * Compares only year, month and day through the deprecated getters and ignores time of day.
     * The sign gives the order, and the magnitude is the difference in the first field that
     * differs.
     */
    public static int compareDate(Date d1, Date d2) {
        if (d1.getYear() != d2.getYear()) {
            return d1.getYear() - d2.getYear();
        }
        if (d1.getMonth() != d2.getMonth()) {
            return d1.getMonth() - d2.getMonth();
        }
        return d1.getDate() - d2.getDate();
    }

    /**
     * 根据时间显示相对时间
     */
    public static String formateCustomDateTime(Context context, long timeMills) {
        // Zero or negative timestamps give an empty label.
        if (timeMills <= 0) {
            return "";
        }
        Date tempDate = new Date(timeMills);
        // Date.getMonth is zero-based, so adding one gives 1..12 for the labels.
        int month = tempDate.getMonth() + 1;
        int day = tempDate.getDate();

        try {
            Date todayStart = getDateByGap(0);
            Date yesterdayStart = getDateByGap(1);

            // A time exactly at today's midnight is not after it, so it fails this test and gets
            // the yesterday label. Later times today show zero-padded HH:mm, for example 9:05 as
            // "09:05".
            if (tempDate.after(todayStart)) // 今天
            {

                int hour = tempDate.getHours();
                int minutes = tempDate.getMinutes();

                return changeTimeToDouble(hour) + ":"
                        + changeTimeToDouble(minutes);

            } else if (!tempDate.before(yesterdayStart)) // 昨天
            {

                String yesterday = context.getResources().getString(R.string.yesterday);
                return yesterday;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Chinese locales get number, month suffix, day and day suffix from resources; other
        // locales get an English abbreviation such as "Mar. 5".
        if (Locale.getDefault().getLanguage().startsWith("zh")) {
            return month + context.getResources().getString(R.string.month) + day + context.getResources().getString(R.string.day);
        } else {
            return getMonth(month) + " " + day;
        }
    }

    private static String changeTimeToDouble(int time) {
        return time < 10 ? "0" + time : String.valueOf(time);
    }

    /**
     * Takes a month from 1 to 12; any other value gives an empty string.
     */
    private static String getMonth(int month) {

        String m = "";

        switch (month) {
        case 1:
            m = "Jan.";
            break;
        case 2:
            m = "Feb.";
            break;
        case 3:
            m = "Mar.";
            break;
        case 4:
            m = "Apr.";
            break;
        case 5:
            m = "May.";
            break;
        case 6:
            m = "June.";
            break;
        case 7:
            m = "July.";
            break;
        case 8:
            m = "Aug.";
            break;
        case 9:
            m = "Sept.";
            break;
        case 10:
            m = "Oct.";
            break;
        case 11:
            m = "Nov.";
            break;
        case 12:
            m = "Dec.";
            break;
        }

        return m;
    }
    
    /**
     * 微博发布时间的格式化
     * */
    public static String formateWeiboDateTime(Context context, long timeMills) {
        if (timeMills <= 0) {
            return "";
        }
        Date tempDate = new Date(timeMills);
        int month = tempDate.getMonth() + 1;
        int day = tempDate.getDate();

        try {
            Date todayStart = getDateByGap(0);
            Date yesterdayStart = getDateByGap(1);

            if (tempDate.after(todayStart)) // 今天
            {

                int hour = tempDate.getHours();
                int minutes = tempDate.getMinutes();
                
                // Within the current hour the label counts minutes ago, with 0 used if the stored
                // minute is ahead of the clock; 14:50 seen at 14:58 gives 8. Other hours of today
                // show the today label followed by HH:mm.
                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int currentMinute = Calendar.getInstance().get(Calendar.MINUTE);
                
                if (currentHour == hour) {
                    int min = 0;
                    if (currentMinute - minutes >= 0) {
                        min = currentMinute - minutes;
                    }
                    return min + context.getString(R.string.minute_ago);
                } else {
                    String today = context.getString(R.string.today);
                    return new StringBuilder(today).append(changeTimeToDouble(hour)).append(":").append(changeTimeToDouble(minutes)).toString();
                }

            } else if (!tempDate.before(yesterdayStart)) // 昨天
            {

                String yesterday = context.getResources().getString(R.string.yesterday);
                return yesterday;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Locale.getDefault().getLanguage().startsWith("zh")) {
            return month + context.getResources().getString(R.string.month) + day + context.getResources().getString(R.string.day);
        } else {
            return getMonth(month) + " " + day;
        }
    }
    
    /**
     * 微博发布时间的详细格式化
     * */
    public static String formateWeiboDetailTime(long timeMills) {
        if (timeMills <= 0) {
            return "";
        }
        // Full date and minute with no relative wording, through the shared FORMAT_YMDHM instance.
        return FORMAT_YMDHM.format(new Date(timeMills));
    }

    /**
     * Returns local midnight gap days back, so 0 is the start of today and 1 the start of
     * yesterday. Formatting to yyyy-MM-dd and parsing the result drops the time of day. Returns
     * null if that parse fails.
     */
    public static Date getDateByGap(int gap) {
        Date d = null;
        Calendar cal = Calendar.getInstance();
        if (gap != 0) {
            cal.add(Calendar.DATE, -gap);
        }
        d = cal.getTime();
        try {
            return DAY_FORMAT.parse(DAY_FORMAT.format(d));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
