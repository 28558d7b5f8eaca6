/*
 * Binds IMedia items to grid cells. Each cell shows a thumbnail loaded from the item's URI, a
 * video badge for video MIME types, and in choose mode a check mark and a cover whose colour shows
 * whether the item is selected. setChoose switches the mode and redraws every visible cell. Child
 * views are cached in a MediaViewHolder set as the cell's tag.
 */
package com.garbenor.gallery;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.gallery.R;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ViewUtils;

public class MediaAdapter extends SetBaseAdapter<IMedia>{
	
	/**
	 * Choose mode, read on every bind to show or hide the check mark and cover.
	 */
	boolean mbChoose;

	public void setChoose(boolean bChoose) {
		mbChoose = bChoose;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MediaViewHolder holder;
		// New cells are inflated and get their holder here, and recycled cells reuse the holder
		// stored in their tag.
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.simple_media_choose);
			holder = new MediaViewHolder();
			holder.mIvImage = (ImageView)convertView.findViewById(R.id.ivImage);
			holder.mIvVideo = (ImageView)convertView.findViewById(R.id.ivVideo);
			holder.mBgCover = convertView.findViewById(R.id.bgCover);
			holder.mCheck = (ImageView)convertView.findViewById(R.id.ivCheck);
			convertView.setTag(holder);
		}else{
			holder = (MediaViewHolder)convertView.getTag();
		}
		
		final IMedia m = getItem(position);
		ViewUtils.setViewVisiable(holder.mIvVideo, m.isVideo());
		
		GApplication.setImageView(parent.getContext(), holder.mIvImage, m.getUri(), R.drawable.gallery_shape_default_load);
		// The check mark and cover appear only while choosing.
		if(mbChoose){
			holder.mCheck.setVisibility(View.VISIBLE);
			holder.mBgCover.setVisibility(View.VISIBLE);
		}else{
			holder.mCheck.setVisibility(View.GONE);
			holder.mBgCover.setVisibility(View.GONE);
		}
		// Applied in either mode, so recycled cells never keep a previous item's selection. Two
		// different ARGB cover colours tell selected from unselected.
		if(isSelected(m)){
			holder.mCheck.setSelected(true);
			holder.mBgCover.setBackgroundColor(Color.parseColor("#a12b2b2b"));
		}else{
			holder.mCheck.setSelected(false);
			holder.mBgCover.setBackgroundColor(Color.parseColor("#3affffff"));
		}
		
		return convertView;
	}
}
