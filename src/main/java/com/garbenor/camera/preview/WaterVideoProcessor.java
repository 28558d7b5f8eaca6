/*
 * Stamps a watermark onto each frame's YUV bytes as a VideoProcessor. init builds a YUVWater sized
 * and rotated from the recorder, using the adapter that was set or a SimpleWaterViewAdapter by
 * default. processData sets the colour layout for each frame and then applies the watermark, and
 * release stops it. An adapter set after init takes effect only at the next init.
 */
package com.garbenor.camera.preview;

import com.garbenor.media.video.VideoCodec;
import com.garbenor.media.video.VideoFrame;
import com.garbenor.media.video.YUVWater;

public class WaterVideoProcessor implements PreviewVideoRecorder.VideoProcessor{
	
	YUVWater mVideoWater;
	YUVWater.WaterViewAdapter mWaterViewAdapter;
	
	@Override
	public void init(PreviewVideoRecorder recoder) {
		mVideoWater = new YUVWater(recoder.getWidth(),recoder.getHeight(),recoder.getRotation());
		if(mWaterViewAdapter == null){
			mWaterViewAdapter = new YUVWater.SimpleWaterViewAdapter();
		}
		mVideoWater.setWaterViewAdapter(mWaterViewAdapter);
	}
	
	public WaterVideoProcessor setWaterViewAdapter(YUVWater.WaterViewAdapter adapter){
		mWaterViewAdapter = adapter;
		return this;
	}
	
	public YUVWater.WaterViewAdapter getWaterViewAdapter(){
		return mWaterViewAdapter;
	}
	
	@Override
	public void processData(VideoFrame data) throws Exception {
		// Frames that arrive before init pass through untouched.
		if(mVideoWater != null){
			// 2 selects semi-planar YUV420, 1 planar
			mVideoWater.setColorFormat(VideoCodec.is420sp(data.colorFormat) ? 2 : 1);
			mVideoWater.addYUVWater(data.data);
		}
	}
	
	@Override
	public void release() {
		if(mVideoWater != null){
			mVideoWater.stopWater();
		}
	}
}
