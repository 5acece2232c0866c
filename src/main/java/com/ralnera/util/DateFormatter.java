/*
 * Formats a Date as 24-hour year-month-day hour:minute:second text in the device's default time
 * zone, with a new formatter on each call.
 */
package com.ralnera.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 请求中的客户端时间格式
 */
public class DateFormatter {
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }
}
