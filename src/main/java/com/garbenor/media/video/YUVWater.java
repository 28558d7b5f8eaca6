/*
 * Renders a watermark View into a bitmap, converts it to the frames' YUV layout, and stamps its
 * brightest luma bytes onto each frame along the edge picked by the rotation. Callers set size,
 * rotation, colour format and a WaterViewAdapter first, because waterBitmap builds the view
 * through the adapter and sizes it from mWidth, mHeight and mRotation. The cached mWaterYUV and
 * its dimensions are refreshed by addYUVWater once 999 ms have passed, or by the main-thread timer
 * that runWater starts. stopWater cancels that timer and drops the cache.
 */
package com.garbenor.media.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.meida.utils.DateFormatUtils;
import com.garbenor.meida.utils.MediaLog;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;

public class YUVWater {

	final static String Tag="VideoWater";
	
	/**
	 * These values choose the watermark buffer's layout and select which YUVUtil builder rgb2YUV
	 * calls.
	 */
	public final static int ColorFormat_420P = 1;
	public final static int ColorFormat_420SP= 2;
	public final static int ColorFormat_NV21 = 3;
	
	int mWidth;
	int mHeight;
	int mRotation;
	int mColorFormat;
	
	byte[]mWaterYUV;
	int mWaterWidth;
	int mWaterHeight;
	
	/**
	 * Milliseconds of the last refresh; 0 forces a refresh on the next addYUVWater call.
	 */
	long time;
	
	View mWaterView;
	
	public YUVWater(){}
	
	public YUVWater(int width,int height,int rotation){
		mWidth=width;
		mHeight=height;
		mRotation=rotation;
	}
	
	public void setSize(int width,int height){
		mWidth=width;
		mHeight=height;
	}
	
	public void setRotation(int rotation){
		mRotation=rotation;
	}
	
	public void setColorFormat(int colorformat){
		mColorFormat=colorformat;
	}
	
	public void addYUVWater(byte[] yuv){	
		final long currenttime = System.currentTimeMillis();
		// Rebuilds the watermark about once a second so its time text advances. The first call
		// always rebuilds because time starts at 0.
		if(currenttime-time>=999){
			waterYUV();
			time=currenttime;
		}
		
		waterYUV(yuv, this.mWidth, this.mHeight, mWaterYUV, this.mWaterWidth, this.mWaterHeight,mRotation);
	}

	/**
	 * Reads only the luma bytes at the start of waterYuv, one per pixel of the strip. A frame byte
	 * is set only where the watermark byte is 0xff ((byte)0xffff narrows to the same bits), so
	 * darker and transparent pixels leave the frame as it was. The watermark row length must equal
	 * width for rotations 0 and 180 and height for 90 and 270, as waterBitmap arranges. Any other
	 * rotation value writes nothing.
	 */
	public static void waterYUV(byte[]dstYuv,int width,int height,byte[]waterYuv,int waterwidth,int waterheight,int rotation){
		int n = 0;
		int tempPos;
		if (rotation == 0) {
			for (int j = (height - waterheight); j < height; j++) {
				for (int i = 0; i < width; i++) {
					if (waterYuv[n++] == (byte) 0xffff)
						dstYuv[j * width + i] = (byte) 0xffff;
				}
			}
		} else if (rotation == 90) {
			// Rotation 90: each watermark row runs up column i from the bottom. tempPos equals
			// (j-1)*width+i, so width 640, i 639 and j 480 give 307199, the last pixel.
			for (int i = (width - waterheight); i < width; i++) {
				for (int j = height; j > 0; j--) {
					tempPos = j * width - (width - i);
					if (waterYuv[n++] == (byte) 0xffff)
						dstYuv[tempPos] = (byte) 0xffff;
				}
			}
		} else if (rotation == 180) {
			// Rotation 180: tempPos reduces to waterheight*width-n-1, so the watermark is written
			// backwards into the top waterheight rows, and its first byte lands at the end of that
			// strip.
			final int top = height - waterheight;
			for (int j = top; j < height; j++) {
				for (int i = width; i > 0; i--) {
					tempPos = (height - top) * width - n - 1;
					if (waterYuv[n++] == (byte) 0xffff)
						dstYuv[tempPos] = (byte) 0xffff;
				}
			}
		} else if (rotation == 270) {
			// Rotation 270: the column is width-1-i, which covers the leftmost waterheight
			// columns, with each watermark row running down from row 0.
			for (int i = (width - waterheight); i < width; i++) {
				for (int j = 0; j < height; j++) {
					tempPos = j * width + width - 1 - i;
					if (waterYuv[n++] == (byte) 0xffff)
						dstYuv[tempPos] = (byte) 0xffff;
				}
			}
		}
	}
	
	Handler mMainHandler=XApplication.getMainThreadHandler();
	
	public void runWater(){
		waterYUV();
		// Removing the callback first keeps repeated runWater calls from stacking a second 999 ms
		// loop.
		mMainHandler.removeCallbacks(mTimeRunnable);
		mMainHandler.postDelayed(mTimeRunnable, 999);
	}
	
	public void stopWater(){
		time=0;
		mMainHandler.removeCallbacks(mTimeRunnable);
		mWaterYUV=null;
	}
	
	Runnable mTimeRunnable=new Runnable() {
		@Override
		public void run() {
			synchronized (mWaterYUV) {
				waterYUV();
			}
			
			mMainHandler.postDelayed(this, 999);
		}
	};

