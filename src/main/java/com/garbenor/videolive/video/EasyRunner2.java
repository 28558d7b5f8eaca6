/*
 * Serves an event with a blocking OkHttp GET and hands the body to onHanldeResult;
 * setSuccess(true) is reached only if nothing before it throws.
 */
package com.garbenor.videolive.video;

import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class EasyRunner2 implements EventManager.OnEventRunner{

	String mUrl;
	
	public EasyRunner2(String url){
		mUrl = url;
	}
	
	@Override
	public void onEventRun(Event event) throws Exception {
		String url = mUrl;
		if (!url.startsWith("http")){
			url = "http://"+EasyConfig.ip+":88"+url;
		}
		final Request request = new Request.Builder().url(url).build();
		OkHttpClient client = new OkHttpClient();
        final Response response = client.newCall(request).execute();
        onHanldeResult(event, response.body().string());
		event.setSuccess(true);
	}

	protected void onHanldeResult(Event event,String result) throws Exception{
		XApplication.getLogger().info(getClass().getName()+" ret:"+result);
		// Raw text is added before parsing, so it is present even when the body isn't a JSON
		// object.
		event.addReturnParam(result);
		event.addReturnParam(new JSONObject(result));
	}
}
