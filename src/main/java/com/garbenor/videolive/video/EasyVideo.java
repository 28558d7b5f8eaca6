/*
 * Session model read from JSON; formatId appends ".sdp" and getRoomId cuts at the first dot, so
 * formatId("room1") yields "room1.sdp" and getRoomId maps that back to "room1".
 */
package com.garbenor.videolive.video;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonImplementation;

@JsonImplementation(idJsonKey="id,name")
public class EasyVideo extends IDObject{

	private static final long serialVersionUID = 1L;

	@JsonAnnotation(jsonKey="watchNum,NumOutputs")
	int NumOutputs;
	String url;
	
	public EasyVideo(String id) {
		super(id);
	}
	
	public int getOutNum(){
		return NumOutputs;
	}
	
	public static String formatId(String id){
		return id+".sdp";
	}
	
	public String getRoomId(){
		String id = getId();
		if (id.contains(".")){
			return id.substring(0, id.indexOf("."));
		}
		return id;
	}

}
