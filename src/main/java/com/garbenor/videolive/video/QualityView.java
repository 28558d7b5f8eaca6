/*
 * Drives the quality picker in the activity's layout: a label showing the current quality, and a
 * dropdown list of the supported qualities from QualityManager. The constructor loads the manager
 * and fills the list, so the views with ids layoutQuality, qualitys and tvQuality must already
 * exist in the activity. Tapping the label toggles the list and flips its arrow. Tapping a list
 * item only forwards the tap to the registered listener and does not change the quality;
 * setQuality updates the label and the stored setting.
 */
package com.garbenor.videolive.video;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;

public class QualityView implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	public interface OnItemClickListener{
		public void onItemClick(QualityView quality,AdapterView<?> a,View v,int position);
	}
	
	Activity mActivity;
	View mContentView;
	ListView mListView;
	QualityAdapter mQualityAdapter;
	TextView mTvQuality;
	
	QualityManager mQualityManager = QualityManager.getInstance();
	
	/**
	 * The arrow starts pointing up because the list starts hidden; load runs before the adapter is
	 * filled, since the keys come from the newly built map.
	 */
	public QualityView(Activity activity) {
		mActivity = activity;
		mContentView = mActivity.findViewById(R.id.layoutQuality);
		mListView = (ListView) mActivity.findViewById(R.id.qualitys);
		mListView.setAdapter(mQualityAdapter = new QualityAdapter());
		mTvQuality = (TextView) mActivity.findViewById(R.id.tvQuality);
		mTvQuality.setOnClickListener(this);
		mTvQuality.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
		
		mQualityManager.load();
		mQualityAdapter.replaceAll(mQualityManager.getQualitys());
		mTvQuality.setText(mQualityManager.getQuality());
		
		mListView.setVisibility(View.GONE);
		mListView.setOnItemClickListener(this);
		mListView.setDivider(activity.getResources().getDrawable(R.drawable.shape_horizontal_line));
		
	}
	
	/**
	 * Empties the shared manager's map, so other users of the singleton see no qualities until
	 * load runs again.
	 */
	public void destory(){
		mQualityManager.clear();
	}
	
	/**
	 * Shows the whole panel with the dropdown collapsed.
	 */
	public void show(){
		closeMenu();
		mContentView.setVisibility(View.VISIBLE);
	}
	
	public void dismiss(){
		mContentView.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvQuality) {
			// isShown is also false when the panel itself is hidden, so a tap then opens the list.
			if(mListView.isShown()){
				closeMenu();
			}else{
				openMenu();
			}
		}
	}
	
	public void openMenu(){
		mListView.setVisibility(View.VISIBLE);
		mTvQuality.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
	}
	
	public void closeMenu(){
		mListView.setVisibility(View.GONE);
		mTvQuality.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
	}
	
	/**
	 * Unlike openMenu, this leaves the arrow icon unchanged.
	 */
	public void showQulitys(){
		mListView.setVisibility(View.VISIBLE);
	}
	
	public void hideQulitys(){
		mListView.setVisibility(View.GONE);
	}
	
	public void setQuality(String quality){
		mTvQuality.setText(quality);
		mQualityManager.setQuality(quality);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(mOnItemClickListener != null){
			mOnItemClickListener.onItemClick(this, parent, v, position);
		}
	}
	
	OnItemClickListener mOnItemClickListener;
	public void setOnItemClickListener(OnItemClickListener listener){
		mOnItemClickListener = listener;
	}
	
	/**
	 * convertView is cast to TextView, so R.layout.textview must inflate to a TextView root.
	 */
	private static class QualityAdapter extends SetBaseAdapter<String>{
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.textview);
			}
			((TextView)convertView).setText(getItem(position));
			return convertView;
		}
	}
}
