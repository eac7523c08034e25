package ro.galteria.fuzzy;

import java.util.Calendar;

/**
 * Says how long before currentTime a date was, in the largest unit that fits: seconds, minutes,
 * hours, days, weeks, months (30 days) or years (365 days). A count of 1 uses the one* message.
 */
public class FuzzyDateFormatter {
	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	public Calendar currentTime;
	private FuzzyDateMessages _messages;

	public FuzzyDateFormatter(Calendar currentTime, FuzzyDateMessages messages) {
		this.currentTime = currentTime;
		_messages = messages;
	}

	public String timeAgo(Calendar then) {
		long diff = currentTime.getTimeInMillis() - then.getTimeInMillis();

		if (diff >= YEAR) {
			int n = (int)(diff / YEAR);
			return n == 1 ? _messages.oneYearAgo() : _messages.someYearsAgo(n);
		}
		if (diff >= MONTH) {
			int n = (int)(diff / MONTH);
			return n == 1 ? _messages.oneMonthAgo() : _messages.someMonthsAgo(n);
		}
		if (diff >= WEEK) {
			int n = (int)(diff / WEEK);
			return n == 1 ? _messages.oneWeekAgo() : _messages.someWeeksAgo(n);
		}
		if (diff >= DAY) {
			int n = (int)(diff / DAY);
			return n == 1 ? _messages.oneDayAgo() : _messages.someDaysAgo(n);
		}
		if (diff >= HOUR) {
			int n = (int)(diff / HOUR);
			return n == 1 ? _messages.oneHourAgo() : _messages.someHoursAgo(n);
		}
		if (diff >= MINUTE) {
			int n = (int)(diff / MINUTE);
			return n == 1 ? _messages.oneMinuteAgo() : _messages.someMinutesAgo(n);
		}
		// Under two seconds, or a time ahead of currentTime, reads as a second ago
		int n = (int)(diff / SECOND);
		return n <= 1 ? _messages.oneSecondAgo() : _messages.someSecondsAgo(n);
	}
}
