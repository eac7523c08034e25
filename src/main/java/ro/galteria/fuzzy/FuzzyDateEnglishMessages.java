/*
 * English wording for the relative-time phrases. Each unit has a fixed singular phrase and a
 * plural phrase that puts the given count in front of the unit. The plural forms do no check of
 * their own, so passing 1 would read "1 seconds ago".
 */
package ro.galteria.fuzzy;

public class FuzzyDateEnglishMessages implements FuzzyDateMessages {

	@Override
	public String oneSecondAgo() {
		return "A second ago";
	}

	@Override
	public String someSecondsAgo(int numberOfSeconds) {
		// The count is used as given; for example, 5 gives "5 seconds ago".
		return numberOfSeconds + " seconds ago";
	}

	@Override
	public String oneMinuteAgo() {
		return "A minute ago";
	}

	@Override
	public String someMinutesAgo(int numberOfMinutes) {
		return numberOfMinutes + " minutes ago";
	}

	@Override
	public String oneHourAgo() {
		return "An hour ago";
	}

	@Override
	public String someHoursAgo(int numberOfHours) {
		return numberOfHours + " hours ago";
	}

	@Override
	public String oneDayAgo() {
		return "A day ago";
	}

	@Override
	public String someDaysAgo(int numberOfDays) {
		return numberOfDays + " days ago";
	}

	@Override
	public String oneWeekAgo() {
		return "A week ago";
	}

	@Override
	public String someWeeksAgo(int numberOfWeeks) {
		return numberOfWeeks + " weeks ago";
	}

	@Override
	public String oneMonthAgo() {
		return "A month ago";
	}

	@Override
	public String someMonthsAgo(int numberOfMonths) {
		return numberOfMonths + " months ago";
	}

	@Override
	public String oneYearAgo() {
		return "A year ago";
	}

	@Override
	public String someYearsAgo(int numberOfYears) {
		return numberOfYears + " years ago";
	}

}
