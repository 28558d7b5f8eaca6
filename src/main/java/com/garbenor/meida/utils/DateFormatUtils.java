package com.garbenor.meida.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatUtils {

	/**
	 * "yyyy-MM-dd HH:mm:ss". A new format on every call, so the encoding threads that stamp the
	 * watermark never share one.
	 */
	public static DateFormat getBarsYMdHms(){
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	}
}
