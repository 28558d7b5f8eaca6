/*
 * Deletes media through the app's ContentResolver using the event system. The lazily created
 * single instance registers DeleteRunner for its own event code when constructed. delete pushes
 * that event with the list as a parameter, and the runner deletes each item's URI and then marks
 * the event successful.
 */
package com.garbenor.gallery;

import android.content.ContentResolver;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;

import java.util.List;

public class IMediaManager {
	
	/**
	 * Generated once when the class loads, and shared by delete and the runner registration.
	 */
	public static final int EventCode_Delete = EventCode.generateEventCode();
	
	private static IMediaManager instance = null;
	
	private AndroidEventManager mEventManager = AndroidEventManager.getInstance();
	private ContentResolver mContentResolver;
	
	private IMediaManager(){
		mContentResolver = XApplication.getApplication().getContentResolver();
		mEventManager.registerEventRunner(EventCode_Delete, new DeleteRunner());
	}
	
	public static IMediaManager get(){
		if(instance == null){
			instance = new IMediaManager();
		}
		return instance;
	}
	
	public void release(){
		
	}
	
	public void delete(List<IMedia> list){
		// The list becomes the event parameter that DeleteRunner later finds by type.
		mEventManager.pushEvent(EventCode_Delete, list);
	}
	
	private class DeleteRunner implements EventManager.OnEventRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			List<IMedia> list = event.findParam(List.class);
			for(IMedia m : list){
				// One delete per URI with no selection. An exception from any call leaves
				// onEventRun, so the remaining items are skipped and success is never set.
				mContentResolver.delete(m.getUri(), null, null);
			}
			event.setSuccess(true);
		}
	}
}
