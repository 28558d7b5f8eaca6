package com.garbenor.gallery;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Image loading of the gallery screens.
 */
public class GApplication {

	/**
	 * Loads a path (String) or a Uri into the view in the background, showing the placeholder
	 * (0 for none) until it is ready.
	 */
	public static void setImageView(Context context, ImageView imageView, Object source, int placeholderResId) {
		Glide.with(context).load(source).placeholder(placeholderResId).into(imageView);
	}
}
