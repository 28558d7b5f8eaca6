/*
 * Construction initializes X1App with the application and registers GScreen as the screen
 * implementation; on low memory, Glide's in-memory image cache is cleared.
 */
package com.garbenor.gallery;

import com.bumptech.glide.Glide;
import com.garbenor.core.XApplication;
import com.garbenor.core.XScreenFactory;
import com.garbenor.core.module.OnLowMemoryListener;

public class GalleryManager implements OnLowMemoryListener{

	public GalleryManager(){
		X1App.init(XApplication.getApplication());
		XScreenFactory.registerImplementation(GScreen.class);
	}

	@Override
	public void onLowMemory() {
		Glide.get(XApplication.getApplication()).clearMemory();
	}
}
