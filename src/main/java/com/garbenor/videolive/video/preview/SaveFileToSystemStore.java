/*
 * Registers captured media with the system media store when an event runs. It takes the list of
 * MediaFile from the event's ArrayList parameter. Each entry is inserted as an image (type 1, with
 * its rotation) or as a video (type 2), and other types are skipped. It then requests a media scan
 * of the first entry's parent directory, so the list needs at least one entry.
 */
package com.garbenor.videolive.video.preview;

import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SaveFileToSystemStore implements EventManager.OnEventRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		List<MediaFile> medias = event.findParam(ArrayList.class);
		for(MediaFile mf : medias){
			// type 1 is an image, type 2 is a video
			if(mf.type == 1){
				VideoLiveUtil.insertImageToMediaStore(XApplication.getApplication(), new File(mf.path), mf.rotation);
			}else if(mf.type == 2){
				VideoLiveUtil.insertVideoToMediaStore(XApplication.getApplication(), new File(mf.path));
			}
		}
		// Only the first file's parent directory is scanned.
		VideoLiveUtil.sendBroadcastScan(XApplication.getApplication(), new File(medias.get(0).path).getParentFile());
	}

	/**
	 * rotation is not set by the constructor and stays 0 unless assigned.
	 */
	public static class MediaFile{
		
		public String path;
		public int type;
        public int rotation;
		
		public MediaFile(String path,int type){
			this.path = path;
			this.type = type;
		}
	}
	
}
