package com.obnomex.baseapp.support;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class that contains some formats for date strings.
 * Uses the default locale.
 */
public class DateFormatter{

	/**
	 * "EEEE, dd.MM.yy"
	 */
	public static final SimpleDateFormat dayMonthYearFormat = new SimpleDateFormat("EEEE, dd.MM.yy");

	/**
	 * "EEEE, "
	 */
	public static final SimpleDateFormat weekdayPrefixFormat = new SimpleDateFormat("EEEE, ");

	/**
	 * "d.MMMM "
	 */
	public static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d.MMMM ");

	/**
	 * "yyyy"
	 */
	public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

	/**
	 * "EEEE, dd.MM.yyyy"
	 */
	public static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");

	/**
	 * "EE, dd.MM.yyyy"
	 */
	public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("EE, dd.MM.yyyy");

	/**
	 * Uses formatted digits from dayMonthFormat.
	 * @param date Date to format.
	 * @return Date String.
	 */
	public static String formatDayMonth(Date date) {
		return dayMonthFormat.format(date);
	}

	/**
	 * Uses weekdayPrefixFormat.
	 * @param date Date to format.
	 * @return Date String.
	 */
	public static String formatWeekday(Date date) {
		return weekdayPrefixFormat.format(date);
	}

	/**
	 * Gets year string.
	 * @param date date to parse from
	 * @return year as string
	 */
	public static String formatYear(Date date) {
		return yearFormat.format(date);
	}

	/**
	 * Formats size of file in "(x,y MB)" string format.
	 * @param sizeBytes - Size in Bytes.
	 * @return formatted string size
	 */
	public static String formatSizeMb(long sizeBytes) {
		// Tenths of a MB, truncated rather than rounded. For example, 1,572,864 bytes gives 15 and
		// "(1,5 MB)", and 500,000 bytes gives 4 and "(0,4 MB)". Multiplying before dividing limits
		// input to Long.MAX_VALUE / 10.
		var sizeMb = sizeBytes * 10 / (1024 * 1024);
		var mbSize = Long.toString(sizeMb);
		String decSizeString;
		if(sizeMb < 10) {
			decSizeString = "0," + mbSize;
		} else {
			decSizeString = mbSize.substring(0, mbSize.length() - 1) + "," + mbSize.charAt(mbSize.length() - 1);
		}
		return "(" + decSizeString + " MB)";
	}

}
