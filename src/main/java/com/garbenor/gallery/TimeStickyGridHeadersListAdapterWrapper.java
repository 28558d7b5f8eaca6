/*
 * Groups the gallery's media into time sections for a sticky-header grid and adds one trailing
 * footer section that counts videos and photos. set copies a map of time key to media list,
 * keeping its order as the header order, and refills the wrapped MediaAdapter with all lists in
 * that order. remove deletes an item from its section and from the adapter, and the adapter's
 * item-count observer rebuilds the footer text. Header positions below the key count are time
 * headers; the position equal to it is the footer.
 */
package com.garbenor.gallery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gallery.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersListAdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.utils.GalleryUtils;
import com.garbenor.utils.SystemUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TimeStickyGridHeadersListAdapterWrapper extends StickyGridHeadersListAdapterWrapper{
	
	MediaAdapter mMediaAdapter;
	/**
	 * Header keys in display order, kept in step with mMapValues.
	 */
	ArrayList<Long> mKeys = new ArrayList<Long>();
	LinkedHashMap<Long,ArrayList<IMedia>> mMapValues = new LinkedHashMap<Long, ArrayList<IMedia>>();
	String mFooter;

	public TimeStickyGridHeadersListAdapterWrapper(MediaAdapter adapter) {
		super(adapter);
		mMediaAdapter = adapter;
		mMediaAdapter.registerItemObserver(new SetBaseAdapter.ItemObserver() {
			
			@Override
			public void onItemCountChanged(SetBaseAdapter<?> adapter) {
				resetFooter();
			}
		});
	}
	
	public void resetFooter(){
		int videoCount = 0;
		for(IMedia media : mMediaAdapter.getAllItem()){
			if(media.isVideo()){
				videoCount++;
			}
		}
		setFooter(videoCount, mMediaAdapter.getCount() - videoCount);
	}
	
	private void setFooter(int videoCount, int photoCount) {
		// When both counts are zero, the previous footer text stays.
		if(videoCount > 0 && photoCount > 0){
			mFooter = XApplication.getApplication().getString(R.string.gallery_footer_tip_video_iamge, videoCount,photoCount);
		}
		else if(videoCount > 0){
			mFooter = XApplication.getApplication().getString(R.string.gallery_footer_tip_video, videoCount);
		}
		else if(photoCount > 0){
			mFooter = XApplication.getApplication().getString(R.string.gallery_footer_tip_image, photoCount);
		}
		notifyDataSetChanged();
	}

	public void set(LinkedHashMap<Long,ArrayList<IMedia>> mapValues){
		mMapValues.clear();
		mMapValues.putAll(mapValues);
		
        mKeys.clear();
        mKeys.addAll(mMapValues.keySet());
        mMediaAdapter.clear();
        for(ArrayList<IMedia> list : mMapValues.values()){
        	mMediaAdapter.addAll(list);
        }
	}
	
	public void remove(IMedia media){
		Long emptyKey = null;
		for(Long key : mKeys){
			ArrayList<IMedia> list = mMapValues.get(key);
			if(list.contains(media)){
				list.remove(media);
				if(list.isEmpty()){
					emptyKey = key;
				}
			}
		}
		// An emptied section is dropped, so no header is shown with no items under it.
		if(emptyKey != null){
			mMapValues.remove(emptyKey);
			mKeys.remove(emptyKey);
		}
        mMediaAdapter.removeItem(media);
		notifyDataSetChanged();
	}

	@Override
	public int getCountForHeader(int header) {
		// The footer section holds no grid items.
		if(isLast(header)){
			return 0;
		}
		return mMapValues.get(getHeader(header)).size();
	}

	@Override
	public int getNumHeaders() {
		// For example, three time keys give four headers, the last being the footer; an empty map
		// gives none.
		return mMapValues.isEmpty() ? 0 : mKeys.size() + 1;
	}
	
	public Object getHeader(int header){
		if(mMapValues.isEmpty()){
			return null;
		}
		else{
			if(isLast(header)){
				return getBottomInfo();
			}
			else{
				return mKeys.get(header);
			}
		}
	}
	
	public boolean isLast(int header){
		return (header >= mKeys.size());
	}

	public void setFooter(String text){
		mFooter = text;
		notifyDataSetChanged();
	}
	
	public String getBottomInfo(){
		return mFooter;
	}

	public void setChoose(boolean choose) {
		mMediaAdapter.setChoose(choose);
		notifyDataSetChanged();
	}
	
	
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View ret;
		// A fresh view is inflated on each call; convertView is not reused.
		if(isLast(position)){
			ret = SystemUtils.inflate(parent.getContext(), R.layout.gallery_footer);
			((TextView)ret.findViewById(R.id.tvTitle)).setText(getBottomInfo());
		}
		else{
			ret = SystemUtils.inflate(parent.getContext(), R.layout.gallery_stickytime);
			// The time key is divided by 1000 before GalleryUtils formats it.
			Serializable serializable = (Serializable) getHeader(position);
			((TextView)ret.findViewById(R.id.tvTitle)).setText(GalleryUtils.formatYMdHm((Long)serializable / 1000));
			
		}
		return ret;
	}
}
