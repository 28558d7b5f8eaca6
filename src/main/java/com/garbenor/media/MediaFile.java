/*
 * Builds audio output paths from the directory and file-name helpers inherited from CameraFile,
 * defaulting to an ".mp3" suffix.
 */
package com.garbenor.media;

import com.garbenor.camera.CameraFile;

public class MediaFile extends CameraFile{
	
	public static String generateAudioFilePath(){
		return generateAudioFilePath(".mp3");
	}
	
	public static String generateAudioFilePath(String suffix){
		return DCIM_FilePath+"/audio/AIO_"+formatFile(suffix);
	}
}
