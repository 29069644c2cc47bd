package net.solvalia;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A wrapper for <code>java.util.Date</code> and <code>Timestamp</code> to simplify using and
 * formatting date and time
 */
public final class SimpleDate extends Timestamp {
	private static final long serialVersionUID = -8169993636177871570L;
	private static final String datePattern = "yyyy-MM-dd";
	private static final String timePattern = "HH:mm:ss";
	private static final String pattern = datePattern + " " + timePattern;
	/**
	 * All parsing and field access default to this fixed GMT+8 zone.
	 */
	private static final TimeZone zone = TimeZone.getTimeZone("GMT+8");

	/**
	 * The field values of the instant. Every getter reads cal, so every setter must push cal's
	 * millis back into the Timestamp, or the two drift apart. A clone gets a copy of its own.
	 */
	private Calendar cal = Calendar.getInstance(zone);

	/**
	 * Get current time
	 */
	public SimpleDate() {
		this(zone);
	}

	/**
	 * Get current time with zone
	 *
	 * @param zone
	 *            TimeZone
	 */
	public SimpleDate(TimeZone zone) {
		// Timestamp has no no-arg constructor; the real instant is set from cal after this.
		super(0);
		// cal already holds the current instant; changing its zone changes only the field values
		// the getters report, not the instant.
		cal.setTimeZone(zone);
		super.setTime(cal.getTimeInMillis());
	}

	/**
	 * Parse string as datetime
	 *
	 * @param stringFormat
	 *            a <code>String</code> in one of the formats "yyyy-MM-dd HH:mm:ss",
	 *            "yyyy-MM-dd" or "HH:mm:ss"
	 * @throws DateTimeException
	 *             if cannot parse datetime
	 */
	public SimpleDate(String stringFormat) throws DateTimeException {
		super(0);
		// Tries "yyyy-MM-dd HH:mm:ss", then "yyyy-MM-dd", then "HH:mm:ss". A time-only string such
		// as "12:30:00" lands on 1970-01-01 in GMT+8.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(zone);
		Date date = null;
		try {
			date = sdf.parse(stringFormat);
		} catch (ParseException e) {
			try {
				sdf = new SimpleDateFormat(datePattern);
				sdf.setTimeZone(zone);
				date = sdf.parse(stringFormat);
			} catch (ParseException e1) {
				try {
					sdf = new SimpleDateFormat(timePattern);
					sdf.setTimeZone(zone);
					date = sdf.parse(stringFormat);
				} catch (ParseException e2) {
					throw new DateTimeException(new StringBuilder("Datetime ").append(stringFormat).append(" is invalid!").toString());
				}
			}
		}

		if (date != null) {
			cal.setTime(date);
			super.setTime(cal.getTimeInMillis());
		}
	}

	/**
	 * Parse datetime string
	 *
	 * @param stringFormat
	 *            String datetime
	 * @param pattern
	 *            the pattern describing the date and time format for parsing
	 * @param zone
	 *            specify the zone of datetime
	 * @throws DateTimeException
	 *             if cannot parse datetime
	 */
	public SimpleDate(String stringFormat, String pattern, TimeZone zone) throws DateTimeException {
		super(0);
		try {
			// With a null pattern the locale's default format is used; with a null zone the JVM
			// default zone is used. cal stays GMT+8, so getters still report GMT+8 fields.
			SimpleDateFormat sdf = pattern != null ? new SimpleDateFormat(pattern) : new SimpleDateFormat();
			if (zone != null) {
				sdf.setTimeZone(zone);
			}
			Date date = sdf.parse(stringFormat);
			cal.setTime(date);
			super.setTime(cal.getTimeInMillis());
		} catch (ParseException e) {
			throw new DateTimeException(new StringBuilder("Datetime ").append(stringFormat).append(" is invalid!").toString());
		}
	}

	/**
	 * Convert Date to SimpleDate
	 *
	 * @param date
	 *            Date
	 */
	public SimpleDate(Date date) {
		super(0);
		cal.setTime(date);
		super.setTime(cal.getTimeInMillis());
	}

	/**
	 * Set year,month,date for datetime
	 *
	 * @param year
	 * @param month
	 * @param date
	 */
	public SimpleDate(int year, int month, int date) {
		this(year, month, date, 0, 0, 0);
	}

	/**
	 * Set year,month,date,hour,minute for datetime
	 *
	 * @param year
	 * @param month
	 * @param date
	 * @param hour
	 * @param minute
	 */
	public SimpleDate(int year, int month, int date, int hour, int minute) {
		this(year, month, date, hour, minute, 0);
	}