	public void waterYUV(){
		// The buffer length is w*h*1.5, which is a whole number because waterBitmap makes h even,
		// and the buffer is reused while that size is unchanged. Width and height are stored
		// before the try, and any failure inside it is only printed.
		final Bitmap bitmap = waterBitmap();
		this.mWaterWidth=bitmap.getWidth();
		this.mWaterHeight=bitmap.getHeight();
		try {
			final int colorwidth = this.mWaterWidth;
			final int colorheight = mWaterHeight;
			final double half = 1.5;
			final int watermarklength = (int) (colorwidth * colorheight * half);

			if(mWaterYUV==null||watermarklength!=mWaterYUV.length){
				mWaterYUV=new byte[watermarklength];
			}

			final int[] waterArgb = new int[this.mWaterWidth * this.mWaterHeight];
			bitmap.getPixels(waterArgb, 0, this.mWaterWidth, 0, 0,this.mWaterWidth, this.mWaterHeight);
			// The pixels are already copied out, so the bitmap is released before conversion.
			bitmap.recycle();
			rgb2YUV(waterArgb, mWaterYUV, this.mWaterWidth, this.mWaterHeight,this.mColorFormat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void rgb2YUV(int[]waterArgb,byte[]waterYuv,int waterWidth,int waterHeight,int colorFormat){
		// An unknown format leaves waterYuv untouched.
		if (colorFormat == ColorFormat_420SP)// 420SP其实是NV12
			YUVUtil.rgb2YUV420SP(waterYuv, waterArgb, waterWidth,waterHeight);
		else if(colorFormat==ColorFormat_420P)
			YUVUtil.rgb2YUV420(waterYuv, waterArgb, waterWidth,waterHeight);
		else if(colorFormat==ColorFormat_NV21)
			YUVUtil.rgb2NV21(waterYuv, waterArgb, waterWidth, waterHeight);
	}
	
	public interface WaterViewAdapter{
		public View getView(View old,float scale);
	}
	
	public static class SimpleWaterViewAdapter implements WaterViewAdapter{

		@Override
		public View getView(View old, float scale) {
			// Reuses the given view if there is one. All three text sizes are set to 20 px times
			// scale, and only the info line receives text, the current time formatted by
			// DateFormatUtils.
			XApplication application = XApplication.getApplication();
            View view;
            if(old != null){
                view = old;
            }else{
                view = SystemUtils.inflate(application, R.layout.common_watermark);
            }
			TextView tvcode=(TextView)view.findViewById(R.id.tvCode);
			TextView tvinfo=(TextView)view.findViewById(R.id.tvInfo);
			TextView tvlocation=(TextView)view.findViewById(R.id.tvLocation);
			tvcode.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20*scale);
			tvinfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20*scale);
			tvlocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20*scale);
			tvinfo.setText(DateFormatUtils.getBarsYMdHms().format(XApplication.getFixSystemTime()));
			view.setPadding(10,0,10,10);
			return view;
		}
		
	}
	
	WaterViewAdapter mWaterViewAdapter;
	
	public YUVWater setWaterViewAdapter(WaterViewAdapter wateradapter){
		mWaterViewAdapter=wateradapter;
		return this;
	}
	
	public YUVWater setSimpleWaterViewAdapter(){
		return setWaterViewAdapter(new SimpleWaterViewAdapter());
	}
	
	public Bitmap waterBitmap(){
		// Scales against a 480x800 reference; for 720x1280 the scale is min(720/480, 1280/800) =
		// min(1.5, 1.6) = 1.5.
		float result=Math.min(Math.min(this.mWidth, this.mHeight)/480f, Math.max(this.mWidth, this.mHeight)/800f);
		View waterview =getWater(this.mWaterView,result);
		// Width is forced to the frame side the watermark runs along, matching the row length
		// waterYUV walks. The height is unspecified, so the view takes its natural height.
		waterview.measure(View.MeasureSpec.makeMeasureSpec(mRotation%180==0?mWidth:mHeight, View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		waterview.layout(0,0, waterview.getMeasuredWidth(), waterview.getMeasuredHeight());
		final int w=waterview.getMeasuredWidth();
		int h=waterview.getMeasuredHeight();
		// An even height keeps the chroma rows whole and makes w*h*1.5 a whole number.
		if(h%2!=0){
			h+=1;
		}
		Bitmap bitmap=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(bitmap);				
		// The transparent background converts to Y 0, so waterYUV never copies it onto the frame.
		tempCanvas.drawColor(0x00000000);
		waterview.draw(tempCanvas);
		return bitmap;
	}
	
	protected View getWater(View old,float scale){
		return mWaterViewAdapter.getView(old, scale);
	}
	
	public static Bitmap rotateBitmap(Bitmap bitmap,int degrees){
		try {
			
			final int w = bitmap.getWidth();
			final int h = bitmap.getHeight();
			
			Matrix matrix=new Matrix();
			
			// Rotates about the bitmap's centre; on any failure the error is logged and null is
			// returned.
			matrix.setRotate(degrees, w/2, h/2);
			return Bitmap.createBitmap(bitmap, 0, 0, w, h,matrix,false);
		} catch (Exception e) {
			e.printStackTrace();
			MediaLog.i(Tag, "rotateBitmap exception:"+e.getMessage());
		}
		
		
		
		return null;
	}
}
