package com.garbenor.library;

/**
 * The library module's own R. Only the entry its code uses; the id is the one every app R gives
 * the same resource.
 */
public final class R {
	private R() {}

	public static final class string{
		public static final int use_multi_dex = 0x7f0b0138;
	}
}
