package com.valteren.whpe.qrcode.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期操作。
 * */
public class DateUtils {

	private static final String TAG = "com.tychina.swp_framework.utils.DateUtils";
	private static final String DATA_FORMAT = "MM.dd.yyyy";
	private static final String TIMESTAP_FORMAT = "MM.dd.yyyy HH:mm:ss";
	/**
	 * Three 'y' letters still print the full four-digit year, as any count other than two does.
	 */
	private static final String DATA_FORMAT2 = "yyy-MM-dd";
	// 正常的样式
	private static final String DATA_FORMAT_NORMAL = "yyyy-MM-dd";
	private static final String YYYYMMDD = "yyyyMMdd";
	private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

	public static Timestamp getNowTimestamp() {
		return new Timestamp(new Date().getTime());
	}
	
	/**
	 * Null gives an empty string rather than an exception.
	 */
	public static String getCurrentDateForSAP(Timestamp ts){
		// A new SimpleDateFormat per call, because one instance is not thread-safe to share.
		SimpleDateFormat formatter = new SimpleDateFormat(DATA_FORMAT2);
		String nowDate = "";
		if(null != ts){
			nowDate = formatter.format(ts);
		}
		return nowDate;
	}

	public static String getddMMMYYYY() {
		// Locale.ENGLISH keeps the month abbreviation English whatever the device locale.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
		return formatter.format(getNowTimestamp());
	}

	public static String getMMM_dd_YYYY() {
		SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy", Locale.ENGLISH);
		return formatter.format(getNowTimestamp());
	}

