/*
 * Stand-in for the maker's types (not served): a date and time, stored as a timestamp.
 */
package com.selleto.tool.types;

import java.util.Calendar;
import java.util.Date;

public class Datetime extends Date {

	private static final long serialVersionUID = 1L;

	public Datetime() {
		super();
	}

	public Datetime(Datetime datetime) {
		super(datetime.getTime());
	}

	/**
	 * As Calendar counts them: Sunday is 1, Monday 2.
	 */
	public int getDayOfWeek() {
		return calendar().get(Calendar.DAY_OF_WEEK);
	}

	public Datetime yesterday() {
		Calendar calendar = calendar();
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Datetime yesterday = new Datetime();
		yesterday.setTime(calendar.getTimeInMillis());
		return yesterday;
	}

	public void setDayOfMonth(int day) {
		Calendar calendar = calendar();
		calendar.set(Calendar.DAY_OF_MONTH, day);
		setTime(calendar.getTimeInMillis());
	}

	private Calendar calendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this);
		return calendar;
	}
}
