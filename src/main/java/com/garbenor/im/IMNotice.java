/*
 * Copies a Smack message event's sender, type, subtype, content and attributes into a plain notice
 * object.
 */
package com.garbenor.im;

import android.text.TextUtils;

import java.util.HashMap;

import org.jivesoftware.smack.packet.MessageEvent;

public class IMNotice{

	public IMNotice(String from,String fromName,MessageEvent event) {
		super();
		mFromId = from;
		mFromName = fromName;
		mType = event.mAttris.getAttributeValue("type");
		mSubType = event.mAttris.getAttributeValue("subtype");
		mContent = event.getContent();
		
		mAttributes = new HashMap<String, String>();
		// Every attribute, including type and subtype, is copied, so handlers can read attributes
		// that have no dedicated field.
		for(String name:event.mAttris.getAttributeNames()){
			mAttributes.put(name, event.mAttris.getAttributeValue(name));
		}
	}

	public boolean isType(String type){
		// TextUtils.equals is null-safe, so passing null matches only when mType is also null.
		return TextUtils.equals(type, mType);
	}
	
	public String mFromId;
	public String mFromName;
	
	public long mTime;
	
	public HashMap<String, String> mAttributes = new HashMap<String, String>();
	
	public String mType;
	public String mSubType;
	public String mContent;
}
