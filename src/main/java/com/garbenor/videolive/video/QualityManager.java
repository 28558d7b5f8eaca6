/*
 * Singleton holding the quality levels this device supports, mapping each display label to its
 * resolution string and storing the chosen label in settings under v_quality. load must run before
 * any getter, because the map is null until then. clear empties the map but keeps the instance.
 */
package com.garbenor.videolive.video;

import com.garbenor.core.XApplication;
import com.garbenor.video.R;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.videolive.utils.XUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QualityManager {
	
	private static QualityManager sInstance;
	public static QualityManager getInstance(){
		if(sInstance == null){
			sInstance = new QualityManager();
		}
		
		return sInstance;
	}
	
	private QualityManager(){}
	
	/**
	 * LinkedHashMap keeps resource order, so the last key is the last supported entry.
	 */
	LinkedHashMap<String, String> mQualitys;
	
	public void load(){
		String[] levels = XApplication.getApplication().getResources().getStringArray(R.array.v_quality);
		String[]  qualitys = XApplication.getApplication().getResources().getStringArray(R.array.v_quality_piexl);
		List<String> support = XUtils.getSupportResolution(XApplication.getApplication());
		
		mQualitys = new LinkedHashMap<String, String>();
		// levels and qualitys are parallel arrays in which index i pairs a label with its
		// resolution; a pair whose resolution is not in the device's supported list is dropped.
		for (int i = 0; i < qualitys.length; i++) {
			String quality = qualitys[i];
			if(support.contains(quality)){
				mQualitys.put(levels[i], quality);
			}
		}
	}
	
	public void clear(){
		if(mQualitys!=null)
			mQualitys.clear();
	}
	
	public Map<String, String> getQualityMap(){
		return mQualitys;
	}
	
	public Collection<String> getQualitys(){
		return mQualitys.keySet();
	}
	
	public Collection<String> getQualityPiexls(){
		return mQualitys.values();
	}
	
	public String getQuality(){
		return VideoLiveSettings.readStringSetting("v_quality", getLastQuality());
	}
	
	public String getQualityPiexl(){
		String quality = VideoLiveSettings.readStringSetting("v_quality", getLastQuality());
		return mQualitys.get(quality);
	}
	
	public String getQualityPiexl(String quality){
		return mQualitys.get(quality);
	}
	
	public void setQuality(String quality){
		VideoLiveSettings.setStringSetting("v_quality", quality);
	}
	
	/**
	 * Returns the last key only when at least two remain; with one entry or none it returns null,
	 * which getQuality then passes on as the default.
	 */
	public String getLastQuality(){
		ArrayList<String> list = new ArrayList<String>(mQualitys.keySet());
		if(list.size()>1){
			return list.get(list.size()-1);
		}
		return null;
	}
	
	/**
	 * True only for the last key, or, when the map is empty, for any string, since indexOf gives
	 * -1. For example, with three keys only index 2 passes.
	 */
	public boolean isQualitySWCode(String quality){
		ArrayList<String> list = new ArrayList<String>(mQualitys.keySet());
		return list.indexOf(quality)>=list.size()-1;
	}
	
	public boolean isQualityPiexlSWCode(String piexl){
		ArrayList<String> list = new ArrayList<String>(mQualitys.values());
		return list.indexOf(piexl)>=list.size()-1;
	}
}
