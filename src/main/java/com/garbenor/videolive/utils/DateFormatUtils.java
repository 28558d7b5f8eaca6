package com.garbenor.videolive.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats for file names and watermarks. A new format is made on every call, so each caller
 * has its own (SimpleDateFormat is not thread-safe).
 */
public class DateFormatUtils {

	public static DateFormat getDateFormat(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault());
	}

	/**
	 * Year to second with bars between the date parts, e.g. "2017-03-05 14:07:09".
	 */
	public static DateFormat getBarsYMdHms() {
		return getDateFormat("yyyy-MM-dd HH:mm:ss");
	}
}
