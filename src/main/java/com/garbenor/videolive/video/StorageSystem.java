/*
 * Reads free space on the external storage root through StatFs and converts it into an estimate of
 * recordable seconds. The divisor depends on the configured recording way and video size. The
 * unreserved size is -1 when storage is not mounted, and the reserve-subtracting variants clamp
 * the result at zero. calculateTimeSeconds removes a 150 MB reserve and divides by that divisor.
 */
package com.garbenor.videolive.video;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.garbenor.core.XApplication;
import com.garbenor.videolive.settings.VideoLiveSettings;

public class StorageSystem {

	public static boolean isExternalAvailable(){
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; read-only or absent storage reports unavailable.
		if(Environment.MEDIA_MOUNTED.equals(state)) 
			return true;
		else
			return false;
	}

    /**
     * 获取SD卡剩余空间
     * @return SD卡空间大小（字节）或者返回-1表示SD卡不可用
     */
    private static long getExternalStorageAvailableSize(){
        long avaliSize = -1;
        if (isExternalAvailable()){
            StatFs sf = new StatFs(VideoPath.getExternalFolderRootPath(XApplication.getApplication()));
            // Newer platforms use the long getters. On older ones the int results are stored in
            // long variables before multiplying, so the product is computed in long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockCount = sf.getAvailableBlocksLong();
                long blockSize = sf.getBlockSizeLong();
                avaliSize = blockCount * blockSize;
            } else {
                long blockCount = sf.getAvailableBlocks();
                long blockSize = sf.getBlockSize();
                avaliSize = blockCount * blockSize;
            }
        }
        return avaliSize;
    }

    /**
     * 剩余空间减去1GB预留空间
     */
	public static long getExternalStorageAvailableSizeEx(){
		return getExternalStorageAvailableSize(1024*1024*1024);
	}

    /**
     * The reserve in minaum is subtracted and the result clamped at 0. When storage is not
     * mounted, -1 is returned without clamping.
     */
    public static long getExternalStorageAvailableSize(long minaum){
        long avaliSize = -1;
        if (isExternalAvailable()){
            StatFs sf = new StatFs(VideoPath.getExternalFolderRootPath(XApplication.getApplication()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockCount = sf.getAvailableBlocksLong();
                long blockSize = sf.getBlockSizeLong();
                avaliSize = Math.max(blockCount * blockSize - minaum, 0);
            } else {
                long blockCount = sf.getAvailableBlocks();
                long blockSize = sf.getBlockSize();
                avaliSize = Math.max(blockCount * blockSize - minaum, 0);
            }
        }
        return avaliSize;
    }

    public static long caculateExternalStorageAvailableSize(){
        // Removes 150 MB, which is 157286400 bytes. The -1 for unmounted storage also becomes 0,
        // so the caller gets 0 seconds.
        return Math.max(getExternalStorageAvailableSize() - 1024*1024*150,0);
    }

    public static boolean isPreviewRecord(){
        String value = VideoLiveSettings.getVideoWay();
        return "video_preview".equals(value);
    }

    public static boolean isLocalRecord(){
        String value = VideoLiveSettings.getVideoWay();
        return "video_local".equals(value);
    }

    public static boolean is720p(){
        String value = VideoLiveSettings.getVideoSize();
        return "1280x720".equals(value);
    }

    public static boolean is1080p(){
        String value = VideoLiveSettings.getVideoSize();
        return "1920x1080".equals(value);
    }

    public static int getVideoFrameSize(){
        // Preview or local recording at 720p or 1080p each select a specific divisor; any other
        // combination falls back to the local 720p value.
        if(isPreviewRecord()){
            if(is720p())
                return 608250;
            else if(is1080p())
                return 1084375;
        }else if(isLocalRecord()){
            if(is720p())
                return 1216000;
            else if(is1080p())
                return 1911500;
        }
        return 1216000;
    }

    public static long calculateTimeSeconds(){
        long avaiSize = caculateExternalStorageAvailableSize();
        // Integer division truncates. With 12165000 bytes left after the reserve and the default
        // divisor 1216000, the result is 10 seconds.
        return avaiSize / getVideoFrameSize();
    }

}
