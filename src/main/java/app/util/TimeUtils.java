/*
 * Formats epoch-millisecond timestamps for display through the deprecated Time class, whose fields
 * reflect the local time zone. getRecentDayTimeString and getDateTimeString both show a time of
 * day for today's timestamps and a month-day date otherwise; the latter uses the year-less format
 * from getDateInstanceWithoutYears. The other helpers compare days, name weekdays and build
 * compact date keys.
 */
package app.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class TimeUtils {
    static String[] dayNames = {"일요일","월요일","화요일","수요일","목요일","금요일","토요일"};
    public static String getDayName(Time tm){ return  dayNames[tm.weekDay]; }
    public static long parseServerTime(String timeStr) {
        return 1000 * Long.parseLong(timeStr);
    }
    public static boolean isAM(Time t) {
        if(t.hour < 12) {
            return true;
        }
        return false;
    }
    public static String getRecentDayTimeString(long timeLong) {
        Time t=new Time();
        t.set(timeLong);

        Time now=new Time();
        now.setToNow();

        // Older SDKs always show the full date
        if(Build.VERSION.SDK_INT <= 17)
            return String.format(Locale.getDefault(),"%04d.%02d.%02d",t.year, t.month+1, t.monthDay);

        String timeStr;
        // A different year, month or day yields a month.day label like "03.07"; only today shows
        // the time, with an am or pm prefix on 24-hour digits, so 15:05 prints "pm 15:05".
        if (t.year != now.year || t.month != now.month || t.monthDay != now.monthDay) {
            timeStr = String.format(Locale.getDefault(), "%02d.%02d", t.month + 1, t.monthDay);
        } else {
            if (t.hour < 12) {
                timeStr = String.format(Locale.getDefault(), "am %02d:%02d", t.hour, t.minute);
            } else {
                timeStr = String.format(Locale.getDefault(), "pm %02d:%02d", t.hour, t.minute);
            }
        }
        return timeStr;
    }

    public static boolean isEqualDay(long time1, long time2) {
        Time t1=new Time();
        t1.set(time1);

        Time t2=new Time();
        t2.set(time2);
        if(t1.year == t2.year && t1.month == t2.month && t1.monthDay == t2.monthDay) {
            return true;
        }
        return false;
    }

    public static String getDateTimeString(long timeLong) {
        Time t=new Time();
        t.set(timeLong);

        Time now=new Time();
        now.setToNow();
        // Time months are 0-based like GregorianCalendar's, so t.month passes straight through
        // without the +1 that the string formats use.
        GregorianCalendar cal = new GregorianCalendar(t.year,t.month,t.monthDay,t.hour,t.minute,t.second);

        String timeStr;
        // Both not-today branches use the same year-less medium date; only a matching year, month
        // and day switches to the locale's short time format.
        if(t.year != now.year) {
            DateFormat df = getDateInstanceWithoutYears(SimpleDateFormat.MEDIUM,Locale.getDefault());
            timeStr = df.format(cal.getTime());
        } else {
            if (t.month != now.month || t.monthDay != now.monthDay) {
                DateFormat df = getDateInstanceWithoutYears(SimpleDateFormat.MEDIUM,Locale.getDefault());
                timeStr = df.format(cal.getTime());
            } else {
                DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                timeStr = df.format(cal.getTime());
            }
        }
        return timeStr;
    }
    public static DateFormat getDateInstanceWithoutYears(int dateFormat, Locale locale) {
        // From API 18 the pattern comes from getBestDateTimePattern with the "MMMdd" skeleton;
        // earlier levels fall back to the locale's stock date format.
        if (Build.VERSION.SDK_INT >= 18) {
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat(locale), locale);
            return sdf;
        } else {
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(dateFormat, locale);
            return sdf;
        }
    }

    @SuppressLint("NewApi")
    public static String getDateFormat(Locale locale) {
        return android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMdd");
    }
    public static String getDevDateString(long time) {
        Time t=new Time();
        t.set(time);
        return getDevDateString(t);
    }
    /**
     * Eight digits with no separators, and the month is shifted to 1-based, so month field 2
     * prints as "03".
     */
    public static String getDevDateString(Time t) {
        return String.format("%04d%02d%02d",t.year, t.month+1, t.monthDay);
    }
}
