/*
 * Screen that shows the stored camera and video-live options and writes back each change the user
 * makes. onCreate first sets the switches and radio buttons from the stored values and only then
 * attaches listeners, so restoring the state triggers no writes or broadcasts. Each listener
 * stores the new value and then sends a broadcast on one shared action. The extra's key names the
 * setting that changed. The bit rate is picked from a dialog and is only stored; no broadcast is
 * sent for it.
 */
package com.garbenor.videolive.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.common.menu.Menu;
import com.garbenor.common.menu.MenuItemAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;

import java.util.ArrayList;
import java.util.List;

public class VideoLiveSettingsActivity extends BaseActivity{


	private RadioGroup mRadioGroup;
	private RadioButton mRadio200;
	private RadioButton mRadio800;
	private RadioButton mRadio1600;
	private Switch mSwitchSound;
	private Switch mSwitch30;
	private Switch mSwitchWater;
	private RadioButton mRadio720;
	private RadioButton mRadio1080;
	private RadioButton mRadioPreview;
	private RadioButton mRadioLocal;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemUtils.setPaddingLeft(getButtonBack(), 20);
		
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		mRadio200 = (RadioButton) findViewById(R.id.radio200);
		mRadio800 = (RadioButton) findViewById(R.id.radio800);
		mRadio1600 = (RadioButton) findViewById(R.id.radio1600);
		mSwitchSound = (Switch) findViewById(R.id.switchSound);
		mSwitch30 = (Switch) findViewById(R.id.switch_30);
		mSwitchWater = (Switch) findViewById(R.id.switchWater);
		mRadio720 = (RadioButton) findViewById(R.id.radio720);
		mRadio1080 = (RadioButton) findViewById(R.id.radio1080);
		
		mSwitchSound.setChecked(XCameraSettings.soundEnable());
		mSwitch30.setChecked(VideoLiveSettings.sound30Enable());
		mSwitchWater.setChecked(VideoLiveSettings.isCameraWaterOn());
		
		// Only the three sizes below map to a radio button; any other stored size leaves the whole
		// group unchecked.
		String pixel = VideoLiveSettings.getPictureSize();
		if ("1920x1152".equals(pixel)) {
			mRadio200.setChecked(true);
		} else if ("5120x3072".equals(pixel)) {
			mRadio1600.setChecked(true);
		} else if ("3600x2160".equals(pixel)) {
			mRadio800.setChecked(true);
		}

		
		// As with the picture size, a stored size other than these two leaves no video radio
		// checked.
		String video = VideoLiveSettings.getVideoSize();
		if ("1280x720".equals(video)) {
			mRadio720.setChecked(true);
		} else if ("1920x1080".equals(video)) {
			mRadio1080.setChecked(true);
		}
		
