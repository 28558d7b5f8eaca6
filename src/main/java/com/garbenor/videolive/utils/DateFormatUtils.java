package com.garbenor.videolive.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats for file names and watermarks (getBarsYMdHms comes from the camera library's). A
 * new format is made on every call, so each caller has its own (SimpleDateFormat is not
 * thread-safe).
 */
public class DateFormatUtils extends com.garbenor.meida.utils.DateFormatUtils {

	public static DateFormat getDateFormat(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault());
	}
}
