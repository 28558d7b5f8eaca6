/*
 * Recorder lifecycle: start and stop capture, register listeners, then release resources once
 * done.
 */
package com.garbenor.media;

public interface Recorder {
	
	public void startRecord() throws Exception ;
	public void stopRecord() ;
	
	public void addRecoderListener(RecordListener l);
	public void removeRecoderListener(RecordListener l);
	
	public void release();
}
