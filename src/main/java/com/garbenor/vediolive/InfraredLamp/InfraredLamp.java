/*
 * Activity plugin that shows an infrared lamp brightness bar and drives the lamp. On attach it
 * binds the vertical seek bar and label and starts an InfraredLampCheck. It also registers a
 * receiver for four hardware broadcasts. Those broadcasts, onResume and camera open or close all
 * ask the checker to re-read the lamp state. The checker answers through infraredLampOpened, which
 * stores the state in the activity intent and, on the X1 device only, shows or hides the control.
 * Moving the bar sends the percentage to the lamp by reflection and slides a label along the bar.
 * onDestroy unregisters the receiver, then releases the checker.
 */
package com.garbenor.vediolive.InfraredLamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.camera.CameraActivityPlugin;
import com.garbenor.camera.XCamera;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.util.XbLog;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;
import com.garbenor.videolive.X1App;
import com.garbenor.videolive.view.VerticalSeekBar;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import java.lang.reflect.Method;

public class InfraredLamp extends ActivityPlugin<BaseActivity> implements InfraredLampCheck.InfraredLampChangeListener, SeekBar.OnSeekBarChangeListener, CameraActivityPlugin {
	static final String tag = "InfraredLamp";
	VerticalSeekBar redPb;
	View red ;
	private InfraredLampCheck infraredlampcheck;
	
	/**
	 * Any of these four actions leads to the same re-check; the action itself is never inspected.
	 */
	private static final String CAM_ICUT_up = "com.garbenor.xdeamon.hardware.CAM_ICUT.up";
	private static final String CAM_ICUT_down = "com.garbenor.xdeamon.hardware.CAM_ICUT.down";
	private static final String LIGHT_down = "com.garbenor.xdeamon.hardware.LIGHT.down";
	private static final String LIGHT_up = "com.garbenor.xdeamon.hardware.LIGHT.up";
	/**
	 * Kept in a field so onDestroy can unregister the same instance.
	 */
	private BroadcastReceiver receiver;

	TextView mTvPb;
	int mHeight;
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		red = activity.findViewById(R.id.red);
		redPb = (VerticalSeekBar) activity.findViewById(R.id.redPb);
		redPb.setOnSeekBarChangeListener(this);
		
		// Pixel distance the label travels between 0 and 100 percent: 200 dip minus 15 dip.
		mHeight = SystemUtils.dipToPixel(activity, 200) - SystemUtils.dipToPixel(activity, 15);
		mTvPb = (TextView) activity.findViewById(R.id.tvPb);
		// Starts the checker's thread, which must be released in onDestroy.
		infraredlampcheck = new InfraredLampCheck(activity);
		infraredlampcheck.init();
		
		// re-check the lamp state whenever the hardware daemon reports a change
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,Intent intent) {
				infraredlampcheck.startCheck();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(CAM_ICUT_down);
		filter.addAction(CAM_ICUT_up);
		filter.addAction(LIGHT_down);
		filter.addAction(LIGHT_up);
		activity.registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The lamp may have changed while the activity was paused, so resuming starts a new check.
		infraredlampcheck.startCheck();
	};
	

	@Override
	public void infraredLampOpened(boolean bOpened) {
		// The state is written to the intent under red_opened on every device; the view changes
		// only on X1.
		mActivity.getIntent().putExtra("red_opened", bOpened);
		if(VedioLiveApplication.isDevice(X1App.Device.X1)){
			if(bOpened){
				resetRed();
				red.setVisibility(View.VISIBLE);
			}else{
				red.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is removed first, so no broadcast can reach the checker after it has been
		// released.
		mActivity.unregisterReceiver(receiver);
		infraredlampcheck.release();
		super.onDestroy();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress 0 is ignored, so the lamp is never sent 0 from here and the label stays where
		// it was.
		if(progress > 0)
			setRedProgress(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		showProgress();
	}	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		hideProgress();
	}
	
	public void setRedProgress(int progress) {
		try {
			mTvPb.setText(progress + "%");
			// Moves the label up by the given share of mHeight; the multiply comes before the
			// integer divide. Example: mHeight 370 px at 40 percent gives -148 px.
			ViewHelper.setTranslationY(mTvPb,-mHeight*progress/100);
			
			XbLog.i(tag, "OpenLed start");
			// the lamp driver is only available on the device firmware, so it is called by reflection
			Class<?> infrared = Class.forName("com.android.infraredlamp.Infrared");
			Method openLed = infrared.getDeclaredMethod("OpenLed", new Class[] { Integer.TYPE });
			Object[] args = new Object[1];
			args[0] = Integer.valueOf(progress );
			openLed.invoke(infrared, args);
			XbLog.i(tag, "OpenLed end");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void resetRed(){
		// Puts the bar at 50 each time the lamp is reported open.
		redPb.setProgress(50);
	}
	
	public void showProgress(){
		mTvPb.setVisibility(View.VISIBLE);
	}
	
	public void hideProgress(){
		mTvPb.setVisibility(View.GONE);
	}

	@Override
	public void onCameraOpend(XCamera camera) {
		// Camera open and close both clear the stored state and hide the control, then ask the
		// checker to look again.
		mActivity.getIntent().putExtra("red_opened", false);
		infraredLampOpened(false);
		infraredlampcheck.startCheck();
	}

	@Override
	public void onCameraClosed() {
		mActivity.getIntent().putExtra("red_opened", false);
		infraredLampOpened(false);
		infraredlampcheck.startCheck();
	}
}
