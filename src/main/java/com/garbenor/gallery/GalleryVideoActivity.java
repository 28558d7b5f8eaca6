/*
 * Plays one video full-screen. The file path comes from the "data_path" extra or, failing that,
 * the path of the intent's data URI, and without either the activity finishes at once. It
 * registers gesture, video and sensor plugins, starts playback, and titles the screen with the
 * time the video was taken. A single tap toggles the title bar through the video plugin's
 * listener. The delete button only reports a confirmed delete to the caller as RESULT_OK and
 * deletes nothing itself. Finishing playback closes the screen, and system-UI visibility changes
 * slide the title bar by the status-bar height.
 */
package com.garbenor.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.gallery.R;
import com.nineoldandroids.animation.ObjectAnimator;
import com.garbenor.core.BaseActivity;
import com.garbenor.gallery.video.VideoSensorActivityPlugin;
import com.garbenor.utils.DateFormatUtils;
import com.garbenor.utils.GalleryUtils;
import com.garbenor.utils.ViewUtils;

import java.io.File;

public class GalleryVideoActivity extends BaseActivity implements SimpleVideoActivityPlugin.OnVideoStatusListener, View.OnClickListener,View.OnSystemUiVisibilityChangeListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extra takes precedence, and the URI path is used only when the extra is absent.
		String dataPath = getIntent().getStringExtra("data_path");
		if(dataPath == null){
			final Uri uri = getIntent().getData();
			if(uri != null){
				dataPath = uri.getPath();
			}
		}
        // Returns before any window, plugin or view setup, so a screen with no video never starts
        // playing.
        if(dataPath == null){
        	finish();
        	return;
        }
		ViewUtils.setTranslucentStatus(this);
		ViewUtils.setSystemUiVisibility(this,View.SYSTEM_UI_FLAG_FULLSCREEN);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
		
		registerPlugin(new GestureDetectorActivityPlugin());
		SimpleVideoActivityPlugin plugin = new SimpleVideoActivityPlugin()
				.setOnVideoStatusListener(this);
		registerPlugin(plugin);
		registerPlugin(new VideoSensorActivityPlugin());
		
		plugin.play(dataPath);
		
		final View layoutTitle = findViewById(R.id.layoutTitle);
		final TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		final TextView tvSubtitle = (TextView)findViewById(R.id.tvSubTitle);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		View btnRight = findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		// Delete is shown unless the caller passes "can_delete" as false.
		ViewUtils.setViewVisiable(btnRight, canDelete());
		
		// The extra is in milliseconds and is turned into seconds. For example, 1500000 becomes
		// 1500. A missing extra gives 0, so the file's lastModified is used instead, and it is 0
		// again if the file does not exist.
		long taken = getIntent().getLongExtra("date_taken", 0) / 1000;
		if(taken == 0){
		    File targetFile = new File(dataPath);
		    taken = targetFile.lastModified() / 1000L;
		}
		// Both formatters receive seconds, one giving the main title and the other the
		// year-to-minute subtitle.
		String longTime = DateFormatUtils.format(taken, DateFormatUtils.getHm());
        String shortTime = GalleryUtils.formatYMdHm(taken);
        tvTitle.setText(longTime);
        tvSubtitle.setText(shortTime);
		
		plugin.setOnToggleShownListener(new SimpleVideoActivityPlugin.OnToggleShownListener() {
			
			@Override
			public void onToggleShown(boolean bShown) {
				if(bShown){
					ViewUtils.setViewVisiable(layoutTitle, true);
				}else{
					ViewUtils.setViewVisiable(layoutTitle, false);
				}
				// Reapplied after every toggle so the status bar stays hidden whether the title is
				// shown or not.
				ViewUtils.setSystemUiVisibility(GalleryVideoActivity.this, View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		});
	}
	
	/**
	 * True only when no system-UI flag is set at all, since any flag makes the value differ from
	 * SYSTEM_UI_FLAG_VISIBLE.
	 */
	public boolean isSystemUiVisible(){
		return getWindow().getDecorView().getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mHasTitle = false;
		attribute.mActivityLayoutId = R.layout.gallery_activity_video;
	}

	/**
	 * The pause, start and play callbacks are required by OnVideoStatusListener but need no action
	 * here.
	 */
	@Override
	public void onPause(SimpleVideoActivityPlugin plugin) {
		
	}

	@Override
	public void onStart(SimpleVideoActivityPlugin plugin) {
		
	}

	@Override
	public void onPlay(SimpleVideoActivityPlugin plugin) {
		
	}

	@Override
	protected void onDestroy() {
		// View.GONE is not SYSTEM_UI_FLAG_VISIBLE, so this takes the else branch and slides the
		// title back to offset 0 before teardown.
		onSystemUiVisibilityChange(View.GONE);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btnBack){
			onBackPressed();
		}else if(id == R.id.btnRight){
			showYesNoDialog(R.string.delete,R.string.cancel,R.string.gallery_delete_media_tip,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						// The empty result intent only tells the caller that deletion was
						// confirmed.
						Intent data = new Intent();
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				}
			}).setCanceledOnTouchOutside(false);
		}
	}
	
	public boolean canDelete(){
		return getIntent().getBooleanExtra("can_delete", true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCompletion(SimpleVideoActivityPlugin plugin) {
		// Ending playback closes the player without returning a result.
		finish();
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		View layoutTitle = findViewById(R.id.layoutTitle);
		// When the system UI appears, the title slides down by the status-bar height over 200 ms
		// so it sits below the bar. Otherwise it slides back to 0.
		if(visibility == View.SYSTEM_UI_FLAG_VISIBLE){
			ObjectAnimator.ofFloat(layoutTitle, "translationY", 0, ViewUtils.getStatusBarHeight()).setDuration(200).start();
		}else{
			ObjectAnimator.ofFloat(layoutTitle, "translationY", ViewUtils.getStatusBarHeight(),0).setDuration(200).start();
		}
		
	}
}
