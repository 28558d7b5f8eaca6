/*
 * Appends timestamped lines to daily log files on external storage, one file per type number,
 * keeping an open writer for each type. Each write builds the path from debugname, the month and
 * day, and the type. When that path differs from the last one written or no writer exists, the
 * file is reopened in append mode with GBK encoding.
 */
package com.garbenor.waiqing.vedioback;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class VedioLiveDebugLog {
	
	private static HashMap<Integer,BufferedWriter> writers = new HashMap<Integer,BufferedWriter>();
	/**
	 * A single name is shared by all types, so writes that alternate between types close and
	 * reopen the writers on every call.
	 */
	private static String currentName;
	public static String debugname = "xbcx/vediolive/log";
	
	private static BufferedWriter getWriter(int type){
		return writers.get(type);
	}
	
	@SuppressLint("SimpleDateFormat")
	static final SimpleDateFormat mTimeFormat = new SimpleDateFormat(
            "HH:mm:ss:SSS");
	
	@SuppressLint("SimpleDateFormat")
	public static void write(String msg){
		write(msg,0);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static void write(String msg,int type){
		try {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + debugname + new SimpleDateFormat("_MM-dd").format(new Date()) +"-" + type + ".txt";
			BufferedWriter writer = getWriter(type);
			if(!path.equals(currentName) || writer == null){
				if(writer != null){
					writer.close();
				}
				File file = new File(path);
				if(!file.getParentFile().exists()){
					file.getParentFile().mkdirs();
				}
				writer = new BufferedWriter(new OutputStreamWriter(
	    				new FileOutputStream(file, true), "gbk"));
				writers.put(type, writer);
				currentName = path;
			}
			writer.write(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "-" +msg);
			writer.write("\n");
			// Flushed after every line so the text reaches the file even if the writer is never
			// closed.
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// The failed writer is dropped without closing, so the next call opens a fresh one.
			writers.remove(type);
		}
	}
	
	/**
	 * Prints to standard output and also writes the same tag and message to the type 0 file.
	 */
	public static void i(String tag, String log){
		String date = mTimeFormat.format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("time:");
        sb.append(date);
        sb.append(",msg:");
        sb.append(log);
        System.out.println(tag+":"+sb.toString());
        
        write(tag+":"+log);
	}
	
}
