/*
 * Stand-in for the device firmware's infrared lamp class, which no registry serves (the app
 * reaches it by reflection). There is no lamp here: the state is kept in memory. OpenLed(level)
 * lights the lamp at level 1..100 (0 puts it out), GetInfraredState() gives 1 while it is lit,
 * and SetPolarizer(value) keeps the polarizer setting (101 near on, 102 near off).
 */
package com.android.infraredlamp;

public class Infrared {

	private static int sLevel;
	private static int sPolarizer;

	public static synchronized void OpenLed(int level) {
		sLevel = level;
	}

	public static synchronized int GetInfraredState() {
		return sLevel > 0 ? 1 : 0;
	}

	public static synchronized void SetPolarizer(int value) {
		sPolarizer = value;
	}
}
