/*
 * Reads an object name and a local target path from the event's first two parameters and runs a
 * download task into that path. getResult blocks until the task ends, and the task receives the
 * event itself.
 */
package com.garbenor.waiqing.exaliyun;

import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.exaliyun.DownloadObjectTask;

public class AliyunDownloadRunner implements EventManager.OnEventRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		String strObjectName = (String) event.getParamAtIndex(0);
		String strLocalDirAndFileName = (String) event.getParamAtIndex(1);
		new DownloadObjectTask(strObjectName, strLocalDirAndFileName,event).getResult();
	}

}
