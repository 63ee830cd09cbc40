// Stand-in for the OpenAPI library: date arithmetic and truncation.
package kd.bos.openapi.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/** date plus amount of the Calendar field. */
	public static Date getDateAdd(Date date, int calendarField, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(calendarField, amount);
		return c.getTime();
	}

	/** The start of date's hour. */
	public static Date getDateWithoutMinute(Date date) {
		return truncate(date, Calendar.MINUTE).getTime();
	}

	/** The start of date's day. */
	public static Date getDateWithoutHour(Date date) {
		return truncate(date, Calendar.HOUR_OF_DAY).getTime();
	}

	/** 08:00 of date's day, in milliseconds. */
	public static Long getTimeAt8AM(Date date) {
		Calendar c = truncate(date, Calendar.HOUR_OF_DAY);
		c.set(Calendar.HOUR_OF_DAY, 8);
		return c.getTimeInMillis();
	}

	/** date with field and every smaller field cleared (field is HOUR_OF_DAY or MINUTE). */
	private static Calendar truncate(Date date, int field) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		if (field == Calendar.HOUR_OF_DAY) {
			c.set(Calendar.HOUR_OF_DAY, 0);
		}
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
