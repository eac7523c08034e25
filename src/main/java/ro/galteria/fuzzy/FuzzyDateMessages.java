/*
 * Defines relative-time phrases as one method pair per unit, from seconds to years. The form
 * without arguments covers a single unit, and the form with a count covers several. The wording
 * and plurals are left to implementations.
 */
package ro.galteria.fuzzy;

public interface FuzzyDateMessages {

	public String oneSecondAgo();
	public String someSecondsAgo(int numberOfSeconds);
	
	public String oneMinuteAgo();
	public String someMinutesAgo(int numberOfMinutes);
	
	public String oneHourAgo();
	public String someHoursAgo(int numberOfHours);
	
	public String oneDayAgo();
	public String someDaysAgo(int numberOfDays);
	
	public String oneWeekAgo();
	public String someWeeksAgo(int numberOfWeeks);
	
	public String oneMonthAgo();
	public String someMonthsAgo(int numberOfMonths);
	
	public String oneYearAgo();
	public String someYearsAgo(int numberOfYears);
	
}
