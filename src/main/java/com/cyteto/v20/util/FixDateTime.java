package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.util.lang.Nullable;
import com.cyteto.v20.util.time.PureDate;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.WeekFields;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date and time abstraction, a wrapper around a {@link LocalDateTime}.
 */
public class FixDateTime implements Nullable, DateTimeBase, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Output format, sortable alphabetically.
	 */
	public final static byte SORTABLE = 0;

	/**
	 * Output format, sortable alphabetically, with time.
	 */
	public final static byte SORTABLE_WITH_TIME = 1;

	/**
	 * These are 0-based month numbers matching Calendar.MONTH.
	 */
	public final static int JAN = 0, FEB = 1, MAR = 2, APR = 3, MAY = 4, JUN = 5, JUL = 6, AUG = 7, SEP = 8,
			OCT = 9, NOV = 10, DEC = 11;

	public static boolean patch = true;

	private LocalDateTime localDateTime;

	/**
	 * Single-letter patterns accept one or more digits, so "1.2.2024" and "01.02.2024" both parse.
	 * "y" also takes a two-digit year literally, e.g. "25" as year 25.
	 */
	public static final DateTimeFormatter dateTimeParser = DateTimeFormatter.ofPattern("d.M.y H:m:s", Locale.GERMANY);
	public static final DateTimeFormatter dateTimeParser_withNanos = DateTimeFormatter
			.ofPattern("d.M.y H:m:s,n", Locale.GERMANY);
	public static final DateTimeFormatter dateTimeParser_noSeconds = DateTimeFormatter.ofPattern("d.M.y H:m",
			Locale.GERMANY);
	public static final DateTimeFormatter dateTimeParser_noMinutes = DateTimeFormatter.ofPattern("d.M.y H",
			Locale.GERMANY);
	public static final DateTimeFormatter dateParser = DateTimeFormatter.ofPattern("d.M.y", Locale.GERMANY);
	public static final DateTimeFormatter timeParser = DateTimeFormatter.ofPattern("H:m:s", Locale.GERMANY);
	public static final DateTimeFormatter timeParser_noSeconds = DateTimeFormatter.ofPattern("H:m", Locale.GERMANY);
	public static final DateTimeFormatter timeParser_noMinutes = DateTimeFormatter.ofPattern("H", Locale.GERMANY);
	public static final DateTimeFormatter timeParser_withNanos = DateTimeFormatter.ofPattern("H:m:s,n",
			Locale.GERMANY);

	/**
	 * This is the date carrier for time-only values.
	 */
	public static final LocalDate EPOCH = LocalDate.of(1970, 1, 1);

	/**
	 * The difference of the application's clock to actual time, in minutes. For
	 * example, if time difference is 2, the current time taken by the default
	 * constructor is shifted by 2 minutes.
	 */
	protected static int timeDifference = 0;

	/**
	 * Constructor with current date and time
	 */
	public FixDateTime() {
		// Only this constructor applies the global time difference. Values built from other
		// sources are not shifted, nor is the current time used for unset values in
		// getManualDateTimeString.
		localDateTime = LocalDateTime.now();
		fixTimeDifference();
	}

	public FixDateTime(FixDateTime date) {
		localDateTime = date == null ? null : date.getLocalDateTime();
	}

	public FixDateTime(Date date) {
		if (date != null) {
			// java.sql.Date and java.sql.Time are tested before the generic branch because their
			// toInstant() throws UnsupportedOperationException. They become midnight of the date
			// and a time on 1970-01-01 respectively.
			if (date instanceof java.sql.Date) {
				localDateTime = ((java.sql.Date) date).toLocalDate().atTime(LocalTime.MIDNIGHT);
			} else if (date instanceof Time) {
				localDateTime = ((Time) date).toLocalTime().atDate(EPOCH);
			} else {
				// Other dates, including Timestamp, are read as an instant in the system default
				// zone.
				localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
			}
		}
	}

	public FixDateTime(LocalTime time) {
		if (time != null) {
			// Time-only values are placed on 1970-01-01, with nanoseconds dropped.
			localDateTime = createDate(1970, 1, 1, time.getHour(), time.getMinute(), time.getSecond(), 0);
		}
	}

	public FixDateTime(Timestamp timestamp) {
		this((Date) timestamp);
	}

	public FixDateTime(Time time) {
		this((Date) time);
	}

	public FixDateTime(com.cyteto.v20.util.time.Time time) {
		if (time != null) {
			localDateTime = createDate(1970, 1, 1, time.getHours(), time.getMinutes(), time.getSeconds(),
					time.getMillis());
		}
	}

	public FixDateTime(String dateString, boolean strict) throws Exception {
		// strict is ignored, and parsing is the same as in the one-argument constructor.
		this(dateString);
	}

	/**
	 * Constructor with date and time
	 * 
	 * @param dateString date and time, German format: "d.M.y H:m:s"
	 * @exception Exception Probably wrong date format
	 */
	public FixDateTime(String dateString) throws Exception {
		if (!J.isNull(dateString)) {
			localDateTime = parseTime(dateString);
		}
	}

	/**
	 * Constructor with date and time
	 * 
	 * @param day    Day of month (1 - 31)
	 * @param month  Month (1 - 12)
	 * @param year   (four digit)
	 * @param hour   (0 - 23)
	 * @param minute (0 - 59)
	 * @param second (0 - 59)
	 * @exception Exception Wrong date given
	 */
	public FixDateTime(String day, String month, String year, String hour, String minute, String second)
			throws Exception {
		// The fields are joined into the German format, e.g. "1", "2", "2024", "9", "5", "0" gives
		// "1.2.2024 9:5:0".
		this(day + "." + month + "." + year + " " + hour + ":" + minute + ":" + second);
	}

	/**
	 * The argument is epoch millis, read in the system default zone.
	 */
	public FixDateTime(long time) {
		this(new Date(time));
	}

	public FixDateTime(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		localDateTime = createDate(year, month, day, hour, minute, second, millisecond);
	}

	private static LocalDateTime createDate(int year, int month, int day, int hour, int minute, int second,
			int millisecond) {
		// Lenient like setImpl: fields past their range roll over, e.g. day 32 of May gives 1 June.
		LocalDateTime date = LocalDateTime.of(year, 1, 1, 0, 0).plusMonths(month - 1).plusDays(day - 1)
				.plusHours(hour).plusMinutes(minute).plusSeconds(second).plusNanos(millisecond * 1000000L);
		return date;
	}

	public FixDateTime(int year, int month, int day) {
		this(year, month, day, 0, 0, 0, 0);
	}

	public FixDateTime(PureDate date, com.cyteto.v20.util.time.Time time) {
		// Month ordinals start at 0, hence the + 1. The time is applied afterwards, field by
		// field.
		this(date.getYear(), date.getMonth().ordinal() + 1, date.getDay());
		setTimeImpl(time);
	}

	public FixDateTime(LocalDate date) {
		if (date != null) {
			localDateTime = date.atStartOfDay();
		}
	}

	public FixDateTime(LocalDateTime dateTime) {
		if (dateTime != null) {
			// Nanoseconds are dropped, e.g. 12:00:00.5 becomes 12:00:00.
			localDateTime = createDate(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(),
					dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), 0);
		}
	}

	public FixDateTime(PureDate date) {
		this(date, com.cyteto.v20.util.time.Time.MIN_TIME);
	}

	private void fixTimeDifference() {
		if (timeDifference != 0) {
			localDateTime = localDateTime.plusMinutes(timeDifference);
		}
	}

	/**
	 * Sets the date and time from a date string. The time is set to 00:00:00.
	 * 
	 * @param dateString German date format "d.M.yyyy"
	 * @throws Exception Parsing goes wrong
	 */
	public void setTimeFromDateString(String dateString) throws Exception {
		if (J.isNull(dateString)) {
			localDateTime = null;
			return;
		}	
		try {
			// The parsed date is set at 00:00.
			localDateTime = LocalDate.parse( dateString, dateParser ).atTime( LocalTime.MIDNIGHT );
		} catch ( DateTimeParseException ex ) {
			throw new Exception( ex.toString( ) + " (" + dateString + ")" );
		}
	}

	/**
	 * Sets the time from a time string format "H:m:s". If date string is
	 * null (empty String), time is set to null.
	 * 
	 * @param timeString German time string "H:m:s"
	 * @param strict If <code>true</code>, allow exception to be thrown when
	 *            parsing does not work. Otherwise, some checks and shorter
	 *            formats will be accepted.
	 * @throws Exception Parsing goes wrong
	 */
	public void setTimeFromTimeString(String timeString, boolean strict) throws Exception {
		if (J.isNull(timeString)) {
			localDateTime = null;
			return;
		}
		try {
			// Time-only values are placed on 1970-01-01.
			localDateTime = LocalTime.parse( timeString, timeParser ).atDate( EPOCH );
		} catch ( DateTimeParseException ex ) {
			if ( strict ) {
				throw new Exception( ex.toString( ) + " (" + timeString + ")" );
			}
			// Try other formats
			// Without a colon, insert one before the last two digits, e.g. "1230" -> "12:30"
			if ( timeString.indexOf( ':' ) == -1 && timeString.length( ) >= 3 ) {
				int sep = timeString.length( ) - 2;
				timeString =
					timeString.substring( 0, sep ) + ":" + timeString.substring( sep );
			}
			try {

				localDateTime = LocalTime.parse( timeString, timeParser_noSeconds ).atDate( EPOCH );
			} catch ( DateTimeParseException ex2 ) {
				if ( strict ) {
					throw new Exception( ex2.toString( ) + " (" + timeString + ")" );
				}
				// Hours only
				try {
					localDateTime = LocalTime.parse( timeString, timeParser_noMinutes ).atDate( EPOCH );
				} catch ( DateTimeParseException ex3 ) {
					throw new Exception( ex3.toString( ) + " (" + timeString + ")" );
				}
			}
		}
	}

	/**
	 * Sets the date and time from a date and time string. If the string is <code>null</code>
	 * (empty String), time is set to null.
	 * 
	 * @param dateTimeString German time string "d.M.yyyy H:m:s"
	 * @param strict If <code>true</code>, allow exception to be thrown when
	 *            parsing does not work. Otherwise, some checks and shorter
	 *            formats will be accepted.
	 * @throws Exception Parsing goes wrong
	 */
	public void setTimeFromDateTimeString(String dateTimeString, boolean strict) throws Exception {
		if (J.isNull(dateTimeString)) {
			localDateTime = null;
			return;
		}
		try {
			localDateTime = LocalDateTime.parse( dateTimeString, dateTimeParser );
		} catch ( DateTimeParseException ex ) {
			if ( strict ) {
				throw new Exception( ex.toString( ) + " (" + dateTimeString + ")" );
			}
			// Try without seconds
			// 1. :12 -> :12:00
			try {
				localDateTime = LocalDateTime.parse( dateTimeString + ":00", dateTimeParser );
			} catch ( DateTimeParseException ex2 ) {
				if ( strict ) {
					throw new Exception( ex2.toString( ) + " (" + dateTimeString + ")" );
				}
				// 2. :12 -> :00:00
				try {
					localDateTime = LocalDateTime.parse( dateTimeString + ":00:00", dateTimeParser );
				} catch ( DateTimeParseException ex3 ) {
					throw new Exception( ex3.toString( ) + " (" + dateTimeString + ")" );
				}
			}
		}
	}

	/**
	 * strict is ignored here as well.
	 */
	protected static LocalDateTime parseTime(String input, boolean strict) throws Exception {
		return parseTime( input );
	}

	protected static LocalDateTime parseTime(String input) throws Exception {
		return DateTimeParser.parse( input );
	}

	/**
	 * Parses a date and/or time string, accepting several formats.
	 * <ul>
	 * <li> date and time string format "d.M.yyyy H:m:s" </li>
	 * <li> date only, format "d.M.yyyy" </li>
	 * <li> time only, format "H:m:s" </li>
	 * <li> time part with ":" substituted by a "." </li>
	 * </ul>
	 * 
	 * @param dateString Time string
	 * @param strict If <code>true</code>, allow exception to be thrown when
	 *            parsing does not work. Otherwise, some checks and shorter
	 *            formats will be accepted.
	 * @return the parsed date and time
	 * @throws Exception Parsing goes wrong
	 */
	protected static LocalDateTime parseTimeOld(String dateString, boolean strict) throws Exception {

		// Without a space the input is tried as a date first and only then as a time on
		// 1970-01-01.
		int dateTimeSep = dateString.indexOf( ' ' );
		int lastDot = dateString.lastIndexOf( '.' );
		LocalDateTime date = null;
		if ( dateTimeSep == -1 ) {
			try {
				date = LocalDate.parse( dateString, dateParser ).atTime( LocalTime.MIDNIGHT );
			} catch ( DateTimeParseException ex ) {
				if ( strict ) {
					throw new Exception( ex.toString( ) + " (" + dateString + ")" );
				}
				// Try as time. Allow special formats with "." instead of ":"
				if ( lastDot != -1 ) {
					// Every dot becomes a colon, so "12.30" is read as 12:30. A failed date like
					// "1.2" likewise ends up as 01:02.
					dateString = dateString.replace( '.', ':' );
				}
				// Digits only, e.g. "930", get a colon before the last two: "9:30". Strings
				// shorter than three characters are left for the hours-only pattern.
				if ( dateString.indexOf( ':' ) == -1 && dateString.length( ) >= 3 ) {
					int sep = dateString.length( ) - 2;
					dateString =
						dateString.substring( 0, sep ) + ":" +
							dateString.substring( sep );
				}

				try {
					date = LocalTime.parse( dateString, timeParser ).atDate( EPOCH );
				} catch ( DateTimeParseException ex2 ) {
					try {
						date =
							LocalTime.parse( dateString, timeParser_withNanos ).atDate( EPOCH );
						// Pattern "n" reads the digits after the comma as nanoseconds. Scaling by
						// 1,000,000 turns them into milliseconds, e.g. "12:30:15,250" gives 250
						// ms.
						date = date.withNano( date.getNano( ) * 1000000 );
					} catch ( DateTimeParseException ex2x ) {

						if ( strict ) {
							throw new Exception( ex2.toString( ) + " (" + dateString + ")" );
						}
						// Without seconds
						try {
							date =
								LocalTime.parse( dateString, timeParser_noSeconds ).atDate( EPOCH );
						} catch ( DateTimeParseException ex3 ) {
							if ( strict ) {
								throw new Exception( ex3.toString( ) + " (" + dateString + ")" );
							}
							// Hours only
							try {
								date = LocalTime.parse( dateString, timeParser_noMinutes ).atDate( EPOCH );
							} catch ( DateTimeParseException ex4 ) {
								throw new Exception( ex4.toString( ) + " (" + dateString + ")" );
							}
						}
					}
				}
			}

		} else {
			// Only dots after the space belong to the time, and the date's dots are left alone,
			// e.g. "1.2.2024 12.17.18" becomes "1.2.2024 12:17:18".
			if ( lastDot > dateTimeSep ) {
				// Time is in format 12.17.18
				String timeString = dateString.substring( dateTimeSep + 1 );
				timeString = timeString.replace( '.', ':' );
				dateString =
					dateString.substring( 0, dateTimeSep ) + " " +
						timeString;
			}
			try {
				date = LocalDateTime.parse( dateString, dateTimeParser );
			} catch ( DateTimeParseException ex ) {
				try {
					date =
						LocalDateTime.parse( dateString, dateTimeParser_withNanos );
					// The same scaling as for time only applies: the fraction after the comma
					// counts as milliseconds.
					date = date.withNano( date.getNano( ) * 1000000 );
				} catch ( DateTimeParseException ex2x ) {
					if ( strict ) {
						throw new Exception( ex.toString( ) + " (" + dateString + ")" );
					}
					// Try without seconds
					try {
						date = LocalDateTime.parse( dateString, dateTimeParser_noSeconds );
					} catch ( DateTimeParseException ex2 ) {
						if ( strict ) {
							throw new Exception( ex2.toString( ) + " (" + dateString + ")" );
						}
						// Hours only
						try {
							date =
								LocalDateTime.parse( dateString, dateTimeParser_noMinutes );
						} catch ( DateTimeParseException ex3 ) {
							throw new Exception( ex3.toString( ) + " (" + dateString + ")" );
						}
					}
				}
			}

		}

		// Fix year
		int yearNum = date.getYear( );
		// Two-digit years are widened: below 70 to 20xx, 70 to 99 to 19xx, e.g. "1.2.25" gives
		// 2025 and "1.2.85" gives 1985. A year written with leading zeros such as "0025" stays 25
		// because the string contains "00" + year.
		if ( yearNum < 100 ) {
			if ( ( dateString.indexOf( "00" + yearNum ) == -1 ) ) {
				if ( yearNum < 70 ) {
					yearNum += 2000;
				} else {
					yearNum += 1900;
				}
			}
			date = date.withYear( yearNum );
		}
		return date;
	}

	public void setTime(String dateString, boolean strict) throws Exception {
		localDateTime = parseTime( dateString, strict );
	}

	protected void setTimeImpl(Calendar calendar) {
		setTimeImpl( calendar == null ? null : calendar.getTime( ) );
	}

	protected void setTimeImpl(Date date) {
		if ( date != null ) {
			// This is the same type dispatch as in the Date constructor. The sql subclasses must
			// be checked before toInstant() is called.
			if ( date instanceof java.sql.Date ) {
				localDateTime = ((java.sql.Date)date).toLocalDate( ).atTime( LocalTime.MIDNIGHT );
			} else if ( date instanceof Time ) {
				localDateTime = ((Time)date).toLocalTime( ).atDate( EPOCH );
			} else {
				localDateTime = LocalDateTime.ofInstant( date.toInstant( ), ZoneId.systemDefault( ) );
			}
		} else {
			localDateTime = null;
		}
	}

	protected void setTimeImpl(long time) {
		setTimeImpl( new Date( time ) );
	}

	protected void setImpl(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		// Year, month and day are set in this order so that clamping the day, e.g. 29 February
		// into a non-leap year, is undone when the day is set afterwards. The month goes through
		// setImpl(Calendar.MONTH, ...) and is therefore 0-based, unlike the 1-based constructors.
		// On an unset value every step does nothing.
		setImpl( Calendar.YEAR, year );
		setImpl( Calendar.MONTH, month );
		setImpl( Calendar.DAY_OF_MONTH, day );
		setImpl( Calendar.HOUR_OF_DAY, hour );
		setImpl( Calendar.MINUTE, minute );
		setImpl( Calendar.SECOND, second );
		setImpl( Calendar.MILLISECOND, millisecond );
	}

	public DateTimeBase comparable() {
		return this;
	}

	@Override
	public boolean isNull() {
		return localDateTime == null;
	}

	public long getTimeMillis() {
		// An unset value gives 0, which cannot be told apart from the epoch instant.
		return localDateTime == null
				? 0
				: localDateTime.atZone( ZoneId.systemDefault( ) ).toInstant( ).toEpochMilli( );
	}

	/**
	 * Adds the value to the given Calendar field.
	 */
	protected void addImpl(int field, int value) {
		if ( isNull( ) ) {
			return;
		}
		// Zero is a no-op, and an unset value stays unset.
		if ( value != 0 ) {
			// AM_PM is treated as HOUR_OF_DAY, so value counts hours. DAY_OF_YEAR and DAY_OF_WEEK
			// add plain days, just like DAY_OF_MONTH.
			if ( field == Calendar.AM_PM ) {
				field = Calendar.HOUR_OF_DAY;
			}
			if ( field == Calendar.YEAR ) {
				localDateTime = localDateTime.plusYears( value );
			} else if ( field == Calendar.MONTH ) {
				localDateTime = localDateTime.plusMonths( value );
			} else if ( field == Calendar.WEEK_OF_YEAR ) {
				localDateTime = localDateTime.plusWeeks( value );
			} else if ( field == Calendar.DAY_OF_MONTH ) {
				localDateTime = localDateTime.plusDays( value );
			} else if ( field == Calendar.DAY_OF_YEAR ) {
				localDateTime = localDateTime.plusDays( value );
			} else if ( field == Calendar.DAY_OF_WEEK ) {
				localDateTime = localDateTime.plusDays( value );
			} else if ( field == Calendar.HOUR_OF_DAY ) {
				localDateTime = localDateTime.plusHours( value );
			} else if ( field == Calendar.MINUTE ) {
				localDateTime = localDateTime.plusMinutes( value );
			} else if ( field == Calendar.SECOND ) {
				localDateTime = localDateTime.plusSeconds( value );
			} else if ( field == Calendar.MILLISECOND ) {
				// Long arithmetic keeps large millisecond counts from overflowing int.
				localDateTime = localDateTime.plusNanos( value * 1000000L );
			} else {
				// Unknown fields leave the value unchanged apart from the log entry.
				BsmLogger.logger.error( "FixDateTime.add(...) not supported with calendar field: " + field );
			}
		}
	}

	public Calendar getCalendar() {
		if ( localDateTime == null ) {
			return null;
		}
		// The calendar uses the default zone and locale and holds the same instant as getTime().
		GregorianCalendar calendar = new GregorianCalendar( );
		calendar.setTime( getTimeImpl( ) );
		return calendar;
	}

	/**
	 * Sets the given Calendar field to the value.
	 */
	protected void setImpl(int field, int value) {
		if ( isNull( ) ) {
			return;
		}
		if ( field == Calendar.AM_PM ) {
			field = Calendar.HOUR_OF_DAY;
		}
		if ( field == Calendar.YEAR ) {
			localDateTime = localDateTime.withYear( value );
		} else if ( field == Calendar.MONTH ) {
			// The month argument is 0-based like Calendar.MONTH. The month is first reset to
			// January and then value months are added, so 1 gives February and 12 gives January of
			// the next year. A day past the month's end is clamped, e.g. 31 March with value 1
			// ends on 28 or 29 February.
			localDateTime = localDateTime.withMonth( JAN + 1 );
			localDateTime = localDateTime.plusMonths( value );
		} else if ( field == Calendar.WEEK_OF_YEAR ) {
			// Week numbers follow the default locale's week rules, so the result can differ
			// between machines. Week 1 is set first and value - 1 weeks are added.
			WeekFields weekFields = WeekFields.of( Locale.getDefault( ) );
			localDateTime = localDateTime.with( weekFields.weekOfWeekBasedYear( ), 1 );
			localDateTime = localDateTime.plusWeeks( value - 1 );
		} else if ( field == Calendar.DAY_OF_MONTH ) {
			// This is lenient like Calendar. Counting from the 1st lets values run past the month,
			// e.g. 32 in January gives 1 February and 0 gives the last day of the previous month.
			localDateTime = localDateTime.withDayOfMonth( 1 );
			localDateTime = localDateTime.plusDays( value - 1 );
		} else if ( field == Calendar.DAY_OF_YEAR ) {
			localDateTime = localDateTime.withDayOfYear( 1 );
			localDateTime = localDateTime.plusDays( value - 1 );
		} else if ( field == Calendar.DAY_OF_WEEK ) {
			// This moves within the same Monday-to-Sunday week, so Sunday lands after Saturday,
			// not before Monday.
			localDateTime = localDateTime.with( getDayOfWeekForCalendarDayOfWeek( value ) );
		} else if ( field == Calendar.HOUR_OF_DAY ) {
			// The same reset-then-add scheme applies, so 25 moves to 01:00 of the next day. AM_PM
			// was mapped to this field above, so its value counts as hours too.
			localDateTime = localDateTime.withHour( 0 );
			localDateTime = localDateTime.plusHours( value );
		} else if ( field == Calendar.MINUTE ) {
			localDateTime = localDateTime.withMinute( 0 );
			localDateTime = localDateTime.plusMinutes( value );
		} else if ( field == Calendar.SECOND ) {
			localDateTime = localDateTime.withSecond( 0 );
			localDateTime = localDateTime.plusSeconds( value );
		} else if ( field == Calendar.MILLISECOND ) {
			localDateTime = localDateTime.withNano( 0 );
			localDateTime = localDateTime.plusNanos( value * 1000000 );
		} else {
			BsmLogger.logger.error( "FixDateTime.add(...) not supported with calendar field: " + field );
		}
	}

	private TemporalAdjuster getDayOfWeekForCalendarDayOfWeek(int value) {
		if ( value == Calendar.MONDAY ) {
			return DayOfWeek.MONDAY;
		} else if ( value == Calendar.TUESDAY ) {
			return DayOfWeek.TUESDAY;
		} else if ( value == Calendar.WEDNESDAY ) {
			return DayOfWeek.WEDNESDAY;
		} else if ( value == Calendar.THURSDAY ) {
			return DayOfWeek.THURSDAY;
		} else if ( value == Calendar.FRIDAY ) {
			return DayOfWeek.FRIDAY;
		} else if ( value == Calendar.SATURDAY ) {
			return DayOfWeek.SATURDAY;
		}
		// any other value: SUNDAY
		return DayOfWeek.SUNDAY;
	}

	/**
	 * Identity comparison works because DayOfWeek constants are enum singletons. The result uses
	 * Calendar numbering, where SUNDAY is 1.
	 */
	private int getCalendarDayOfWeekForDayOfWeek(TemporalAdjuster dayOfWeek) {
		if ( dayOfWeek == DayOfWeek.MONDAY ) {
			return Calendar.MONDAY;
		} else if ( dayOfWeek == DayOfWeek.TUESDAY ) {
			return Calendar.TUESDAY;
		} else if ( dayOfWeek == DayOfWeek.WEDNESDAY ) {
			return Calendar.WEDNESDAY;
		} else if ( dayOfWeek == DayOfWeek.THURSDAY ) {
			return Calendar.THURSDAY;
		} else if ( dayOfWeek == DayOfWeek.FRIDAY ) {
			return Calendar.FRIDAY;
		} else if ( dayOfWeek == DayOfWeek.SATURDAY ) {
			return Calendar.SATURDAY;
		}
		// dayOfWeek == SUNDAY
		return Calendar.SUNDAY;
	}

	public int get(int field) {
		// Callers must ensure the value is set. MONTH is returned 0-based like Calendar, and
		// unsupported fields are logged and give 0.
		if ( field == Calendar.AM_PM ) {
			field = Calendar.HOUR_OF_DAY;
		}
		if ( field == Calendar.YEAR ) {
			return localDateTime.getYear( );
		} else if ( field == Calendar.MONTH ) {
			return localDateTime.getMonthValue( ) - 1;
		} else if ( field == Calendar.WEEK_OF_YEAR ) {
			WeekFields weekFields = WeekFields.of( Locale.getDefault( ) );
			return localDateTime.get( weekFields.weekOfWeekBasedYear( ) );
		} else if ( field == Calendar.DAY_OF_MONTH ) {
			return localDateTime.getDayOfMonth( );
		} else if ( field == Calendar.DAY_OF_YEAR ) {
			return localDateTime.getDayOfYear( );
		} else if ( field == Calendar.DAY_OF_WEEK ) {
			return getCalendarDayOfWeekForDayOfWeek( localDateTime.getDayOfWeek( ) );
		} else if ( field == Calendar.HOUR_OF_DAY ) {
			return localDateTime.getHour( );
		} else if ( field == Calendar.MINUTE ) {
			return localDateTime.getMinute( );
		} else if ( field == Calendar.SECOND ) {
			return localDateTime.getSecond( );
		} else if ( field == Calendar.MILLISECOND ) {
			return localDateTime.getNano( ) / 1000000;
		} else {
			BsmLogger.logger.error( "FixDateTime.add(...) not supported with calendar field: " + field );
		}
		return 0;
	}

	/**
	 * Returns German-format date string like "01.09.2002"
	 * 
	 * @return String
	 */
	public String getDateString() {
		if ( localDateTime == null ) {
			return "";
		}

		return getManualDateTimeString( true, false, false );
	}

	/**
	 * Returns German-format date and time string like "01.09.2002 22:37:00"
	 * 
	 * @return String
	 */
	public String getDateTimeString() {
		if ( isNull( ) ) {
			return "";
		}

		return getManualDateTimeString( true, true, true );
	}

	/**
	 * Returns German-format time string like "22:37:00". In this case,
	 * a clock time syntax is assumed. If the time has not been set, the string is empty.
	 * 
	 * @return String
	 */
	public String getTimeString() {
		return getTimeString( true );
	}

	/**
	 * Returns German-format time string like "22:37" or "22:37:00". In this case,
	 * a clock time syntax is assumed. If the time has not been set, the string is empty.
	 * 
	 * @param seconds If <code>true</code>, seconds are included in the time string. Otherwise
	 *            only hours and minutes.
	 * @return String
	 */
	public String getTimeString(boolean seconds) {
		if ( isNull( ) ) {
			return "";
		}

		return getManualDateTimeString( false, true, seconds );
	}

	/**
	 * Returns German-format date and/or time string like "01.09.2002 22:37".
	 * If the time has not been set, the current time is used.
	 * 
	 * @param date If <code>true</code>, the String contains the date part.
	 * @param time If <code>true</code>, the String contains the time part.
	 * @param seconds If <code>true</code>, seconds are included in the time string. Otherwise
	 *            only hours and minutes.
	 * @return String
	 */
	public String getManualDateTimeString(boolean date, boolean time, boolean seconds) {
		// An unset value formats the current time, not shifted by timeDifference. getDateString
		// and the other string getters return "" before reaching here.
		if ( localDateTime == null ) {
			return new FixDateTime( LocalDateTime.now( ) )
				.getManualDateTimeString( date, time, seconds );
		}

		StringBuffer result = new StringBuffer( );

		if ( date ) {
			// Day like "01". Load directly into buffer.
			int number = -1;
			number = localDateTime.getDayOfMonth( );
			if ( number < 0 ) {
				BsmLogger.logger.error( "Error in Java VM: calendar.get( Calendar.DAY_OF_MONTH ) returned " + number );
				BsmLogger.logger.error( "Corrected to 0. Continuing." );
				number = 0;
			}
			if ( number < 10 ) {
				result.append( "0" );
				result.append( number );
			} else {
				result.append( number );
			}

			result.append( "." );

			// Month like "03" (between 01 and 12).
			number = localDateTime.getMonthValue( );
			if ( number < 1 || number > 12 ) {
				BsmLogger.logger.error( "Error in Java VM: calendar.get( Calendar.MONTH ) + 1 returned " + number );
				BsmLogger.logger.error( "Corrected to 1. Continuing." );
				number = 1;
			}
			if ( number < 10 ) {
				result.append( "0" );
				result.append( number );
			} else {
				result.append( number );
			}

			result.append( "." );

			// Year like "2001". Load directly into buffer.
			number = localDateTime.getYear( );
			// Years are not padded, so year 5 prints as "5".
			if ( number < 0 ) {
				BsmLogger.logger.error( "Error in Java VM: calendar.get( Calendar.YEAR ) returned " + number );
				BsmLogger.logger.error( "Corrected to 0. Continuing." );
				number = 0;
			}
			result.append( number );

			if ( time ) {
				result.append( " " );
			}
		}

		if ( time ) {
			// Hour like "02" (between 00 and 23).
			int number = -1;
			number = localDateTime.getHour( );
			if ( number < 0 || number > 23 ) {
				BsmLogger.logger.
					error( "Error in Java VM: calendar.get( Calendar.HOUR_OF_DAY ) returned " + number );
				BsmLogger.logger.error( "Corrected to 0. Continuing." );
				number = 0;
			}

			if ( number < 10 ) {
				result.append( "0" );
				result.append( number );
			} else {
				result.append( number );
			}

			result.append( ":" );

			// Minute like "05" (between 0 and 59). Note that a good Java VM
			// should not return numbers less than zero, but who knows...
			number = localDateTime.getMinute( );
			if ( number < 0 || number > 59 ) {
				BsmLogger.logger.error( "Error in Java VM: calendar.get( Calendar.MINUTE ) returned " + number );
				BsmLogger.logger.error( "Corrected to 0. Continuing." );
				number = 0;
			}
			if ( number < 10 ) {
				result.append( "0" );
				result.append( number );
			} else {
				result.append( number );
			}

			if ( seconds ) {
				result.append( ":" );
				number = localDateTime.getSecond( );
				if ( number < 0 || number > 59 ) {
					BsmLogger.logger.error( "Error in Java VM: calendar.get( Calendar.SECOND ) returned " + number );
					BsmLogger.logger.error( "Corrected to 0. Continuing." );
					number = 0;
				}
				if ( number < 10 ) {
					result.append( "0" );
					result.append( number );
				} else {
					result.append( number );
				}
			}
		}
		return result.toString( );
	}

	public DateTime dateOnly() {
		DateTime dateOnly = new DateTime( this );
		dateOnly.setMidnightImpl( false );
		return dateOnly;
	}

	@Override
	public int compareTo(DateTimeBase o) {
		return compare( o );
	}

	public int compare(DateTimeBase other) {
		boolean isNull = isNull( );
		if ( other == null ) {
			// A null argument gives 0 for an unset value and -1 otherwise.
			return isNull ? 0 : -1;
		}
		LocalDateTime a = getLocalDateTime( );
		LocalDateTime b = other.getLocalDateTime( );
		// An unset value sorts before a set one and equals another unset one.
		if ( isNull ) {
			if ( b == null ) {
				return 0;
			}
			return -1;
		}
		if ( b == null ) {
			if ( isNull ) {
				return 0;
			}
			return 1;
		}

		int result = a.compareTo( b );
		// The result is reduced to -1, 0 or 1.
		return result < 0 ? -1 : result > 0 ? 1 : 0;
	}

	/**
	 * German-format date and time string -- Just for easier debug.
	 * 
	 * @return String German-format date and time string
	 */
	@Override
	public String toString() {
		return getDateTimeString( );
	}

	public long daysTill(FixDateTime other) {
		return daysUntil( other );
	}

	public long daysUntil(FixDateTime other) {
		if ( other == null ) {
			return 0;
		}
		FixDateTime iterator = new FixDateTime( this );
		long days = 0;
		// This counts one-day steps until this value reaches or passes other, so a part day counts
		// as a whole one: 1 January 10:00 to 2 January 09:00 gives 1. The loop runs once per day
		// of difference. Calendar.DATE has the same value as DAY_OF_MONTH, so addImpl adds days.
		if ( iterator.compare( other ) <= 0 ) { // other is later or equal
			while ( iterator.compare( other ) < 0 ) {
				days++;
				iterator.addImpl( Calendar.DATE, 1 );
			}
		} else {
			while ( iterator.compare( other ) > 0 ) {
				days--;
				iterator.addImpl( Calendar.DATE, -1 );
			}
		}
		return days;
	}

	/**
	 * Returns a string containing date and time with one of the formats.
	 * 
	 * @param format Format. Can be:
	 *            <li>SORTABLE 2002-09-02</li>
	 *            <li>SORTABLE_WITH_TIME 2002-09-02 22-37-00</li>
	 * @return String
	 */
	public String toString(byte format) {
		// Any format other than SORTABLE or SORTABLE_WITH_TIME gives "".
		String result = "";
		if ( format == SORTABLE || format == SORTABLE_WITH_TIME ) {
			result += get( Calendar.YEAR );
			result += "-";

			// Month
			int month = get( Calendar.MONTH ) + 1;
			result += month < 10 ? "0" + month : "" + month;
			result += "-";

			// Day
			int day = get( Calendar.DAY_OF_MONTH );
			result += day < 10 ? "0" + day : "" + day;
		}
		if ( format == SORTABLE_WITH_TIME ) {
			result += " ";

			// Hour
			int hour = get( Calendar.HOUR_OF_DAY );
			result += hour < 10 ? "0" + hour : "" + hour;
			result += "-";

			// Minute
			int minute = get( Calendar.MINUTE );
			result += minute < 10 ? "0" + minute : "" + minute;
			result += "-";

			// Second
			int second = get( Calendar.SECOND );
			result += second < 10 ? "0" + second : "" + second;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// The hash is derived from the epoch millis in the default zone, so equal values hash
		// equally. An unset value hashes like the epoch instant. For example, millis 1000 hashes
		// the string "10001000".
		String millis = "" + getTimeMillis( );
		return ( "" + millis + millis ).hashCode( );
	}

	@Override
	public boolean equals(Object o) {
		// A null argument passes this check and is treated as equal to an unset value.
		if ( o != null && !( o instanceof FixDateTime ) ) {
			return false;
		}
		FixDateTime dateTime = (FixDateTime)o;
		if ( isNull( ) ) {
			return dateTime == null || dateTime.isNull( );
		}
		if ( dateTime == null || dateTime.isNull( ) ) {
			return false;
		}
		return localDateTime.equals( dateTime.localDateTime );
	}

	protected void setMidnightImpl(boolean next) {
		if ( next ) {
			// With next, the day advances before the time is zeroed, e.g. 3 May 14:35 becomes 4
			// May 00:00.
			addImpl( Calendar.DATE, 1 );
		}
		setImpl( Calendar.HOUR_OF_DAY, 0 );
		setImpl( Calendar.MINUTE, 0 );
		setImpl( Calendar.SECOND, 0 );
		setImpl( Calendar.MILLISECOND, 0 );
	}

	/**
	 * Returns the clock time difference in minutes.
	 * 
	 * @return Clock time difference in minutes.
	 */
	public static int getTimeDifference() {
		return timeDifference;
	}

	public static void setTimeDifference(int timeDifference) {
		FixDateTime.timeDifference = timeDifference;
	}

	public com.cyteto.v20.util.time.Time getTimeOnly() {
		int hours = get( Calendar.HOUR_OF_DAY );
		int minutes = get( Calendar.MINUTE );
		int seconds = get( Calendar.SECOND );
		int millis = get( Calendar.MILLISECOND );
		return new com.cyteto.v20.util.time.Time( hours, minutes, seconds, millis );
	}

	/**
	 * Each field is reset and then added, so the date is kept and an unset value stays unset.
	 */
	protected void setTimeImpl(com.cyteto.v20.util.time.Time time) {
		setImpl( Calendar.HOUR_OF_DAY, time.getHours( ) );
		setImpl( Calendar.MINUTE, time.getMinutes( ) );
		setImpl( Calendar.SECOND, time.getSeconds( ) );
		setImpl( Calendar.MILLISECOND, time.getMillis( ) );
	}

	public Date getTime() {
		if ( localDateTime == null ) {
			return null;
		}
		return Date.from( localDateTime.atZone( ZoneId.systemDefault( ) ).toInstant( ) );
	}

	public LocalDate getLocalDate() {
		if ( localDateTime == null ) {
			return null;
		}
		return localDateTime.toLocalDate( );
	}

	@Override
	public LocalDateTime getLocalDateTime() {
		return localDateTime;
	}

	public LocalTime getLocalTime() {
		if ( localDateTime == null ) {
			return null;
		}
		return localDateTime.toLocalTime( );
	}

	@Override
	public Date getTimeImpl() {
		return getTime( );
	}

}
