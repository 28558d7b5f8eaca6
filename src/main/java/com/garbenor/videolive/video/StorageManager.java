/*
 * Keeps one shared estimate of how many seconds of recording still fit in free storage, and counts
 * it down once a second on the main thread. Each change is passed to the registered listeners.
 * refreshStorage recomputes the estimate from free space divided by a value chosen from settings,
 * and normally only lets the estimate fall. resetStorage stops the countdown and zeroes the
 * estimate first, so the fresh value is always taken. The countdown runnable posts itself again
 * only while the estimate stays above zero, and static helpers format seconds as hhh:mm:ss.
 */
package com.garbenor.videolive.video;

import com.garbenor.core.XApplication;
import com.garbenor.util.XbLog;
import com.garbenor.videolive.settings.VideoLiveSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储容量管理类
 */
public class StorageManager {

    private static final String Tag = "StorageManager";

    private static StorageManager sInstance;

    /**
     * Creates the shared instance lazily on the first call and returns that same instance
     * afterwards.
     */
    public static StorageManager get(){
        if (sInstance==null){
            sInstance = new StorageManager();
        }
        return  sInstance;
    }

    private StorageManager(){

    }

    List<StorageChangedListener> mStorageChangedListeners;
    boolean mIsVideoBack;

    public void release(){
       if (mStorageChangedListeners != null){
           mStorageChangedListeners.clear();
       }
    }

    /**
     * Zeroing mSeconds makes the following refresh take the newly computed value even if it is
     * larger than the old one.
     */
    public void resetStorage(){
        stopStorageLogic();
        mSeconds = 0;
        refreshStorage();
    }

    public void refreshStorage(){
        //update the storage available time
        XbLog.i(Tag,"refreshStorage start");
        long seconds = calculateTimeSeconds();
        XbLog.i(Tag,"refreshStorage end");
        // A new value replaces the current one only when the current one is zero or below, or the
        // new one is not larger. With mSeconds at 500, a computed 520 keeps 500 and a computed 480
        // gives 480.
        if(mSeconds <= 0 || seconds <= mSeconds){
            mSeconds = seconds;
        }
        onStorageChanged(mSeconds);
    }

    /**
     * Back-video mode uses free space less the 150 MB reserve, which is never negative, divided by
     * the quality-based value; every other mode defers to StorageSystem.
     */
    public long calculateTimeSeconds(){
        if (mIsVideoBack) {
            long avaiSize = StorageSystem.caculateExternalStorageAvailableSize();
            return avaiSize / getVideoBackFrameSize();
        }
        return StorageSystem.calculateTimeSeconds();
    }

    public void setIsVideoBack(boolean isBack) {
        this.mIsVideoBack = isBack;
        resetStorage();
    }

    /**
     * A missing or unrecognised quality setting falls back to the same divisor as "640x480".
     */
    public static int getVideoBackFrameSize(){
        String value = VideoLiveSettings.readStringSetting(
                "v_quality",
                "640x480");
        if ("640x480".equals(value)) {
            return 408250;
        }else if ("480x368".equals(value)){
            return 208250;
        }else if ("320x240".equals(value)){
            return 108250;
        }
        return 408250;
    }

    private long mSeconds = 0;

    public void runStorageLogic(){
        // Removing first keeps at most one countdown chain queued, however often this is called.
        XApplication.getMainThreadHandler().removeCallbacks(mTimeRunnable);
        XApplication.getMainThreadHandler().post(mTimeRunnable);
    }

    public void stopStorageLogic(){
        XApplication.getMainThreadHandler().removeCallbacks(mTimeRunnable);
    }

    public boolean isStorageEnable(){
        return mSeconds > 0;
    }

    public boolean isStorageError(){
        return mSeconds <= 0;
    }

    private Runnable mTimeRunnable = new Runnable() {

        @Override
        public void run() {
            // The value is decremented before listeners are notified, so they see 2, 1, 0. At 0
            // isStorageEnable is false and the runnable is not posted again.
            onStorageChanged(--mSeconds);
            if(isStorageEnable()){
                XApplication.getMainThreadHandler().postDelayed(this,1000);
            }
        }
    };

    /**
     * Negative input is shown as zero. For 3725, m = 62 and s = 5, then h = 1 and m = 2, giving
     * "001:02:05".
     */
    public static String second2Time(long second){
        long s = second;
        long m = 0;
        long h = 0;
        if(s < 0){
            s = 0;
        }
        if(s >= 60){
            m = s / 60;
            s = s % 60;
            if(m >= 60){
                h = m / 60;
                m = m % 60;
            }
        }
        return formatTime3(h)+":"+formatTime(m)+":"+formatTime(s);
    }

    public static String formatTime(long i){
        if(i >= 10){
            return i+"";
        }else{
            return "0"+i;
        }
    }

    /**
     * Pads to at least three digits, so 7 becomes "007" and 123 stays "123".
     */
    public static String formatTime3(long i){
        if(i >= 100){
            return i+"";
        } else if(i >= 10){
            return "0"+i;
        } else {
            return "00" + i;
        }
    }

    protected void onStorageChanged(long seconds) {
        if (mStorageChangedListeners != null){
            // Listeners are called synchronously on the calling thread, in the order they were
            // added.
            for (StorageChangedListener listener : mStorageChangedListeners){
                listener.onStorageChanged(this,seconds);
            }
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice; removal takes out one
     * occurrence.
     */
    public void addStorageChangedListener(StorageChangedListener listener){
        if (mStorageChangedListeners == null)
            mStorageChangedListeners = new ArrayList<>();
        mStorageChangedListeners.add(listener);
    }

    public void removeStorageChangedListener(StorageChangedListener listener){
        if (mStorageChangedListeners != null){
            mStorageChangedListeners.remove(listener);
        }
    }

    public interface StorageChangedListener{
        void onStorageChanged(StorageManager storageManage,long seconds);
    }

    public boolean isWarning(){
        // The threshold is 1800 seconds. Zero and negative values also count as a warning, so this
        // overlaps isStorageError.
        return mSeconds <= 30 * 60;
    }
}
