/*
 * Wraps an android.text.format.Time to parse compact digit timestamps, format them, compare two
 * instants and shift by milliseconds. Each constructor builds its own Time, and all arithmetic
 * goes through toMillis(false) and set(long).
 */
package app.util;

import android.text.format.Time;

import java.util.Date;

public class DLTime {

	Time time = null;
    /**
     * One day in milliseconds: 86,400,000.
     */
    static public long ONEDAY =  24*60*60*1000;

	public DLTime() {
		time = new Time();
		time.setToNow();
	}

	// expects "yyyyMMdd" or "yyyyMMddHHmmss"
	public DLTime(String time_string) {
		time = new Time();
		
		int len = time_string.length();
		if (len >= 8) {
			time.year = Integer.parseInt(time_string.substring(0, 4));
			time.month = Integer.parseInt(time_string.substring(4, 6)) - 1;
			time.monthDay = Integer.parseInt(time_string.substring(6, 8));		
		}
		if (len >= 14) {
			time.hour = Integer.parseInt(time_string.substring(8, 10));
			time.minute = Integer.parseInt(time_string.substring(10, 12));
			time.second = Integer.parseInt(time_string.substring(12, 14));
		}
	}
	
	public DLTime(Time tm) {
		time = new Time(tm);
	}
	
	public DLTime(Date date) {
		time = new Time();
		time.set(date.getTime());
	}
	
	public DLTime(long tick) {
		time = new Time();
		time.set(tick);
	}
	
	public Time toTime() {
		return time;
	}
	
	public long getMilliTime() {
		return time.toMillis(false);
	}
	// 두 시간의 차이(밀리초)를 get
	public long getDiffTime(DLTime other) {
		long src = time.toMillis(false);
		long dst = other.toTime().toMillis(false);
		return src - dst;
	}
	
	/**
	 * 하루를 기준으로 날짜간의 차이를 구한다.
	 */
	public long getDiffDay(DLTime other){
		// Keeping only the yyyyMMdd prefix puts both values at the same time of day, so the result
		// counts calendar days rather than elapsed 24-hour spans.
		DLTime src = new DLTime(this.toString().substring(0,8));
		DLTime dst = new DLTime(other.toString().substring(0,8));

		long diffTime = src.getDiffTime(dst);
		// Rounded, so a day made shorter or longer by a daylight-saving change still counts as one.
		return Math.round((double) diffTime / ONEDAY);
	}
	
	/**
	 * tm may be negative to move backwards; going through millis carries across day, month and
	 * year boundaries.
	 */
	public void addTime(long tm) {
		long source = time.toMillis(false);
		source += tm;
		time.set(source);
	}
	
	public String toString() {
		return time.format("%Y%m%d%H%M%S");
	}
	
	public String format(String format_string) {
		return time.format(format_string);
	}
	
	public String getDateStr(String split) {
		// In String.format, %% gives a literal %, so split "-" produces the pattern %Y-%m-%d for
		// Time.format.
		String dateFormat = String.format("%%Y%s%%m%s%%d", split, split);
		return time.format(dateFormat);
	}
	
	public String getTimeStr(String split) {
		String timeFormat = String.format("%%H%s%%M%s%%S", split, split);
		return time.format(timeFormat);
	}
	
	public String getFullTimeStr(String split1, String split2) {
		String fullFormat = String.format("%%Y%s%%m%s%%d %%H%s%%M%s%%S", split1, split1, split2, split2);
		return time.format(fullFormat);
	}
	
	public int getYear() {
		return time.year;
	}
	
	public int getMonth() {
		// Converts the zero-based month to a value from 1 to 12.
		return time.month + 1;
	}
	
	public int getDay() {
		return time.monthDay;
	}
	
	public int getHour() {
		return time.hour;
	}
	
	public int getWeekDay() {
		return time.weekDay;
	}
	
	public int getMinute() {
		return time.minute;
	}
	
	public int getSecond() {
		return time.second;
	}
	
	public DLTime toGmTime() {
		// gmtoff is in seconds, hence the factor of 1000.
		long tm = getMilliTime() - (time.gmtoff * 1000);
		return new DLTime(tm);
	}
	
	public DLTime toLocalTime() {
		long tm = getMilliTime() + (time.gmtoff * 1000);
		return new DLTime(tm);
	}
}
