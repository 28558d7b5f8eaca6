/*
 * Adds a changeable name to IDObject; equals and hashCode still use only the class and id, so
 * renaming never changes equality.
 */
package com.garbenor.core;

import com.garbenor.im.vcard.VCardProvider;

/**
 * An IDObject with a display name.
 */
public class NameObject extends IDObject implements VCardProvider.NameProtocol {
	
	private static final long serialVersionUID = 1L;
	
	private String mName;
	
	/**
	 * The name stays null until setName.
	 */
	public NameObject(String id) {
		super(id);
	}
	
	public NameObject(String id, String name) {
		super(id);
		mName = name;
	}
	
	@Override
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
}
