/*
 * Builds a Date for a zero-based month and a day in a fixed year, keeping the current time of day
 * from Calendar.getInstance.
 */
package com.quaderia.sdk.internal.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils
{
	public static Date createDate(int month, int day) {
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, 2014);

		return new Date(cal.getTimeInMillis());
	}
}