		// The preference is written before the broadcast, so a receiver that reads the settings
		// sees the new value.
		mSwitchSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 开启/关闭声音
				VideoLiveSettings.switchSound(isChecked);
				onSoundSettingsChanged();
			}

		});
		mSwitch30.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VideoLiveSettings.switch30Sound(isChecked);
				// The extra key here is "sound_30", not the preference key Video_Remind_30, so
				// receivers must look for "sound_30".
				onSettingsChanged("sound_30", isChecked);
			}

		});
		
		// Each radio id stores one fixed size string and broadcasts that same string under the
		// "pixel" extra; for example, radio800 stores and sends "3600x2160".
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio200) {
					VideoLiveSettings.setPictureSize("1920x1152");
					onPixelSettingsChanged("1920x1152");
				} else if (checkedId == R.id.radio800) {
					VideoLiveSettings.setPictureSize("3600x2160");
					onPixelSettingsChanged("3600x2160");
				} else if (checkedId == R.id.radio1600) {
					VideoLiveSettings.setPictureSize(
                            "5120x3072");
					onPixelSettingsChanged("5120x3072");
				}
			}

		});
		
		((RadioGroup)findViewById(R.id.radioGroupVideo)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio720) {
					VideoLiveSettings.setVideoSize("1280x720");
					onVideoSettingsChanged("1280x720");
				} else if (checkedId == R.id.radio1080) {
					VideoLiveSettings.setVideoSize("1920x1080");
					onVideoSettingsChanged("1920x1080");
				}
			}

		});
		
		
		mSwitchWater.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VideoLiveSettings.switchWater(isChecked);
				// Unlike the 30 sound switch, this extra reuses the preference key Video_Water as
				// its key.
				onSettingsChanged(VideoLiveSettings.Video_Water, isChecked);
			}
		});
		
		initBitRate();
	}
	
	@SuppressLint("NewApi")
	public void onSoundSettingsChanged() {
		boolean isOpen = mSwitchSound.isChecked();
		// Every broadcast here uses this action, so receivers tell the settings apart by which
		// extra is present ("sound", "pixel", "video", "video_way" or a key passed to
		// onSettingsChanged).
		Intent intent = new Intent("com.garbenor.waiqing.vediolive.settings");
		intent.putExtra("sound", isOpen);
		sendBroadcast(intent);
	}

	/**
	 * The boolean and String overloads differ only in the extra's type; the caller picks the key.
	 */
	public void onSettingsChanged(String type,boolean value) {
		Intent intent = new Intent("com.garbenor.waiqing.vediolive.settings");
		intent.putExtra(type, value);
		sendBroadcast(intent);
	}
	public void onSettingsChanged(String type,String value) {
		Intent intent = new Intent("com.garbenor.waiqing.vediolive.settings");
		intent.putExtra(type, value);
		sendBroadcast(intent);
	}

	public void onPixelSettingsChanged(String pixelSettings) {
		Intent intent = new Intent("com.garbenor.waiqing.vediolive.settings");
		intent.putExtra("pixel", pixelSettings);
		sendBroadcast(intent);
	}
	
	public void onVideoSettingsChanged(String videoSettings) {
		Intent intent = new Intent("com.garbenor.waiqing.vediolive.settings");
		intent.putExtra("video", videoSettings);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends the given way under the "video_way" extra; it does not store the value itself.
	 */
	public void onVideoWayChanged(String newWay) {
		Intent intent = new Intent("com.garbenor.waiqing.vediolive.settings");
		intent.putExtra("video_way", newWay);
		sendBroadcast(intent);
	}
	
	/**
	 * Shows the stored "video_bitrate" value, "6" when unset, as that number followed by the
	 * x_double string. Clicking the row opens a dialog built from the same captured menu list each
	 * time.
	 */
	public void initBitRate() {
		final TextView tvRate = (TextView) findViewById(R.id.bitRate);
		final List<Menu> menus = listBitRate();
		String curRate = XCameraSettings.readStringSetting("video_bitrate", "6");
		tvRate.setText(formatRate(curRate));
		
		findViewById(R.id.layoutBitRate).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
				MenuItemAdapter adapter = new MenuItemAdapter(getDialogContext());
				adapter.addAll(menus);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Guards against a click index outside the menu list; out-of-range clicks
						// change nothing.
						if(menus.size() > which){
							// The stored value is the menu's getStringId(), and the label is
							// rebuilt from it with formatRate so both stay in step.
							String rate = menus.get(which).getStringId();
							XCameraSettings.setStringSetting("video_bitrate", rate);
							tvRate.setText(formatRate(rate));
						}
					}
				});
				builder.create().show();
			}
		});
	}
	
	public String formatRate(String count) {
		return count + getString(R.string.x_double);
	}
	
	/**
	 * i is incremented before use, so the list holds ten entries with ids 1 to 10, and none with
	 * 0.
	 */
	public List<Menu> listBitRate() {
		List<Menu> menus = new ArrayList<Menu>();
		int i = 0;
		while (i < 10) {
			i ++;
			menus.add(new Menu(i, formatRate("" + i)));
		}
		return menus;
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mAddBackButton = true;
		baseAttribute.mTitleTextStringId = R.string.x_recorder_settings_title;
		baseAttribute.mActivityLayoutId = R.layout.x_recorder_settings;
	}
	
}
