/*
 * Static helpers for Android views. They set layout width or height, measure a view with no size
 * limit, and configure a GridView. They also hide a view when its text is empty, dim disabled
 * views, and push a title view down below a translucent status bar. The two setTranslucentStatus
 * overloads meet in the two-argument form, which falls back to the view with id viewTitle when no
 * view is given.
 */
package com.garbenor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gallery.R;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.XApplication;

public class ViewUtils {

	/**
	 * Writes the width only when it differs, so an unchanged value skips setLayoutParams and the
	 * new layout pass it requests. The view must already have layout params, or lp.width throws
	 * NullPointerException.
	 */
	public static void setViewLayoutParamsWidth(View view,int width){
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(lp.width != width){
			lp.width = width;
			view.setLayoutParams(lp);
		}
	}
	
	/**
	 * Same rule as the width setter: only a changed height is written back, and missing layout
	 * params throw.
	 */
	public static void setViewLayoutParamsHeight(View view,int height){
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(lp.height != height){
			lp.height = height;
			view.setLayoutParams(lp);
		}
	}
	
	/**
	 * With UNSPECIFIED in both directions the parent sets no limit, so afterwards
	 * getMeasuredWidth/getMeasuredHeight give the size the view wants, even before it has been
	 * laid out.
	 */
	public static void measureView(View v){
		int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        v.measure(w, h);
	}
	
	public static GridView setSimpleGridView(GridView grid,int columnNum,int verticalSpace){
		grid.setNumColumns(columnNum);
						
		// One dip-converted value is used for both the horizontal and the vertical gap, despite
		// the parameter name.
		int s = SystemUtils.dipToPixel(grid.getContext(), verticalSpace);
		grid.setHorizontalSpacing(s);
		grid.setVerticalSpacing(s);
		// A zero colour is fully transparent, so both the scroll cache hint and the press selector
		// draw nothing.
		grid.setCacheColorHint(0);
		grid.setSelector(new ColorDrawable(0));
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setGravity(Gravity.CENTER);
		
		return grid;
	}
	
	public static void setTextEmptyGone(TextView textView,CharSequence text){
		setTextEmptyGone(textView, text, textView);
	}
	
	/**
	 * If text is null or has length zero, viewGoneable is hidden and the old text is left in
	 * place. Otherwise it is shown and the text is set, so a container can be hidden along with
	 * its label.
	 */
	public static void setTextEmptyGone(TextView textView,CharSequence text,View viewGoneable){
		if(TextUtils.isEmpty(text)){
			viewGoneable.setVisibility(View.GONE);
		}else{
			viewGoneable.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}
	
	public static void setBackgroundColorResId(View view,int id){
		view.setBackgroundColor(view.getResources().getColor(id));
	}
	
	/**
	 * A null view is ignored. A disabled view is drawn at half opacity and an enabled one at full
	 * opacity, both through the nineoldandroids ViewHelper.
	 */
	public static void setViewEnable(View v,boolean enable){
		if(v != null){
			if(enable){
				v.setEnabled(true);
				ViewHelper.setAlpha(v, 1f);
			}else{
				v.setEnabled(false);
				ViewHelper.setAlpha(v, 0.5f);
			}
		}
	}
	
	public static void setViewVisiable(View v,boolean visiable){
		// false gives GONE rather than INVISIBLE, so the view also gives up its layout space.
		v.setVisibility(visiable?View.VISIBLE:View.GONE);
	}
	
	public static void setSystemUiVisibility(Activity activity,int value){
		activity.getWindow().getDecorView().setSystemUiVisibility(value);
	}
	public static void setTranslucentStatus(Activity activity){
		setTranslucentStatus(activity, null);
	}
	
	/**
	 * A fixed 25 dip converted with the application context; the real bar height is not queried.
	 */
	public static int getStatusBarHeight(){
		return SystemUtils.dipToPixel(XApplication.getApplication(),25);
	}
	
	@SuppressLint("InlinedApi")
	public static void setTranslucentStatus(Activity activity,View viewToMove){
		// Applies only to SDK versions above KITKAT; on KITKAT and older the method does nothing.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// push the title view below the now translucent status bar
			int statusBarHeightPx = SystemUtils.dipToPixel(activity,25);
			// An explicit view wins; otherwise the activity's viewTitle is used. If neither
			// exists, the translucent flag stays set but nothing is moved.
			View titleView = viewToMove == null ? activity.findViewById(R.id.viewTitle) : viewToMove;
			if(titleView == null){
				return;
			}
			ViewGroup.LayoutParams lp = titleView.getLayoutParams();
			// Only LinearLayout and FrameLayout params get the top margin; any other params type
			// is passed back to setLayoutParams unchanged.
			if(lp instanceof LinearLayout.LayoutParams){
				((LinearLayout.LayoutParams)lp).topMargin = statusBarHeightPx;
			}else if(lp instanceof FrameLayout.LayoutParams){
				((FrameLayout.LayoutParams)lp).topMargin = statusBarHeightPx;
			}
			titleView.setLayoutParams(lp);
		}
	}
}