	public static String getMMM_dd_YYYYByDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy", Locale.ENGLISH);
		return formatter.format(date);
	}

	public static String getddMMMYY(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMMyy", Locale.ENGLISH);
		return formatter.format(date);
	}

	public static String getMMM_dd_YYYY(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("MMM-dd-yyyy", Locale.ENGLISH);
		return formatter.format(date);
	}

	public static String getddMMYY(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
		return formatter.format(date);
	}

	public static String getYYYYMMddHHmmss() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		return formatter.format(getNowTimestamp());
	}

	public static String getYYYYMMddHHmmssSSSS(Date date) {
		// Four 'S' letters pad milliseconds to four digits, so 45 ms prints as "0045".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSSS", Locale.ENGLISH);
		return formatter.format(date);
	}
	
	public static String getYYYYMMddHHmmssSSSS() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSSS", Locale.ENGLISH);
		return formatter.format(getNowTimestamp());
	}
	
	public static String getYYYYMMddHHmmssSSSSDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS", Locale.ENGLISH);
		return formatter.format(getNowTimestamp());
	}

	public static String getMMDDHHmm() {
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-HH:mm", Locale.ENGLISH);
		return formatter.format(getNowTimestamp());
	}

	public static String getYYYYMMddHHmmssDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH);
		return formatter.format(getNowTimestamp());
	}

	public static String getddMMMYYAPM(Date date) {
		// hh with a gives 12-hour time with an AM/PM marker, such as "03:07PM".
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mma", Locale.ENGLISH);
		return formatter.format(date);
	}

	public static String gethhmmAPM(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mma", Locale.ENGLISH);
		return formatter.format(date);
	}

	public static String getHHmm(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		return formatter.format(date);
	}

	public static String getddMMYYYYByDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
		return formatter.format(date);
	}

	/**
	 * 功能：获取当前时间的前一天
	 *
	 * @return
	 */
	public static Timestamp getDateBeforeCurrentDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Calendar rolls across month and year ends and keeps the current time of day.
		cal.add(Calendar.DATE, -1);
		return new Timestamp(cal.getTime().getTime());
	}

	/**
	 * 将传进来的时间转换成显示的字符串
	 * 
	 * @throws ParseException
	 * */
	public static String conventString2DateString(String originDateFormat, String orginDate) throws ParseException {
		// Parses and reformats with the same pattern, so the output is the input normalized to
		// that pattern; a parse failure returns null instead of throwing.
		SimpleDateFormat formatter = new SimpleDateFormat(originDateFormat);
		String newDate = null;
		try {
			newDate = formatter.format(convertStringToDate(originDateFormat, orginDate));
		} catch (ParseException e) {
			newDate = null;
			e.printStackTrace();
		}
		return newDate;
	}

	/**
	 * Convert String to Date
	 * 
	 * @param strDate
	 *            the date to convert (in format MM.dd.yyyy)
	 * @return a date object
	 * @throws ParseException
	 */
	public static Date convertStringToDate(String strDate) throws ParseException {

		Date aDate = null;

		try {

			if (strDate != null) {
				// Null input gives null; surrounding whitespace is trimmed before parsing as
				// MM.dd.yyyy.
				aDate = convertStringToDate(getDatePattern(), strDate.trim());
			} else {
				aDate = null;
			}
		} catch (ParseException pe) {
			pe.printStackTrace();
			throw new ParseException(pe.getMessage(), pe.getErrorOffset());
		}

		return aDate;
	}

	/**
	 * Convert String to Date
	 * 
	 * @param strPattern
	 *            the date pattern
	 * @param strDate
	 *            the date to convert
	 * @return a date object
	 * @throws ParseException
	 */
	public static Date convertStringToDate(String strPattern, String strDate) throws ParseException {

		// The default lenient parser accepts out-of-range fields, so month 13 rolls into the next
		// year; parsing starts at the beginning and may ignore trailing text.
		SimpleDateFormat simp = new SimpleDateFormat(strPattern);
		Date date = null;
		try {
			date = simp.parse(strDate);
		} catch (ParseException pe) {
			throw pe;
		}
		return date;
	}

	/**
	 * 将字符串按照是否严格的方式进行处理
	 * 
	 * @param strPattern
	 * @param strDate
	 * @return
	 * @throws ParseException
	 */
	public static Date convertStringToDateWithLenient(String strPattern, String strDate) throws ParseException {
		SimpleDateFormat simp = new SimpleDateFormat(strPattern);
		Date date = null;
		// Strict mode makes out-of-range fields such as month 13 throw ParseException.
		simp.setLenient(false);
		try {
			date = simp.parse(strDate);
		} catch (ParseException pe) {
			throw pe;
		}
		return date;
	}

	/**
	 * Convert String to Timestamp
	 * 
	 * @param strTimestamp
	 *            the date to convert (in format
	 *            MM.dd.yyyy HH:mm:ss)
	 * @return a timestamp object
	 * @throws ParseException
	 */
	public static Date convertStringToTimestamp(String strTimestamp) throws ParseException {

		Date aTimestamp = null;
		try {
			// The result is a Timestamp parsed with MM.dd.yyyy HH:mm:ss.
			aTimestamp = convertStringToTimestamp(getDateTimePattern(), strTimestamp);
		} catch (ParseException pe) {
			pe.printStackTrace();
			throw new ParseException(pe.getMessage(), pe.getErrorOffset());
		}

		return aTimestamp;
	}

	/**
	 * Convert String to Timestamp
	 * 
	 * @param strTimestamp
	 *            the date to convert
	 * @return a timestamp object
	 * @throws ParseException
	 */
	public static Timestamp convertStringToTimestamp(String strPattern, String strTimestamp) throws ParseException {

		SimpleDateFormat simp = new SimpleDateFormat(strPattern);
		Timestamp ts = null;
		try {
			Date date = simp.parse(strTimestamp);
			ts = new Timestamp(date.getTime());
		} catch (ParseException pe) {
			throw new ParseException(pe.getMessage(), pe.getErrorOffset());
		}

		return ts;
	}

	/**
	 * Convert Date to String
	 * 
	 * @param aDate
	 *            Date object to be converted to a String
	 * @return formatted string for the date
	 */
	public static String convertDateToString(Date aDate) {
		return getDateTime(getDatePattern(), aDate);
	}

	public static String convertDateToStringBYNormalFormat(Date aDate) {
		return getDateTime(DATA_FORMAT_NORMAL, aDate);
	}

	/**
	 * Convert Timestamp to String
	 * 
	 * @param aTimestamp
	 *            Date object to be converted to a String
	 * @return formatted string for the date
	 */
	public static String convertTimestampToString(Date aTimestamp) {
		return getDateTime(getDateTimePattern(), aTimestamp);
	}

	public static String getDateTime(String dataFormat, Date aDate) {
		SimpleDateFormat df = null;
		String returnValue = "";

		// A null date gives an empty string; the pattern must be non-null whenever the date is
		// set.
		if (aDate != null) {
			df = new SimpleDateFormat(dataFormat);
			returnValue = df.format(aDate);
		}

		return (returnValue);
	}

	/**
	 * This method generates the timestamp.
	 * 
	 * @return the current timestamp
	 */
	public static Timestamp getCurrentDate() {
		// Same instant source as getNowTimestamp, in milliseconds.
		return new java.sql.Timestamp(System.currentTimeMillis());
	}

	/**
	 * This method generates a day from/to the given date. such as (+\-)7d.
	 * 
	 * @return the Date
	 */
	public static Date addDay(Date input, int day) {
		Calendar current = Calendar.getInstance();
		current.setTime(input);
		// Negative counts go backwards.
		current.add(Calendar.DATE, day);
		return current.getTime();
	}

	/**
	 * This method generates a year from/to the given date. such as (+\-)7y.
	 * 
	 * @return the Date
	 */
	public static Date addYear(Date input, int year) {
		Calendar current = Calendar.getInstance();
		current.setTime(input);
		// A leap-day input lands on the 28th in a non-leap year.
		current.add(Calendar.YEAR, year);
		return current.getTime();
	}

	/**
	 * return a pattern.<br>
	 * Current pattern value "MM.dd.yyyy";
	 * 
	 * @return
	 */
	public static String getDatePattern() {
		return DATA_FORMAT;
	}

	/**
	 * return a pattern.<br>
	 * Current pattern value "MM.dd.yyyy HH:mm:ss";
	 * 
	 * @return
	 */
	public static String getDateTimePattern() {
		return TIMESTAP_FORMAT;
	}

	/**
	 * return a format track string.<br>
	 * Format --> HH:mm dd/MM/yyyy
	 * 
	 * @param dateTime
	 * @return
	 */
	public static String getTopupDateTimeString(Date dateTime) {
		if (dateTime != null) {
			return getDateTime("HH:mm dd/MM/yyyy", dateTime);
		} else {
			return "";
		}
	}

	public static String getAddDateTimeString(Date dateTime) {
		if (dateTime != null) {
			String pattern = "HH:mm:ss";
			// 601200 ms is 10 minutes 1.2 seconds, so 12:00:00 prints as 12:10:01.
			long time = 601200;
			// Shifts the caller's Date in place, so the argument stays moved after return.
			dateTime.setTime(dateTime.getTime() + time);

			return getDateTime(pattern, dateTime);
		} else {
			return "";
		}
	}

	public static void main(String[] args) {
		Timestamp ts = getCurrentDate();
		System.out.println(ts);

		System.out.println(getHHmm(ts));

		System.out.println("---------" + getTopupDateTimeString(ts));
		// getAddDateTimeString moves ts forward, so the lines after this one print the shifted
		// time.
		System.out.println("=========" + getAddDateTimeString(ts));
		System.out.println(convertDateToString(ts));
		System.out.println(getddMMMYYYY());
		System.out.println(getddMMMYY(new Date()));
		Date currentDate = new Date();
		System.out.println(getddMMMYY(currentDate));
		currentDate = addYear(currentDate,10);
		System.out.println(getddMMMYY(currentDate));
	}

}
