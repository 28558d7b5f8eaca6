/*
 * Shows a full-screen, swipeable viewer of gallery media as a plugin on a BaseGalleryActivity,
 * replacing the content of the activity's root view. get() finds or registers the plugin, show()
 * fills MediaPageAdapter from the activity's image list and picks a page, and onPageSelected
 * writes that item's taken time into the title bar. The right title button is set up once, on
 * attach, as one of three things: a pick-complete button, a lock-screen album button or a delete
 * button. Single taps fade the title bar in or out, and destory() hides the viewer, empties it and
 * unregisters it.
 */
package com.garbenor.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gallery.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.CommonPagerAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.DateFormatUtils;
import com.garbenor.utils.GalleryLog;
import com.garbenor.utils.GalleryUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ViewUtils;
import com.garbenor.view.XCheckBox;
import com.garbenor.videolive.video.AnimatorHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ViewImageActivityPlugin extends ActivityPlugin<BaseGalleryActivity> 
		implements OnPageChangeListener,OnClickListener,OnSystemUiVisibilityChangeListener{
	
	/**
	 * Request code for the video screen; an OK reply to it deletes the item that is current when
	 * the reply arrives.
	 */
	private static final int mRequestCode_Detail = 100;
	
	/**
	 * With Look, back closes only the viewer; with LookBack, back finishes the whole activity.
	 */
	public enum Mode{
		Look,
		LookBack
	}
	
	static final String tag = "ViewImageActivityPlugin";

	protected ViewPager mViewPager;
	protected MediaPageAdapter mAdapter;
	XCheckBox mCheckBox;
	/**
	 * The one item chosen in pick mode; null means nothing is chosen, and the complete button
	 * stays disabled.
	 */
	IMedia mChooseItem;
	FrameLayout mRootView;
	View mViewTitle;
	TextView mTextViewTitle,mTextViewSubTitle,mTextViewRight;
	
	GestureDetector mGestureDetector;
	
	/**
	 * True while a title fade is running; taps arriving then are ignored, so two fades never
	 * overlap.
	 */
	boolean mIsAnimating;
	
	Mode mMode = Mode.Look;
	
	public ViewImageActivityPlugin setMode(Mode mode){
		mMode = mode;
		return this;
	}
	
	/**
	 * Decided from the attached activity's intent; false before any activity is attached.
	 */
	public boolean isPick(){
		return mActivity != null && GalleryUtils.isPickIntent(mActivity);
	}
	
	/**
	 * Restores full-screen only while the viewer is visible, so a hidden plugin leaves the
	 * activity's bars alone.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		GalleryLog.i(tag, "onResume isShown" + isShown());
		if(isShown()){
			resume();
		}
	}
	
	/**
	 * Empties the activity's root view and inflates the viewer into it, and every later
	 * findViewById searches this root. The right button's role is picked in this order: pick
	 * intent first, then lock screen, then delete. The delete button is shown only when the
	 * activity allows deleting.
	 */
	@Override
	protected void onAttachActivity(final BaseGalleryActivity activity) {
		super.onAttachActivity(activity);
		mRootView = activity.getRootView();
		mRootView.removeAllViews();
		LayoutInflater.from(mActivity).inflate(R.layout.gallery_view_media, mRootView);
		mViewPager = (ViewPager) findViewById(R.id.vp);
		mAdapter = onCreatePagerAdapter();
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mAdapter);
		
		mViewTitle = findViewById(R.id.layoutTitle);
		mTextViewTitle = (TextView) findViewById(R.id.tvTitle);
		mTextViewSubTitle = (TextView) findViewById(R.id.tvSubTitle);
		mTextViewRight = (TextView) findViewById(R.id.btnRight);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		if(isPick()){
			View viewBottom = SystemUtils.inflate(activity, R.layout.gallery_choose_bottom);
			viewBottom.setClickable(true);
			mRootView.addView(viewBottom, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			mCheckBox = (XCheckBox)viewBottom.findViewById(R.id.btnChoose);
			mCheckBox.setOnClickListener(this);
			
			mTextViewRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mTextViewRight.setText(R.string.complete);
			mTextViewRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onChooseCompleteClicked(v);
				}
			});
			// Starts the complete button disabled, since nothing is chosen yet.
			notifyChooseChange();
		}else if(GalleryUtils.isLockScreen(mActivity)){
			mTextViewRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mTextViewRight.setText(R.string.gallery_album);
			mTextViewRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GalleryUtils.requestLockWindow(mActivity);
				}
			});
		}else{
			mTextViewRight.setText("");
			mTextViewRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_delete, 0, 0, 0);
			if(activity.canDelete()){
				mTextViewRight.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onDeleteClicked(v);
					}

				});
				mTextViewRight.setVisibility(View.VISIBLE);
			}else{
				mTextViewRight.setVisibility(View.GONE);
			}
		}
		
		activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

		// Touches reach this detector through dispatchTouchEvent. A single tap hides the system
		// bars again and fades the title bar's alpha between 1 and 0 over 500 ms.
		mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				ViewUtils.setSystemUiVisibility(getActivity(), View.SYSTEM_UI_FLAG_FULLSCREEN);
				View viewtitle = getViewTitle();
				if(viewtitle != null){
					if(mIsAnimating){
						return false;
					}
					// Only full alpha counts as shown, so a title left at any other alpha fades in
					// from 0.
					if(ViewHelper.getAlpha(viewtitle) == 1.0f){
						ObjectAnimator oa = ObjectAnimator.ofFloat(viewtitle, "alpha", 1.0f,0.0f);
						oa.addListener(new AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {}
							
							@Override
							public void onAnimationRepeat(Animator animation) {}
							
							@Override
							public void onAnimationEnd(Animator animation) {
								mIsAnimating = false;
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {}
						});
						oa.setDuration(500);
						oa.start();
						mIsAnimating = true;
					}else{
						ObjectAnimator oa = ObjectAnimator.ofFloat(viewtitle, "alpha", 0.0f,1.0f);
						oa.addListener(new AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {}
							
							@Override
							public void onAnimationRepeat(Animator animation) {}
							
							@Override
							public void onAnimationEnd(Animator animation) {
								mIsAnimating = false;
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {}
						});
						oa.setDuration(500);
						oa.start();
						mIsAnimating = true;
					}
				}
				return super.onSingleTapUp(e);
			}
		});
		
	}
	
	protected void resume(){
		GalleryLog.i(tag, "resume");
		ViewUtils.setSystemUiVisibility(getActivity(), View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	
	/**
	 * The system UI calls need an Activity, and the dialog context is cast to one.
	 */
	public Activity getActivity(){
		return (Activity)mActivity.getDialogContext();
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// btnChoose toggles: tapping the chosen item clears the choice, and any other item
		// replaces it, so at most one item is chosen.
		if(id == R.id.btnBack){
			onBackPressed();
		}else if(id == R.id.btnChoose){
			IMedia item = getCurrentItem();
			if(isChoose(item)){
				setChooseItem(null);
			}else{
				setChooseItem(item);
			}
		}
	}
	
	public boolean isChoose(IMedia imedia){
		return imedia.equals(mChooseItem);
	}
	
	public void setChooseItem(IMedia item){
		mChooseItem = item;
		notifyChooseChange();
	}
	
	public void notifyChooseChange(){
		ViewUtils.setViewEnable(mTextViewRight, mChooseItem != null);
	}
	
	/**
	 * The current page is deleted only after the positive button is pressed; touching outside the
	 * dialog does not dismiss it.
	 */
	protected void onDeleteClicked(View v) {
		mActivity.showYesNoDialog(R.string.delete, R.string.cancel, R.string.gallery_delete_media_tip, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					IMedia item = getCurrentItem();
					delete(item);
				}
			}
		}).setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Does nothing until an item is chosen; then it hands the choice to the activity.
	 */
	protected void onChooseCompleteClicked(View v){
		if(mChooseItem == null){
			return;
		}
		mActivity.setChooseResult(mChooseItem);
	}
	
	/**
	 * The adapter changes only if the activity reports the delete succeeded. Removing the last
	 * item closes the viewer; otherwise the title shows the item now on screen.
	 */
	public void delete(IMedia imedia){
		if(mActivity.delete(imedia)){
			mAdapter.remove(imedia);
			if(mAdapter.getCount() == 0){
				//list empty
				onBackPressed();
			}else{
				// Calling onPageSelected again refreshes the title and checkbox, because after a
				// removal the pager can stay on the same index without reporting a page change.
				onPageSelected(getCurrentPosition());
			}
		}
	}

	public View getViewTitle(){
		return mViewTitle;
	}
	
	private MediaPageAdapter onCreatePagerAdapter(){
		return new MediaPageAdapter();
	}
	
	public View findViewById(int id){
		return mRootView.findViewById(id);
	}

	/**
	 * Returns true when back was used to close the viewer. In LookBack mode it finishes the
	 * activity and returns false, and when the viewer is hidden the base plugin decides.
	 */
	@Override
	public boolean onBackPressed() {
		if(isShown()){
			if(mMode == Mode.LookBack){
				mActivity.finish();
				return false;
			}
			destory();
			return true;
		}else{
			return super.onBackPressed();
		}
	}
	
	/**
	 * Reveals the viewer with a scale animation from screen point (x, y); launch with an anchor
	 * passes a point inside that anchor view.
	 */
	public void show(int pos,int x,int y){
		mRootView.setVisibility(View.VISIBLE);
		animalShowView(mRootView, x, y);
		onShow(pos);
	}
	
	public void show(int pos){
		GalleryLog.i(tag, "show position: " + pos);
		mRootView.setVisibility(View.VISIBLE);
		onShow(pos);
	}
	
	public void show(Uri uri){
		show(uri.getPath());
	}
	
	/**
	 * Shows the page whose item equals the path, with IMedia.equals given a String, so the match
	 * depends on how IMedia compares to a path. Example: a match at the second of three items
	 * gives index 1. With no match, index ends equal to the list size.
	 */
	public void show(String dataPath){
		GalleryLog.i(tag, "show dataPath: " + dataPath);
		Collection<IMedia> images = mActivity.getListImages();
		// When the activity gives no list, the viewer shows only this file as a single page.
		if(images == null || images.isEmpty()){
			showOneImage(dataPath);
			return;
		}
		int index = 0;
		if(images != null){
			index = 0;
			for(IMedia iMedia : images){
				if(iMedia.equals(dataPath)){
					break;
				}
				index++;
			}
		}
		
		show(index);
	}
	
	/**
	 * Reloads the whole list from the activity before a page is picked. Position 0, and any
	 * negative position, fills the title through onPageSelected directly, because selecting the
	 * page the pager is already on raises no page-change callback.
	 */
	protected void onShow(int showPos){
		ViewUtils.setSystemUiVisibility(getActivity(), View.SYSTEM_UI_FLAG_FULLSCREEN);
		mAdapter.replaceAll(mActivity.getListImages());
		if(showPos > 0){
			mViewPager.setCurrentItem(showPos);
		}else{
			onPageSelected(0);
		}
	}
	
	public void showOneImage(String filePath){
		GalleryLog.i(tag, "showSignleImage filePath: " + filePath);
		mRootView.setVisibility(View.VISIBLE);
		mAdapter.replace(new IMedia(Uri.parse(filePath), filePath, new File(filePath).lastModified(), "image/*"));
		onPageSelected(0);
		ViewUtils.setSystemUiVisibility(getActivity(), View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	
	private void animalShowView(View v,int x,int y){
		AnimatorHelper.scaleShowView(v, x, y);
	}

	public void hide(){
		mRootView.setVisibility(View.GONE);
		ViewUtils.setSystemUiVisibility(getActivity(), View.SYSTEM_UI_FLAG_VISIBLE);
	}
	
	/**
	 * Leaves the root null, so isShown() turns false. get() will then register a new plugin,
	 * because this one has been removed.
	 */
	public void destory(){
		hide();
		mRootView.removeAllViews();
		mRootView = null;
		mActivity.removePlugin(this);
	}
	
	public boolean isShown(){
		return mRootView != null && mRootView.getVisibility() == View.VISIBLE;
	}
	
	public IMedia getCurrentItem(){
		return getItem(getCurrentPosition());
	}
	
	public int getCurrentPosition(){
		return mViewPager.getCurrentItem();
	}
	
	/**
	 * Returns null when position is at or past the count, e.g. 0 on an empty list.
	 */
	public IMedia getItem(int position){
		if(mAdapter.getCount() > position){
			return mAdapter.getItem(position);
		}
		return null;
	}
	
	/**
	 * Uses the anchor's horizontal centre, one fifth of its height down from its top on screen.
	 * Example: an anchor at (100, 200) sized 80x50 gives (140, 210).
	 */
	public static void launch(BaseGalleryActivity activity,int showPos,View anchor){
		int location[] = new int[2];
		anchor.getLocationOnScreen(location);
		launch(activity, showPos, location[0]+anchor.getWidth()/2, location[1]+anchor.getHeight()*1/5);
	}
	
	public static void launch(BaseGalleryActivity activity,int showPos,int touchX,int touchY){
		get(activity).show(showPos, touchX,touchY);
	}
	
	/**
	 * Returns the first registered plugin of this type, or creates and registers one if there is
	 * none.
	 */
	public static ViewImageActivityPlugin get(BaseGalleryActivity activity){
		Collection<ActivityPlugin> plugins = activity.getPlugins(ViewImageActivityPlugin.class);
		for(ActivityPlugin p : plugins){
			return (ViewImageActivityPlugin)p;
		}
		ViewImageActivityPlugin vip = new ViewImageActivityPlugin();
		activity.registerPlugin(vip);
		return vip;
	}
	
	/**
	 * Opens the current item in GalleryVideoActivity, passing its path, its taken time and whether
	 * deleting is allowed; the reply comes back in onActivityResult.
	 */
	public void startPlayVideo(){
		IMedia item = getCurrentItem();
		Intent it = new Intent(mActivity, GalleryVideoActivity.class);
		it.putExtra("data_path", item.getDataPath());
		it.putExtra("date_taken", item.getDateTaken());
		it.putExtra("can_delete", mActivity.canDelete());
		mActivity.startActivityForResult(it, mRequestCode_Detail);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK reply from the video screen counts as a delete request, applied to whichever item
		// is current when it arrives.
		if(requestCode == mRequestCode_Detail){
			if(resultCode == Activity.RESULT_OK){
				delete(getCurrentItem());
			}
		}
	}
	
	/**
	 * Taken time is in ms, so it is divided by 1000 to give seconds for the formatters. The title
	 * gets the getHm pattern and the subtitle gets formatYMdHm's text. In pick mode the checkbox
	 * shows whether this page is the chosen item.
	 */
	@Override
	public void onPageSelected(int pos) {
		IMedia item = getItem(pos);
		if(item != null){
			long sec = item.getDateTaken()/1000;
			String timeString = DateFormatUtils.format(sec, DateFormatUtils.getHm());
			String time = GalleryUtils.formatYMdHm(sec);
			mTextViewTitle.setText(timeString);
			mTextViewSubTitle.setText(time);
			
			if(mCheckBox != null){
				mCheckBox.setChecked(item.equals(mChooseItem));
			}
		}
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// As in GalleryVideoActivity; the decor listener outlives destory(), which drops the views.
		if(mRootView != null){
			// Only exactly SYSTEM_UI_FLAG_VISIBLE counts as visible, and any other flag counts as
			// hidden. Example: with a status bar height of 60, visible slides the title from 0 to
			// 60, and hidden slides it from 60 to 0.
			float h = ViewUtils.getStatusBarHeight(), from = visibility == View.SYSTEM_UI_FLAG_VISIBLE ? 0 : h;
			ObjectAnimator.ofFloat(mViewTitle, "translationY", from, h - from).setDuration(200).start();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	public void notifyDataSetChanged(){
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Every touch is given to the tap detector without being consumed, and normal dispatch then
	 * goes on.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Forwards to the first registered viewer only; nothing happens if no viewer is registered.
	 */
	public static void dispatchTouchEvent(BaseActivity activity, MotionEvent ev){
		Collection<ActivityPlugin> plugins = activity.getPlugins(ViewImageActivityPlugin.class);
		for(ActivityPlugin p : plugins){
			ViewImageActivityPlugin vip = (ViewImageActivityPlugin)p;
			vip.dispatchTouchEvent(ev);
			break;
		}
	}
	
	/**
	 * Rebuilds the first registered viewer's pages from its own list; it does not reload from the
	 * activity.
	 */
	public static void notifyDataSetChanged(BaseActivity activity){
		Collection<ActivityPlugin> plugins = activity.getPlugins(ViewImageActivityPlugin.class);
		for(ActivityPlugin p : plugins){
			ViewImageActivityPlugin vip = (ViewImageActivityPlugin)p;
			vip.notifyDataSetChanged();
			break;
		}
	}
	
	/**
	 * Keeps its own list, which replaceAll fills from the activity's collection, so later changes
	 * to that collection appear only after another replaceAll.
	 */
	private class MediaPageAdapter extends CommonPagerAdapter implements OnClickListener{
		
		ArrayList<IMedia> mListImages = new ArrayList<IMedia>();
		
		@Override
		public int getCount() {
			return mListImages.size();
		}
		
		// forces every page to be rebuilt on notifyDataSetChanged
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		public void replaceAll(Collection<IMedia> images){
			mListImages.clear();
			mListImages.addAll(images);
			notifyDataSetChanged();
		}
		
		/**
		 * Used for the single-image view; add() already notifies the pager.
		 */
		public void replace(IMedia image){
			mListImages.clear();
			add(image);
		}
		
		/**
		 * Removes the first item equal to the given one, then rebuilds the pages.
		 */
		public void remove(IMedia image){
			mListImages.remove(image);
			notifyDataSetChanged();
		}
		
		public void add(IMedia image){
			mListImages.add(image);
			notifyDataSetChanged();
		}
		
		public IMedia getItem(int pos){
			return mListImages.get(pos);
		}
		
		
		/**
		 * A video page gets a layout whose play icon starts playback through this adapter's
		 * onClick, and an image page gets a plain layout. Both load from the data path, or from
		 * the URI when the path is null.
		 */
		@Override
		protected View getView(View convertView, int pos, ViewGroup parent) {
			View v;
			IMedia image = getItem(pos);
			if(image.isVideo()){
				v = SystemUtils.inflate(parent.getContext(), R.layout.gallery_view_video);
				v.findViewById(R.id.ivVideo).setOnClickListener(this);
			}else{
				v = SystemUtils.inflate(parent.getContext(), R.layout.gallery_view_image);
			}
			ImageView iv = (ImageView)v.findViewById(R.id.ivPhoto);
			GApplication.setImageView(mActivity, iv, image.mDataPath == null ? image.mUri : image.mDataPath, 0);
			return v;
		}

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.ivVideo){
				startPlayVideo();
			}
		}
	}
}
