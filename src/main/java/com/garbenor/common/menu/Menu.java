package com.garbenor.common.menu;

/**
 * A menu entry: an int id and the title shown for it.
 */
public class Menu {
	
	private int mId;
	private String mTitle;
	
	public Menu(int id,String title){
		mId = id;
		mTitle = title;
	}
	
	/**
	 * The id as a string, e.g. "3".
	 */
	public String getStringId(){
		return String.valueOf(mId);
	}
	
	public String getTitle(){
		return mTitle;
	}
}
