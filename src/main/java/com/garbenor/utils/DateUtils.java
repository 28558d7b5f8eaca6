package com.garbenor.utils;

import java.util.Calendar;

public class DateUtils {

	/**
	 * One reusable Calendar per thread; callers set its time before reading it.
	 */
	public static class ThreadLocalCalendar{
		
		private static final ThreadLocal<Calendar> sCalendar = new ThreadLocal<Calendar>(){
			@Override
			protected Calendar initialValue() {
				return Calendar.getInstance();
			}
		};
		
		public static Calendar get(){
			return sCalendar.get();
		}
	}
}
