/*
 * Holds the four child views of one media cell so MediaAdapter looks them up only when a cell is
 * inflated.
 */
package com.garbenor.gallery;

import android.view.View;
import android.widget.ImageView;

class MediaViewHolder{
	
	public ImageView mIvImage;
	public ImageView mIvVideo;
	public View mBgCover;
	public ImageView mCheck;
}
