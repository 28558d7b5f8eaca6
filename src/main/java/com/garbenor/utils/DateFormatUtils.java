package com.garbenor.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times given in seconds (milliseconds / 1000).
 */
public class DateFormatUtils {

	private static DateFormat sHm;
	
	/**
	 * One shared "HH:mm" format; like every SimpleDateFormat it is for one thread at a time.
	 */
	public static DateFormat getHm(){
		if(sHm == null){
			sHm = new SimpleDateFormat("HH:mm", Locale.getDefault());
		}
		return sHm;
	}
	
	public static String format(long seconds,DateFormat format){
		return format.format(new Date(seconds * 1000));
	}
}