	/**
	 * Set year,month,date,hour,minute,second for datetime
	 *
	 * @param year
	 * @param month
	 * @param date
	 * @param hour
	 * @param minute
	 * @param second
	 */
	public SimpleDate(int year, int month, int date, int hour, int minute, int second) {
		super(0);
		cal.clear();
		// Callers pass month 1 to 12, Calendar wants 0 to 11, so month 1 becomes Calendar.JANUARY.
		// clear() first leaves milliseconds at 0.
		cal.set(year, month - 1, date, hour, minute, second);
		super.setTime(cal.getTimeInMillis());
	}

	@Override
	public String toString() {
		// SimpleDateFormat here uses the JVM default zone, while getters use cal's zone; the text
		// matches the getters only when those zones agree.
		return new SimpleDateFormat(pattern).format(this);
	}

	/**
	 * Format date to pattern(yyyy-MM-dd)
	 *
	 * @return date string
	 */
	public String formatDate() {
		return new SimpleDateFormat(datePattern).format(this);
	}

	/**
	 * Format time to pattern(HH:mm:ss)
	 *
	 * @return time string
	 */
	public String formatTime() {
		return new SimpleDateFormat(timePattern).format(this);
	}

	/**
	 * Format date to a specify pattern
	 *
	 * @param pattern
	 *            time format pattern
	 * @return time string
	 */
	public String format(String pattern) {
		return new SimpleDateFormat(pattern).format(this);
	}

	@Override
	public void setTime(long time) {
		super.setTime(time);
		cal.setTimeInMillis(time);
	}

	@Override
	public Object clone() {
		SimpleDate d = (SimpleDate) super.clone();
		d.cal = (Calendar) cal.clone();
		return d;
	}

	/**
	 * Timestamp's own version adds 1900 to the year and 1 to the month, which these getters
	 * already hold.
	 */
	@Override
	public LocalDateTime toLocalDateTime() {
		return LocalDateTime.of(getYear(), getMonth(), getDate(), getHours(), getMinutes(), getSeconds(), getNanos());
	}

	public int getYear() {
		return cal.get(Calendar.YEAR);
	}

	public void setYear(int year) {
		cal.set(Calendar.YEAR, year);
		super.setTime(cal.getTimeInMillis());
	}

	public int getMonth() {
		// Calendar months run 0 to 11; this returns 1 to 12.
		return cal.get(Calendar.MONTH) + 1;
	}

	public void setMonth(int month) {
		cal.set(Calendar.MONTH, month - 1);
		super.setTime(cal.getTimeInMillis());
	}

	public int getDate() {
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public void setDate(int date) {
		cal.set(Calendar.DAY_OF_MONTH, date);
		super.setTime(cal.getTimeInMillis());
	}

	public int getHours() {
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	public void setHours(int hour) {
		cal.set(Calendar.HOUR_OF_DAY, hour);
		super.setTime(cal.getTimeInMillis());
	}

	public int getMinutes() {
		return cal.get(Calendar.MINUTE);
	}

	public void setMinutes(int minute) {
		cal.set(Calendar.MINUTE, minute);
		super.setTime(cal.getTimeInMillis());
	}

	public int getSeconds() {
		return cal.get(Calendar.SECOND);
	}

	public void setSeconds(int second) {
		cal.set(Calendar.SECOND, second);
		super.setTime(cal.getTimeInMillis());
	}

	/**
	 * Equal when year, month, day, hour, minute and second match; milliseconds and nanos are
	 * ignored. The other date is read in this one's zone.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof Date) {
			SimpleDate sd = new SimpleDate((Date) o);
			sd.cal.setTimeZone(cal.getTimeZone());
			if (getYear() != sd.getYear()) {
				return false;
			}
			if (getMonth() != sd.getMonth()) {
				return false;
			}
			if (getDate() != sd.getDate()) {
				return false;
			}
			if (getHours() != sd.getHours()) {
				return false;
			}
			if (getMinutes() != sd.getMinutes()) {
				return false;
			}
			if (getSeconds() != sd.getSeconds()) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Timestamp's own overload compares milliseconds and nanos; this one keeps to equals(Object).
	 */
	@Override
	public boolean equals(Timestamp ts) {
		return equals((Object) ts);
	}

	/**
	 * Uses the same six fields as equals, read in GMT+8 whatever this one's zone, so equal values
	 * hash alike.
	 */
	@Override
	public int hashCode() {
		final SimpleDate sd = new SimpleDate(this);
		final int prime = 31;
		int result = 1;
		result = prime * result + sd.getYear();
		result = prime * result + sd.getMonth();
		result = prime * result + sd.getDate();
		result = prime * result + sd.getHours();
		result = prime * result + sd.getMinutes();
		result = prime * result + sd.getSeconds();
		return result;
	}
}
