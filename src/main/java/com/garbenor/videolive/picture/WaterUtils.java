/*
 * Builds the identity line for photo watermarks from the user's name, number and phone. Each part
 * is followed by two spaces and skipped when empty. Name and phone are switched by the preferences
 * water_no_name and water_no_phone, which are read once and cached in static fields.
 */
package com.garbenor.videolive.picture;

import android.text.TextUtils;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.waiqing.vediolive.UserInfo;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

public class WaterUtils {

    public static Boolean water_no_name;
    /**
     * The preference defaults to true, so the name is left out unless it is set to false. Setting
     * the field back to null forces a reread.
     */
    public static boolean waterName(){
    	if (water_no_name==null) {
			water_no_name = SharedPreferenceDefine.getBooleanValue("water_no_name", true);
		}
    	return !(water_no_name == true);
    }

    public static Boolean water_no_phone;
    public static boolean waterPhone(){
    	if (water_no_phone==null) {
    		water_no_phone = SharedPreferenceDefine.getBooleanValue("water_no_phone", true);
		}
    	return !(water_no_phone == true);
    }

	public static String buildWaterString1() {
		StringBuffer temp = new StringBuffer();
		if (waterName()) {
			String name = VedioLiveApplication.getUserName();
			if (!TextUtils.isEmpty(name)){
				temp.append(name);
				temp.append("  ");
			}
		}

		// The number has no preference switch and is appended whenever present.
		String number = VedioLiveApplication.getUserNumber();
		if (!TextUtils.isEmpty(number)) {
			temp.append(number);
			temp.append("  ");
		}
		if(waterPhone()){
			UserInfo userInfo = VedioLiveApplication.mUserInfo;
			if(userInfo != null){
				String phone = userInfo.phone;
				if (!TextUtils.isEmpty(phone)) {
					temp.append(phone);
					temp.append("  ");
				}
			}

		}
		return temp.toString();
	}
    
}
