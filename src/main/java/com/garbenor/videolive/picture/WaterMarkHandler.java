/*
 * Burns a text watermark into a captured JPEG and helps save the result. addWaterMark decodes the
 * bytes and has the registered WaterBmpProvider fill an inflated overlay layout. It renders that
 * layout to a bitmap, draws it near the bottom of the photo, then may downscale to the configured
 * picture size. A provider must be set before addWaterMark is called. SaveBitmapRunnable writes a
 * bitmap to a path and then recycles it; SaveFinishRunnable only carries a path for subclasses.
 */
package com.garbenor.videolive.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;
import com.garbenor.videolive.utils.XUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class WaterMarkHandler{
	
	static final String tag = "WaterMarkHandler";
	
	public static interface WaterBmpProvider{
		public void onDrawWaterBmp(View v,Bitmap bmpTaked,float scale);
	}
	
	private WaterBmpProvider mWaterBmpProvider;
	
	public WaterMarkHandler setWaterBmpProvider(WaterBmpProvider p){
		mWaterBmpProvider = p;
		return this;	
	}
	
	public WaterBmpProvider getWaterBmpProvider(){
		return mWaterBmpProvider;
	}
	
	private final static SimpleDateFormat df = new SimpleDateFormat("y-M-d HH:mm", Locale.CHINA);  

	/**
	 * SimpleDateFormat is not thread-safe, so the shared instance is only used inside this
	 * synchronized method.
	 */
	public static synchronized String formatTime(){
		return df.format(new Date());
	}
	
	/**
	 * On success this returns the scaled copy and recycles src. On OutOfMemoryError it requests
	 * garbage collection and retries once; if that also fails it returns src unrecycled, so
	 * callers always get a usable bitmap.
	 */
	public static Bitmap createScaledBitmap(Bitmap src,int dstWidth,int dstHeight){
		{
			try {
				Bitmap desBitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
				src.recycle();
				return desBitmap;
			} catch (OutOfMemoryError e) {
				System.gc();
				try {
					Bitmap desBitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
					src.recycle();
					return desBitmap;
				} catch (OutOfMemoryError e2) {
					System.gc();
				}
			}
		}
		return src;
	}
	
	/**
	 * Returns a Bitmap when watermarking succeeds, or the original byte array if any step runs out
	 * of memory, so callers must check the result's type.
	 */
	public Object addWaterMark(byte[] data) {
		//用于控制添加水印过程中出现的异常，如处理过程中出现OOM，则直接保存无水印图
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the image dimensions, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			final int width = options.outWidth;
			final int height = options.outHeight;
			options.inJustDecodeBounds = false;
			
			Bitmap bmpTemp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			
			// Relates photo size to screen size: a 3000x4000 photo on a 1080-pixel-wide screen
			// gives 3000/1080 ≈ 2.78. The provider and the padding use this to enlarge the
			// overlay.
			float scale = (float)Math.min(width, height) / XApplication.getScreenWidth();
			
			XbLog.i(tag, "addWater start");
			XApplication app = XApplication.getApplication();
			View vLayer = SystemUtils.inflate(app, R.layout.common_watermark); 
			mWaterBmpProvider.onDrawWaterBmp(vLayer,bmpTemp,scale);
			
			// The overlay is measured at exactly the photo's width with unconstrained height, so
			// its height follows the text it holds.
			int measureWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
			int measureheight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			vLayer.measure(measureWidth, measureheight);
			vLayer.layout(0, 0, vLayer.getMeasuredWidth(), vLayer.getMeasuredHeight());      
			// 创建可用来进行绘图的内存图像。
			int layerWidth = vLayer.getMeasuredWidth();
			int layerHeight = vLayer.getMeasuredHeight();
			Bitmap bmpLayer = Bitmap.createBitmap(layerWidth, layerHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvasLayer = new Canvas(bmpLayer);
			vLayer.draw(canvasLayer);
			
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			Bitmap dstBitmap = null;
		    // RGB_565 drops alpha and uses half the memory of ARGB_8888. The photo is copied in
		    // first so the overlay is drawn on top of it.
		    dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas c = new Canvas(dstBitmap);
			c.drawBitmap(bmpTemp, 0, 0, paint);
			
			Rect rect = new Rect();
			int padding = (int)(SystemUtils.dipToPixel(app, 6) * scale);
			// The overlay is centred but kept at least padding from each side and padding above
			// the bottom edge. When the layout takes the full width of 3000, left becomes padding
			// and right becomes 3000 minus padding, so the overlay is squeezed into the padded
			// band.
			rect.left = Math.max((width - layerWidth) / 2,padding);
			rect.right = Math.min(rect.left + layerWidth, width - padding);
			rect.top = Math.max(height -  padding - layerHeight,0);
			rect.bottom = Math.min(rect.top + layerHeight, height);
			c.drawBitmap(bmpLayer, null, rect, paint);
			
			bmpLayer.recycle();
			
			if(dstBitmap != null){
				bmpTemp.recycle();
				bmpTemp = dstBitmap;
			}
			
			String size = XCameraSettings.getPictureSize();
			if(size != null){
				int wh[] = XUtils.parseSize(size);
				// Resizing is only attempted when a picture size is configured and its pixel count
				// differs from the photo's.
				if(wh.length > 0 && width * height != wh[0] * wh[1]){
					int partWidth = wh[0];
					int partHeight = wh[1];
					// Swaps the configured size for portrait photos. A 3000x4000 photo with
					// setting 1600x1200 gets 1200x1600; both ratios are 0.75, so the photo is
					// scaled to 1200x1600.
					if (width < height && partHeight < partWidth) {
						partWidth = wh[1];
						partHeight = wh[0];
					}
					if (Math.abs((float) width / height - (float) partWidth / partHeight) < 0.0003f) {// 长宽比相同，表示此比例的图片被选中了
						bmpTemp = createScaledBitmap(bmpTemp, partWidth, partHeight);
					}
				}
			}
			return bmpTemp;
		} catch (OutOfMemoryError e) {
			return data;
		}
	}
	
	public String newFileName(){
		return UUID.randomUUID().toString() + ".jpg";
	}
	
	public static class SaveBitmapRunnable implements Runnable{
		Bitmap mBitmap;
		String mSavePath;
		
		public SaveBitmapRunnable(Bitmap bitmap,String savePath) {
			super();
			mBitmap = bitmap;
			mSavePath = savePath;
		}


		@Override
		public void run() {
			File file = new File(mSavePath);
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileHelper.saveBitmapToFile(mSavePath, mBitmap, 100);
			mBitmap.recycle();
		}
		
	}
	
	/**
	 * Leaves run to subclasses and only stores the saved file's path for them.
	 */
	public static abstract class SaveFinishRunnable implements Runnable{
		String mSavePath;
		public SaveFinishRunnable(String filepath) {
			super();
			mSavePath = filepath;
		}
		
	}
	
}
