/*
 * Keeps the current user's name and number in a process-wide singleton. Each value is cached in a
 * field and saved through SharedPreferenceDefine under a fixed key. A getter reads preferences
 * only while its cached field is null, and logout clears both the fields and the stored keys.
 * getUserFolder joins the two values into a per-user folder name.
 */
package com.garbenor.gallery;

import android.text.TextUtils;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.module.AppBaseListener;

public class UserManager implements AppBaseListener{

	public static final String Key_UserName = "vedioliveuname";
	public static final String Key_UserNumber = "vediolivenumber";
	
	private static UserManager sInstance = new UserManager();
	
	public static UserManager getInstance(){
		return sInstance;
	}
	
	String mUserName;
	String mUserNumber;
	
	public void setUserName(String userName){
		mUserName = userName;
		SharedPreferenceDefine.setStringValue(Key_UserName, userName);
	}
	
	public String getUserName(){
		// A stored null leaves the field null, so preferences are read again on every call until a
		// value is set.
		if(mUserName == null){
			mUserName = SharedPreferenceDefine.getStringValue(Key_UserName, null);
		}
		return mUserName;
	}
	
	public void setUserNumber(String number){
		mUserNumber = number;
		SharedPreferenceDefine.setStringValue(Key_UserNumber, number);
	}
	
	public String getUserNumber(){
		if(mUserNumber == null){
			mUserNumber = SharedPreferenceDefine.getStringValue(Key_UserNumber, null);
		}
		return mUserNumber;
	}
	
	public void logout(){
		mUserName = null;
		mUserNumber = null;
		SharedPreferenceDefine.remove(Key_UserName);
		SharedPreferenceDefine.remove(Key_UserNumber);
	}
	
	public String getUserFolder(){
		String userName = getUserName();
		if(TextUtils.isEmpty(userName)){
			return "";
		}
		String userNumber = getUserNumber();
		if(TextUtils.isEmpty(userNumber)){
			return userName;
		}
		// Example: name "ann" with number "7" gives "ann_7", and "ann" with no number gives "ann".
		// With no name the result is "" whatever the number.
		return userName + "_" + userNumber;
	}
}
