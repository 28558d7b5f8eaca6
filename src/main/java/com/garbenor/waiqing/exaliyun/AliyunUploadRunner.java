/*
 * Uploads a local file named in an event to object storage under a generated unique key. It then
 * returns two URLs to the caller through the event's return parameters and marks the event
 * successful.
 */
package com.garbenor.waiqing.exaliyun;

import com.aliyun.android.exoss.http.HttpContentType;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.exaliyun.AliyunKey;
import com.garbenor.exaliyun.UploadObjectTask;
import com.garbenor.utils.FileHelper;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class AliyunUploadRunner implements EventManager.OnEventRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		String strType = (String) event.getParamAtIndex(0);
		String strLocalFileName = (String) event.getParamAtIndex(1);
		String strFileExt = FileHelper.getFileExt(strLocalFileName, "");
		// The key is built as "vediolive/" + type + "/" + company id + "/" + the corrected system
		// time as yyyy/MM/dd + "/" + a random UUID + "." + the extension. For example, type
		// "image" and "a.jpg" give vediolive/image/<company>/<day path>/<uuid>.jpg.
		String strObjectName = "vediolive/" + strType
				+ "/" + VedioLiveApplication.getCompanyID() + "/"
				+ new SimpleDateFormat("yyyy/MM/dd").format(new Date(
						XApplication.getFixSystemTime())) +
				"/" + UUID.randomUUID().toString() + "." + strFileExt;
		XApplication.getLogger().info(getClass().getName() + " execute");
		// This call blocks until the upload finishes. If it throws, no URLs are added and the
		// event is never marked successful.
		new UploadObjectTask(strObjectName, HttpContentType.DIR.toString(),
				strLocalFileName,event).getResult();
		XApplication.getLogger().info(
				getClass().getName() + " execute ret:" + strObjectName);
		String src =AliyunKey.getOSSServer() + "/" + strObjectName;
		String thumb = "http://"+AliyunKey.OSS_IMAGE_SERVICE+"/"+strObjectName+"@0e_240w_480h_0c_0i_0o_90Q_1x.jpg";
		// Callers read the results by position: index 0 is the direct object URL and index 1 is
		// the image-service thumbnail URL.
		event.addReturnParam(src);
		event.addReturnParam(thumb);
		event.setSuccess(true);
	}

}
