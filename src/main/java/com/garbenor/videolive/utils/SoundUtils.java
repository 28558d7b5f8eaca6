/*
 * Plays short sounds through one shared SoundPool, up to 10 streams on the music stream, wrapped
 * by a SoundPlayer. Both objects are created lazily by whichever play call comes first. release
 * frees both and clears them, so the next play builds new ones. The static fields are shared by
 * every caller in the process.
 */
package com.garbenor.videolive.utils;

import android.media.AudioManager;
import android.media.SoundPool;

import com.garbenor.common.voice.SoundPlayManager;

public class SoundUtils {

	private static SoundPlayManager.SoundPlayer mSoundPlayer;
	private static SoundPool soundPool;

	/**
	 * Play strategy that sends a fixed left and right volume to SoundPool.play, with priority 0,
	 * no loop and rate 1.
	 */
	public static class VolumePlayType implements SoundPlayManager.PlayType{
		float mLeftVolume = 1;
		float mRightVolume = 1;
		
		public VolumePlayType(float left,float right) {
			mLeftVolume = left;
			mRightVolume = right;
		}
		
		@Override
		public int play(SoundPool pool,int id) {
			return pool.play(id, mLeftVolume, mRightVolume, 0, 0, 1f);
		}
		
	}
	
	public static void play(int sound) {
		if(soundPool == null){
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 10);
			mSoundPlayer = new SoundPlayManager.SoundPlayer(soundPool);
		}
		mSoundPlayer.playSound(sound);
	}

	public static void play(int sound,SoundPlayManager.PlayType playType) {
		if(soundPool == null){
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 10);
			mSoundPlayer = new SoundPlayManager.SoundPlayer(soundPool);
		}
		mSoundPlayer.playSound(sound, playType);
	}
	
	/**
	 * The player is released only inside the pool check, because both objects are always created
	 * together in play.
	 */
	public static void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
			if(mSoundPlayer != null){
				mSoundPlayer.release();
				mSoundPlayer = null; 
			}
		}
	}
}
