package com.garbenor.camera.video;

import java.io.File;

/**
 * Hands out the paths of the files of one recording: the base path first while no file has it,
 * then "name(1).ext", "name(2).ext" ... Every call gives a path that no file has yet and that
 * this instance has not given before.
 */
public class FileNumber {
	
	String mBasePath;
	String mName;
	String mSuffix;
	int mNumber;
	
	public FileNumber(String basePath){
		mBasePath = basePath;
		int dot = basePath.lastIndexOf('.');
		if(dot > basePath.lastIndexOf('/')){
			mName = basePath.substring(0, dot);
			mSuffix = basePath.substring(dot);
		}else{
			mName = basePath;
			mSuffix = "";
		}
	}

	public synchronized String nextFilePath(){
		String path;
		do{
			path = mNumber == 0 ? mBasePath : mName + "(" + mNumber + ")" + mSuffix;
			mNumber++;
		}while(new File(path).exists());
		return path;
	}
}
