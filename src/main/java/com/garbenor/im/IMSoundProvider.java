/*
 * Single-method contract that lets an implementation decide how a sound is played.
 */
package com.garbenor.im;

public interface IMSoundProvider {

	public void playSound();
}
