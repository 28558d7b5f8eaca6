/*
 * Uploads one local file as multipart form data to a configurable URL, which defaults to
 * URLUtils.UploadFile. The event supplies a type code and a path. It receives the uploaded file's
 * url and, when present, a thumbnail url.
 */
package com.garbenor.waiqing.vediolive.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.StringIdException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.FileHelper;
import com.garbenor.video.R;

import java.io.File;

import org.json.JSONObject;

/**
 * Each instance is bound to one upload URL, chosen at construction.
 */
public class PostFileRunner extends XHttpRunner{
	private final String mUrl;
	
	public PostFileRunner(){
		this(URLUtils.UploadFile);
	}
	
	public PostFileRunner(String url){
		mUrl = url;
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams params = new RequestParams();
		Object pTypeObj = event.getParamAtIndex(0);
		// toString lets a numeric parameter such as Integer 3 match "3"; a null parameter stays
		// null and falls through to type "5".
		String pType = pTypeObj == null ? null : pTypeObj.toString();
		String pathname = (String) event.getParamAtIndex(1);
		// Codes "1" to "4" pass through unchanged; anything else, e.g. "7" or null, is sent as
		// "5".
		String postType = "5";
		if("2".equals(pType)){
			postType = "2";
		}else if("3".equals(pType)){
			// Type "3" is rejected before any network call when the path is not a bitmap file.
			if(!FileHelper.isBitmapFile(pathname)){
				throw new StringIdException(R.string.upload_image_type_error);
			}
				postType = "3";
		}else if("4".equals(pType)){
			postType = "4";
		}else if("1".equals(pType)){
			postType = "1";
		}
		
		params.add("type", postType);
		params.put("file", new File(pathname));
		params.add("makethumb", "1");
		JSONObject jobj = doPost(event, mUrl, params);
		// Return parameters come in order: url first, then thumburl only if the response contains
		// it.
		event.addReturnParam(jobj.getString("url"));
		if(jobj.has("thumburl")){
			event.addReturnParam(jobj.getString("thumburl"));
		}
		event.setSuccess(true);
	}

}
