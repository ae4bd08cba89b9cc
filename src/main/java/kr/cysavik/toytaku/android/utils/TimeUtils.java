package kr.cysavik.toytaku.android.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.cysavik.toytaku.android.R;

/**
 * Formats the server's time strings, "yyyy-MM-dd HH:mm:ss" in the device's time zone, for display.
 * A string that does not parse is shown as it is.
 */
public class TimeUtils
{
	private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final long MINUTE = 60;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;

	private static TimeUtils instance;

	private Context context;

	private TimeUtils(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		instance = new TimeUtils(context);
	}

	/**
	 * Null until init has run.
	 */
	public static TimeUtils getInstance() {
		return instance;
	}

	public long getTodayBySeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public long getSeconds(String timestamp) throws ParseException {
		return parse(timestamp).getTime() / 1000;
	}

	/**
	 * "just now", minutes, hours or days ago; from a week on, the date.
	 */
	public String timeAgo(String timestamp) {
		long seconds;
		try {
			seconds = getTodayBySeconds() - getSeconds(timestamp);
		} catch (ParseException e) {
			return timestamp;
		}

		if (seconds < MINUTE) {
			return context.getString(R.string.TIME_AGO_JUST_NOW);
		} else if (seconds < HOUR) {
			return context.getString(R.string.TIME_AGO_MINUTES, seconds / MINUTE);
		} else if (seconds < DAY) {
			return context.getString(R.string.TIME_AGO_HOURS, seconds / HOUR);
		} else if (seconds < WEEK) {
			return context.getString(R.string.TIME_AGO_DAYS, seconds / DAY);
		}
		return format(timestamp, "yyyy.MM.dd");
	}

	public String getMediaDateFormat(String timestamp) {
		return format(timestamp, "yyyy.MM.dd");
	}

	public String getCommentModified(String timestamp) {
		return format(timestamp, "yyyy.MM.dd HH:mm");
	}

	/**
	 * Month and day, e.g. "03.02"; picks of one day give the same string.
	 */
	public String getHallOfFameMmDd(String timestamp) {
		return format(timestamp, "MM.dd");
	}

	/**
	 * Day bar title of the picks, e.g. "March 2".
	 */
	public String getZibitPickDateFormat(String timestamp) {
		return format(timestamp, "MMMM d");
	}

	private Date parse(String timestamp) throws ParseException {
		return new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(timestamp);
	}

	private String format(String timestamp, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.getDefault()).format(parse(timestamp));
		} catch (ParseException e) {
			return timestamp;
		}
	}
}
