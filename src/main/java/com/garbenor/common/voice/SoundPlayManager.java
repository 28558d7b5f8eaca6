package com.garbenor.common.voice;

import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.garbenor.core.XApplication;
import com.garbenor.meida.utils.XUtils;

import java.util.HashSet;
import java.util.Set;

public class SoundPlayManager {
	
	/**
	 * Length of one vibrate() buzz in milliseconds.
	 */
	private static final long VIBRATE_MILLIS = 1000;
	
	public static void vibrate(){
		XUtils.vibrate(VIBRATE_MILLIS);
	}
	
	/**
	 * How a loaded sound is played; returns the stream id.
	 */
	public interface PlayType{
		public int play(SoundPool pool,int soundId);
	}
	
	/**
	 * Plays once at full volume.
	 */
	private static final PlayType DEFAULT_PLAY_TYPE = new PlayType() {
		@Override
		public int play(SoundPool pool, int soundId) {
			return pool.play(soundId, 1f, 1f, 0, 0, 1f);
		}
	};
	
	/**
	 * Plays raw resources through one SoundPool. Each resource is loaded once and its sample id
	 * kept; a sound asked for before it has loaded plays as soon as it has.
	 */
	public static class SoundPlayer implements SoundPool.OnLoadCompleteListener{
		
		private SoundPool mSoundPool;
		private SparseIntArray mMapResIdToSoundId = new SparseIntArray();
		private Set<Integer> mLoadedSoundIds = new HashSet<Integer>();
		private SparseArray<PlayType> mPendingPlays = new SparseArray<PlayType>();
		
		public SoundPlayer(SoundPool pool){
			mSoundPool = pool;
			mSoundPool.setOnLoadCompleteListener(this);
		}
		
		public void playSound(int rawResId){
			playSound(rawResId, DEFAULT_PLAY_TYPE);
		}
		
		public void playSound(int rawResId,PlayType playType){
			int soundId = mMapResIdToSoundId.get(rawResId, 0);
			if(soundId == 0){
				soundId = mSoundPool.load(XApplication.getApplication(), rawResId, 1);
				if(soundId != 0){
					mMapResIdToSoundId.put(rawResId, soundId);
					mPendingPlays.put(soundId, playType);
				}
			}else if(mLoadedSoundIds.contains(soundId)){
				playType.play(mSoundPool, soundId);
			}else{
				// Still loading: the latest request plays once it is loaded.
				mPendingPlays.put(soundId, playType);
			}
		}

		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			PlayType playType = mPendingPlays.get(sampleId);
			mPendingPlays.remove(sampleId);
			if(status == 0){
				mLoadedSoundIds.add(sampleId);
				if(playType != null){
					playType.play(soundPool, sampleId);
				}
			}else{
				// A failed load is forgotten, so the next play loads again.
				int index = mMapResIdToSoundId.indexOfValue(sampleId);
				if(index >= 0){
					mMapResIdToSoundId.removeAt(index);
				}
			}
		}
		
		/**
		 * Forgets the loaded sounds; the pool itself belongs to the caller.
		 */
		public void release(){
			mMapResIdToSoundId.clear();
			mLoadedSoundIds.clear();
			mPendingPlays.clear();
		}
	}
}
