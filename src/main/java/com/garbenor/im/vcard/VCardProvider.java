package com.garbenor.im.vcard;

/**
 * Holder of the vcard name contract; only NameProtocol is used.
 */
public class VCardProvider {
	
	/**
	 * Anything shown by its name in a list.
	 */
	public interface NameProtocol {
		String getName();
	}
}
