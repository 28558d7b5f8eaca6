/*
 * Captures PCM from AudioRecord on a dedicated thread. Each chunk goes first to every registered
 * processor, then to the frame listener. startRecord launches the thread and fires start
 * callbacks, while stopRecord clears the run flag, interrupts and joins the thread, then fires end
 * callbacks. A non-null mReadThread marks the recorder as busy, and the thread clears it itself
 * once teardown finishes. setAudioConfig must be called before startRecord, because the thread
 * reads the config.
 */
package com.garbenor.media.audio;

import android.media.AudioRecord;
import android.os.Process;

import com.garbenor.media.MediaError;
import com.garbenor.media.RecordListener;
import com.garbenor.media.Recorder;
import com.garbenor.meida.utils.MediaLog;

import java.util.ArrayList;
import java.util.List;

public class AudioRecorder implements Recorder{
	
	private static final String Tag = "AudioRecoder";
	
	public static interface AudioFrameListener{
		public void onAudioFrame(byte[] res);
	}
	
	public static interface AudioProcessor{
		public void init(AudioRecorder recorder);
		public void processData(byte[]data)throws Exception;
		public void release();
	}
	
	/**
	 * volatile so that the read loop sees a stop requested from another thread.
	 */
	volatile boolean mRuning;
	private int mReadBufferSize = 320*6;
	/**
	 * Non-null from startAudioThread until the read thread finishes its teardown.
	 */
	private Thread mReadThread;
	
	AudioConfig mAudioConfig;
	
	AudioFrameListener mAudioFrameListener;
	List<RecordListener> mRecoderListeners;
	List<AudioProcessor> mAudioProcessors;
	
	public AudioRecorder setAudioConfig(AudioConfig audioConfig){
		mAudioConfig = audioConfig;
		return this;
	}
	
	public AudioRecorder setAudioFrameListener(
			AudioFrameListener l){
		mAudioFrameListener = l;
		return this;
	}
	
	public AudioConfig getAudioConfig(){
		return mAudioConfig;
	}
	
	@Override
	public void startRecord() throws Exception {
		startAudioThread();
		onRecordStart();
	}

	@Override
	public void stopRecord() {
		stopAudioThread();
		onRecordEnd();
	}

	/**
	 * stopRecord runs before the lists are cleared, so current listeners still receive
	 * onRecoderEnd.
	 */
	@Override
	public void release() {
		if(isAudioRecording()){
			stopRecord();
		}
		if(mRecoderListeners != null){
			mRecoderListeners.clear();
		}
		if(mAudioProcessors != null){
			mAudioProcessors.clear();
		}
	}
	
	public boolean isAudioRecording(){
		return mReadThread != null;
	}
	
	
	
	/**
	 * Takes effect at the next start, because the read buffer is allocated inside the thread.
	 */
	public AudioRecorder setReadBufferSize(int readBufferSize) {
		this.mReadBufferSize = readBufferSize;
		return this;
	}

