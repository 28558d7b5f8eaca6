/*
 * Shows a full-screen confirmation view on top of the activity's content, holding a captured
 * picture thumbnail and an optional video marker. The view is inflated and added once; later show
 * and hide calls only toggle its visibility.
 */
package com.garbenor.camera;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;

public class ChooseViewHelper{
	
	BaseActivity mActivity;
	
	public ChooseViewHelper(BaseActivity activity){
		this.mActivity = activity;
	}
	
	View mChooseView;
	public View showChooseView(Bitmap bitmap,boolean isVideo){
		
		// Only the first call uses bitmap and isVideo. Later calls just make the existing view
		// visible again and leave its thumbnail and video marker unchanged.
		if(mChooseView == null){
			mChooseView = SystemUtils.inflate(mActivity, R.layout.layout_choose);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// Added over the activity's existing content rather than replacing it.
			mActivity.addContentView(mChooseView, layoutParams);
			
			if(isVideo){
				mChooseView.findViewById(R.id.thumbVideo).setVisibility(View.VISIBLE);
			}else{
				mChooseView.findViewById(R.id.thumbVideo).setVisibility(View.GONE);
			}
			// With a null bitmap, for example after an out-of-memory decode, the picture slot
			// keeps whatever the layout holds. Otherwise the bitmap is also kept as the
			// ImageView's tag.
			if(bitmap != null){
				ImageView imageView = (ImageView) mChooseView.findViewById(R.id.thumbPicture);
				imageView.setImageBitmap(bitmap); 
				imageView.setTag(bitmap);
			}
		}else{
			mChooseView.setVisibility(View.VISIBLE);
		}
		
		return mChooseView;
	}
	
	public void hideChooseView(){
		
		if(mChooseView != null){
			mChooseView.setVisibility(View.GONE);
		}
	}
}
