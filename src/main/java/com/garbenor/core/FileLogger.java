/*
 * Keeps one logger per name in a static map, and each log call opens the file in append mode,
 * writes one line starting with the current time, and closes it again. getInstance locks the class
 * while log locks the instance, so calls for the same name never interleave.
 */
package com.garbenor.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Appends timestamped lines to a named log file, files/log/NAME.log in the app's private storage.
 * One instance per name.
 */
public class FileLogger {
	
	private static final Map<String, FileLogger> sLoggers = new HashMap<String, FileLogger>();
	
	public static synchronized FileLogger getInstance(String name) {
		FileLogger logger = sLoggers.get(name);
		if (logger == null) {
			logger = new FileLogger(name);
			sLoggers.put(name, logger);
		}
		return logger;
	}
	
	private final String mName;
	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the synchronized log, so it is
	 * never used by two threads at once.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	
	private FileLogger(String name) {
		mName = name;
	}
	
	public synchronized void log(String msg) {
		// The directory is checked on each call; if mkdirs fails, opening the file throws an
		// IOException, which is printed, and the line is lost.
		File dir = new File(XApplication.getApplication().getFilesDir(), "log");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Writer writer = null;
		try {
			// true appends rather than truncating.
			writer = new FileWriter(new File(dir, mName + ".log"), true);
			writer.write(mDateFormat.format(new Date()) + " " + msg + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