	private void startAudioThread() throws Exception{
		if(mReadThread != null){
			throw new Exception("recoder busy now");
		}
		mRuning = true;
		mReadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
				
				// Sizes AudioRecord's internal buffer; this is separate from mReadBufferSize,
				// which sets how much each read returns.
				int minBufferSize = AudioRecord.getMinBufferSize(
						mAudioConfig.sampleRate,
						mAudioConfig.channelConfig,
						mAudioConfig.audioFormat);
				AudioRecord audioRecord = new android.media.AudioRecord(
						mAudioConfig.audioSource, 
						mAudioConfig.sampleRate, 
						mAudioConfig.channelConfig, 
						mAudioConfig.audioFormat, minBufferSize);  
				
				try {
					// If this fails, the thread reference is cleared so startRecord can be
					// retried. Listeners may get this error before or after onRecoderStart,
					// because startRecord fires onRecoderStart concurrently.
					audioRecord.startRecording();
				} catch (Exception e) {
					e.printStackTrace();
					audioRecord.release();
					mReadThread = null;
					onRecordError(MediaError.Error_Read, "start record exception");
					return;
				}
				
				if(mAudioProcessors != null){
					// Processors are initialized on the read thread, so init, processData and
					// release all run on that thread.
					for(AudioProcessor ap : mAudioProcessors){
						ap.init(AudioRecorder.this);
					}
				}
				byte[]buffer = new byte[mReadBufferSize];
				try {
					while(mRuning){
						// Negative results are error codes and are skipped without ending the
						// loop. A zero-length result is passed on as an empty array.
						int result = audioRecord.read(buffer, 0, mReadBufferSize);
						if(result >= 0){
							// Each chunk gets its own exact-length copy, so consumers can keep it
							// while the buffer is reused.
							byte[]res = new byte[result];
							System.arraycopy(buffer, 0, res, 0, result);
							if(mAudioProcessors != null){
								for(AudioProcessor ap : mAudioProcessors){
									ap.processData(res);
								}
							}
							if(mAudioFrameListener != null){
								mAudioFrameListener.onAudioFrame(res);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					MediaLog.i(Tag, "read e:"+e.getMessage());
					// An exception from a read, processor or listener ends capture and is reported
					// as Error_Read; onRecoderEnd is not fired on this path.
					onRecordError(MediaError.Error_Read, "read thread exception");
				}finally{
					try {
						// Failures from stop are caught so that AudioRecord is still released.
						audioRecord.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
					audioRecord.release();
					
					try {
						if(mAudioProcessors != null){
							// The loop sits inside a single try, so an exception from one
							// processor's release skips the rest.
							for(AudioProcessor ap : mAudioProcessors){
								ap.release();
							}
						}
					} catch (Exception e2) {
						e2.printStackTrace();
						MediaLog.i(Tag, "read e2:"+e2.getMessage());
					}
					// Cleared last, so a new start succeeds only after teardown has finished.
					mReadThread = null;
				}
			}
		},"audio_read_thread");
		mReadThread.start();
	}
	
	/**
	 * join blocks the caller until teardown ends. Calling this from the read thread, for example
	 * inside onAudioFrame, would wait on itself forever.
	 */
	private void stopAudioThread(){
		Thread tempThread = mReadThread;
		if(tempThread != null){
			try {
				mRuning = false;
				if(tempThread != null){
					tempThread.interrupt();
					tempThread.join();
				}
			} catch (InterruptedException e) {
				e.fillInStackTrace();
			} 
		}
	}
	
	protected void onRecordStart(){
		if(mRecoderListeners != null){
			for(RecordListener l : mRecoderListeners){
				l.onRecoderStart(this);
			}
		}
	}
	
	protected void onRecordEnd(){
		if(mRecoderListeners != null){
			for(RecordListener l : mRecoderListeners){
				l.onRecoderEnd(this);
			}
		}
	}
	
	/**
	 * Called on the read thread, so error listeners run there.
	 */
	protected void onRecordError(int errorCode,String msg){
		if(mRecoderListeners != null){
			for(RecordListener l : mRecoderListeners){
				l.onRecoderError(this,errorCode,msg);
			}
		}
	}
	
	@Override
	public void addRecoderListener(RecordListener l) {
		if(mRecoderListeners == null){
			mRecoderListeners = new ArrayList<RecordListener>();
		}
		// Duplicates are allowed; a listener added twice gets each callback twice.
		mRecoderListeners.add(l);
	}
	@Override
	public void removeRecoderListener(RecordListener l) {
		if(mRecoderListeners != null){
			mRecoderListeners.remove(l);
		}
	}

	
	/**
	 * Add processors before startRecord. init runs once per start over the processors present at
	 * that moment, so a processor added later receives processData without init.
	 */
	public void addAudioProcessor(AudioProcessor ac){
		if(mAudioProcessors == null){
			mAudioProcessors = new ArrayList<AudioRecorder.AudioProcessor>();
		}
		mAudioProcessors.add(ac);
	}
	
	public void removeAudioProcessor(AudioProcessor ac){
		if(mAudioProcessors != null){
			mAudioProcessors.remove(ac);
		}
	}
}
