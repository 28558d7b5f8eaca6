/*
 * Keeps the camera screen's thumbnail in step with the last captured photo or video. saveThumbPath
 * stores each new path in XDB as a Path record under the general key, and also under an image or
 * video key chosen by file extension. rehandleThumbPhoto reads one of those keys on a background
 * thread and posts the result back to the main thread for drawing. handleThumbPhoto either shows a
 * ready bitmap with a scale-in animation or loads from the path, extracting video frames on an
 * AsyncTask and decoding images through CameraUtil. The view passed in is expected to contain the
 * thumbPicture and thumbVideo children.
 */
package com.garbenor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;

import java.io.File;

public class ThumbHelper {

	/**
	 * Stored record that maps a key, held as the id, to a file path; writePath and readPath save
	 * and look it up by that id.
	 */
	public static class Path extends IDObject{
		
		private static final long serialVersionUID = 1L;
		
		public String mPath;
		
		public Path(String id,String path) {
			super(id);
			mPath = path;
		}
	}
	
	/**
	 * Matches only exact lowercase suffixes, so "a.JPG" returns false, and null returns false.
	 */
	public static boolean isImagePath(String path){
		if(path == null){
			return false;
		}else{
			return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png");
		}
	}
	
	public static boolean isVideoPath(String path){
		if(path == null){
			return false;
		}else{
			return path.endsWith(".mp4") || path.endsWith(".3gp");
		}
	}
	
	public static void rehandleThumbPhoto(final View thumbView){
		rehandleThumbPhoto(thumbView,0);
	}
	
	/**
	 * media picks the key: 1 reads picpath_image, 2 reads picpath_video, and any other value
	 * (including the 0 from the one-argument overload) reads picpath. The database read runs off
	 * the UI thread, and the view is touched only in the posted runnable. An empty or missing path
	 * hides the video badge but leaves the current picture in place.
	 */
	public static void rehandleThumbPhoto(final View thumbView,final int media){
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				final String temp = media == 1 ? readPath("picpath_image") : media == 2 ?  readPath("picpath_video") : readPath("picpath");
				XApplication.getMainThreadHandler().post(new Runnable() {
					
					@Override
					public void run() {
						if(!TextUtils.isEmpty(temp)){
							ThumbHelper.handleThumbPhoto(thumbView, temp);
						}else{
							thumbView.findViewById(R.id.thumbVideo).setVisibility(View.GONE);
						}
					}
				});
			}
		});
	}
	
	public static SharedPreferences getSharedPreferences(){
		return XApplication.getApplication().getSharedPreferences("camera", Context.MODE_PRIVATE);
	}
	
    /**
     * A non-null bitmap is shown at once and animated; a null bitmap falls back to loading from
     * the path. In both cases the path is persisted, so a later rehandleThumbPhoto shows the same
     * item.
     */
    public static void handleThumbPhoto(View view,Bitmap bitmap,String path){
    	ImageView ivThumb = (ImageView)view.findViewById(R.id.thumbPicture);
        View thumbVideo = view.findViewById(R.id.thumbVideo);
        if(bitmap != null){
			thumbVideo.setVisibility(View.GONE);
			ivThumb.setImageBitmap(bitmap);
			startScaleAnimate(ivThumb);
			view.setTag(path);
        }else{
        	handleThumbPhoto(view,path);
        }
        saveThumbPath(path);
    }
    
    private static void writePath(String key,String path){
    	XDB.getInstance().updateOrInsert(new Path(key, path), false);
    }
    
    public static String readPath(String key){
    	Path path = XDB.getInstance().readById(key, Path.class, false);
    	return path != null ? path.mPath : null;
    }
    
    /**
     * picpath is always overwritten, and the typed key only for known extensions. For example,
     * "x.mp4" updates picpath and picpath_video, while "x.gif" updates only picpath.
     */
    public static void saveThumbPath(String path){
    	writePath("picpath", path);
		if(isImagePath(path)){
			writePath("picpath_image", path);
		}else if(isVideoPath(path)){
			writePath("picpath_video", path);
		}
    }
    
    /**
     * An empty path changes nothing. A path whose file is gone clears the picture, hides the badge
     * and nulls the tag. Otherwise the tag holds the path being shown.
     */
    public static void handleThumbPhoto(final View view,String path){

	    final ImageView thumbPicture = (ImageView)view.findViewById(R.id.thumbPicture);
	    final View thumbVideo = view.findViewById(R.id.thumbVideo);
        if(!TextUtils.isEmpty(path)){
        	if(new File(path).exists() == false){
        		thumbVideo.setVisibility(View.GONE);
            	thumbPicture.setImageResource(0);
            	view.setTag(null);
            	return;
        	}
        	view.setTag(path);
        	if(isVideoPath(path)){
        		thumbVideo.setVisibility(View.VISIBLE);
        		// The frame is extracted off the UI thread and cut down to 100x100. Any exception
        		// yields null, and a null result leaves the previous picture untouched.
        		new AsyncTask<String, Void, Bitmap>(){
        			
        			protected Bitmap doInBackground(String... params) {
        				try{
        					return ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(params[0], 
                    				MediaStore.Images.Thumbnails.MINI_KIND),100, 100);
        				}catch (Exception e) {
						}
        				return null;
        			}
        			
        			protected void onPostExecute(Bitmap result) {
        				super.onPostExecute(result);
        				if(result == null){
        					return;
        				}
        				thumbPicture.setImageBitmap(result);
        			}
				}.execute(path);
        	}else{
        		CameraUtil.safeSetImageBitmap(thumbPicture, path, 200, 200);
        		thumbVideo.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * Scales from 0.2 to full size over 200 ms, decelerating, about the centre. The pivot comes
     * from the current size, so a view not yet laid out (width 0) pivots at its top-left corner.
     */
    public static void startScaleAnimate(final View view){
	    final ValueAnimator animator = ValueAnimator.ofFloat(0.2f, 1);
	    
	    ViewHelper.setPivotX(view, view.getWidth() / 2);
	    ViewHelper.setPivotY(view, view.getHeight() / 2);
	    animator.setInterpolator(new DecelerateInterpolator());
	    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    
	      @Override
	      public void onAnimationUpdate(ValueAnimator animation) {
	        float value = (Float) animation.getAnimatedValue();
	        ViewHelper.setScaleX(view, value);
	        ViewHelper.setScaleY(view, value);
	      }
	    });
	    animator.setDuration(200);
	    animator.start();
    }
}
