/*
 * Switches a device lamp through a class looked up by reflection and remembers the last value set
 * in mValue; reset closes the lamp only when it was last opened.
 */
package com.garbenor.videolive;

import java.lang.reflect.Method;

public class InfraredHelper {
	public static final int Near_Open=101;
	public static final int Near_Close=102;
	
	public static int mValue;
	
	public static void reset(){
		if(isValue(Near_Open)){
			try {
				setPolarizer(Near_Close);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Marked closed even when the reflective call failed.
			mValue = Near_Close;
		}
	}
	
	public static boolean isValue(int value){
		return mValue == value;
	}
	
	/** 设置距离感应灯的开关
	 * @param value {@link InfraredHelper#Near_Close}  */
	public static void setPolarizer(int value) throws Exception{
		Class<?> classtype = Class.forName("com.android.infraredlamp.Infrared");
		Method set = classtype.getDeclaredMethod("SetPolarizer", int.class);
		// The method is static, so the target passed to invoke is ignored, and mValue changes only
		// if the call returns normally.
		set.invoke(classtype,value);	
		mValue = value;
	}
}
