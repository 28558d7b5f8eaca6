/*
 * Drives video playback in a VideoView together with its play button, seek bar, time labels,
 * loading spinner and an auto-hiding bottom bar. Widgets are bound in onAttachView, either from
 * onAttachActivity when the layout holds the video container or by an explicit call, and must be
 * bound before play, start or the lifecycle callbacks run. play sets the path and starts playback,
 * and a self-reposting runnable on the seek bar then refreshes position and buffering about once a
 * second until pause or completion removes it. Player callbacks set the duration, spinner and
 * error dialog, and a touch toggle shows or hides the bottom bar and reports its state to a
 * listener.
 */
package com.garbenor.gallery;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.gallery.R;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleVideoActivityPlugin extends ActivityPlugin<BaseActivity>
                                         implements SeekBar.OnSeekBarChangeListener,
                                                    MediaPlayer.OnPreparedListener,
                                                    MediaPlayer.OnInfoListener,
                                                    View.OnClickListener,
                                                    MediaPlayer.OnCompletionListener,
                                                    MediaPlayer.OnErrorListener,
                                                    GestureDetectorActivityPlugin.OnTounchToggleListener{
	
	/**
	 * When play is used, onStart fires before onPlay, since play calls start first.
	 */
	public interface OnVideoStatusListener{
		public void onStart(SimpleVideoActivityPlugin plugin);
		public void onPause(SimpleVideoActivityPlugin plugin);
		public void onPlay(SimpleVideoActivityPlugin plugin);
		public void onCompletion(SimpleVideoActivityPlugin plugin);
	}

	public interface OnToggleShownListener{
		public void onToggleShown(boolean isShown);
	}
	
	@SuppressLint("SimpleDateFormat") public final static SimpleDateFormat mFormat = new SimpleDateFormat("00:mm:ss");
	
	protected VideoView   			mVideoView;
	protected ProgressBar 			mProgressBar;
	protected TextView               mTvCurrentTime;
	protected TextView               mTvTotleTime;
	protected ImageView              mPlayBtn;
	protected SeekBar                mSeekBar;
	protected View                   mLayoutBottom;
	protected boolean 				mIsPause;
	/**
	 * Last position in milliseconds read by updateUI, used by onResume to restore the seek bar and
	 * player.
	 */
	protected int                   mCurrentPosition;
	OnVideoStatusListener			mOnVideoStatusListener;
	OnToggleShownListener mOnToggleShownListener;
	boolean mIsAnimating;
	
	/**
	 * Hides the bottom bar; posted with a delay by resetBottomAnima and cancelled by the other
	 * bottom-bar methods.
	 */
	protected Runnable bottom = new Runnable() {
		
		@Override
		public void run() {
			hideBottom();
		}
	};
	
	String mPath;
	
	public SimpleVideoActivityPlugin setOnVideoStatusListener(OnVideoStatusListener l){
		mOnVideoStatusListener = l;
		return this;
	}
	
	public SimpleVideoActivityPlugin setOnToggleShownListener(OnToggleShownListener l){
		mOnToggleShownListener = l;
		return this;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		
		View view = activity.findViewById(R.id.layoutVideo);
		if(view != null){
			onAttachView(view);
		}
	}
	
	public void onAttachView(View view){
		mVideoView = (VideoView) view.findViewById(R.id.videoView);
		mVideoView.setKeepScreenOn(true);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);

		mSeekBar = (SeekBar) view.findViewById(R.id.sb);
		mSeekBar.setOnSeekBarChangeListener(this);
		mProgressBar = (ProgressBar) view.findViewById(R.id.pb);
		mTvCurrentTime = (TextView) view.findViewById(R.id.tvCurrentTime);
		mTvTotleTime = (TextView) view.findViewById(R.id.tvTotleTime);
		mPlayBtn = (ImageView) view.findViewById(R.id.btnPlay);
		mPlayBtn.setOnClickListener(this);
		mLayoutBottom = view.findViewById(R.id.layoutBottom);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mVideoView.resume();
		// A saved position of zero needs no seek.
		if(mCurrentPosition > 0){
			mSeekBar.setProgress(mCurrentPosition);
			mVideoView.seekTo(mCurrentPosition);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pause();
	}
	
	public void interruptBottomAnima(){
		mLayoutBottom.removeCallbacks(bottom);
	}
	
	public void resetBottomAnima(){
		mLayoutBottom.removeCallbacks(bottom);
		// Removing first keeps a single pending hide, so the bar hides five seconds after the last
		// call.
		mLayoutBottom.postDelayed(bottom, 5000);
	}
	
	public void play(String path){
		mPath = path;
		mVideoView.setVideoPath(path);
		start();
		if(mOnVideoStatusListener != null){
			mOnVideoStatusListener.onPlay(this);
		}
	}
	
	public void start(){
		mVideoView.start();
		mPlayBtn.setImageResource(R.drawable.video_pause);
		// Removing before posting keeps a single update loop even when start runs while already
		// playing.
		mSeekBar.removeCallbacks(mTimeRunnable);
		mSeekBar.post(mTimeRunnable);
		if(mOnVideoStatusListener != null){
			mOnVideoStatusListener.onStart(this);
		}
		mIsPause = false;
	}
	
	public void pause(){
		mVideoView.pause();
		mPlayBtn.setImageResource(R.drawable.video_play_play);
		mSeekBar.removeCallbacks(mTimeRunnable);
		if(mOnVideoStatusListener != null){
			mOnVideoStatusListener.onPause(this);
		}
		mIsPause = true;
	}
	
	private Runnable mTimeRunnable = new Runnable() {

		@Override
		public void run() {
			updateUI();
			// Reposting itself makes the loop, which keeps running until start, pause or
			// onCompletion removes it.
			mSeekBar.postDelayed(this, 999);
		}
	};
	
	public void updateUI(){
		mCurrentPosition = mVideoView.getCurrentPosition();
		int percent = mVideoView.getBufferPercentage();
		int max = mVideoView.getDuration();
		mTvCurrentTime.setText(formatTime(mVideoView.getCurrentPosition()));
		// The buffered part uses the same millisecond scale as the bar: a 200000 ms video at 40
		// percent gives 80000.
		mSeekBar.setSecondaryProgress( max * percent / 100);
        mSeekBar.setProgress(mCurrentPosition);
	}
	
	@Override
	public void onClick(View v) {
		if(v == mPlayBtn){
			if(isPlaying()){
				pause();
			}
			else{
				start();
			}
		}
	}
	
	public boolean isPlaying(){
		return mVideoView.isPlaying();
	}
	
	/**
	 * The value is read as milliseconds. Zero or negative values print all zeros.
	 */
	public static String formatTime(long usec){
		if(usec <= 0){
			return "00:00:00";
		}
		// Hours are not wrapped: 3725000 gives 01:02:05.
		return String.format("%02d:%02d:%02d", usec / 3600000, usec / 60000 % 60, usec / 1000 % 60);
	}
	
	public static void launch(BaseActivity activity,String path){
		// Reuses the first registered plugin, so a second launch replaces the video rather than
		// adding another player.
		for(SimpleVideoActivityPlugin plugin:activity.getPlugins(SimpleVideoActivityPlugin.class)){
			plugin.play(path);
			return;
		}
		SimpleVideoActivityPlugin plugin = new SimpleVideoActivityPlugin();
		activity.registerPlugin(plugin);
		plugin.play(path);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags seek; the programmatic setProgress calls in updateUI also fire this
		// callback and must not move playback.
		if(fromUser){
			mVideoView.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		interruptBottomAnima();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		resetBottomAnima();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Run through the video view's queue; the bar's max becomes the duration in milliseconds,
		// matching the positions later passed to setProgress.
		mVideoView.post(new Runnable() {
			
			@Override
			public void run() {
				mProgressBar.setVisibility(View.GONE);
				int duration = mVideoView.getDuration();
				mTvTotleTime.setText(formatTime(duration));
				mSeekBar.setMax(duration);
				mSeekBar.post(mTimeRunnable);
			}
		});
		mp.setOnInfoListener(this);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.w("onInfo", "info:what=" + what + "...extra=" + extra);
		// The spinner is shown for code 701 and hidden for 702; every code returns false.
		if(what == 701){
			mProgressBar.setVisibility(View.VISIBLE);
		}
		else if(what == 702){
			mProgressBar.setVisibility(View.GONE);
		}
		else if(what == 1){
			if(extra == -1004){
				return false;
			}
		}
		
		return false;
	}

	
	@Override
	public void onCompletion(MediaPlayer mp) {
		mSeekBar.removeCallbacks(mTimeRunnable);
		// After a one-second delay the bar is filled to its max, so it ends full even if the last
		// position read falls short of the duration.
		mSeekBar.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updateUI();
				mSeekBar.setProgress(mSeekBar.getMax());
			}
		}, 1000);
		if(mOnVideoStatusListener != null){
			mOnVideoStatusListener.onCompletion(this);
		}
	}
	
	public void showBottom(){
		mLayoutBottom.setVisibility(View.VISIBLE);
		mLayoutBottom.removeCallbacks(bottom);
	}
	
	public void hideBottom(){
		mLayoutBottom.setVisibility(View.GONE);
		mLayoutBottom.removeCallbacks(bottom);
	}
	
	public boolean isBottomShown(){
		return mLayoutBottom.isShown();
	}

    @Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mActivity.showYesNoDialog(R.string.sure, 0, R.string.gallery_video_error, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActivity.finish();
			}
		});
		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onTounchToggle(boolean next) {
		// The next argument is not used; the bar's current visibility decides the toggle.
		if(isBottomShown()){
			hideBottom();
		}
		else{
			showBottom();
		}
		if(mOnToggleShownListener != null){
			mOnToggleShownListener.onToggleShown(isBottomShown());
		}
	}
}
