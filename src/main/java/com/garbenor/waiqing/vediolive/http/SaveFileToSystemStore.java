/*
 * Registers media files with the system media store and then requests a scan of their directory.
 * The event carries an ArrayList of MediaFile entries. Type 1 entries are inserted as images with
 * their rotation, and type 2 entries as videos. Any other type is skipped without error.
 */
package com.garbenor.waiqing.vediolive.http;

import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.videolive.video.preview.VideoLiveUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SaveFileToSystemStore implements EventManager.OnEventRunner{

    @Override
    public void onEventRun(Event event) throws Exception {
        // findParam locates the list by its ArrayList class; the elements are used as MediaFile
        // without further checks.
        List<MediaFile> mFilePaths = event.findParam(ArrayList.class);
        for (MediaFile mediaFile : mFilePaths) {
            if (mediaFile.type == 1){//image
                VideoLiveUtil.insertImageToMediaStore(XApplication.getApplication(), new File(mediaFile.path), mediaFile.rotation);
            } else if (mediaFile.type == 2){
                VideoLiveUtil.insertVideoToMediaStore(XApplication.getApplication(), new File(mediaFile.path));
            }

        }
        // 通知媒体库扫描文件所在目录
        VideoLiveUtil.sendBroadcastScan(XApplication.getApplication(), new File(mFilePaths.get(0).path).getParentFile());
    }

    /**
     * Plain holder for a path, a type code and a rotation. Rotation stays 0 unless set after
     * construction.
     */
    public static class MediaFile{

        public MediaFile(String newCodePath, int type_file) {
            this.path = newCodePath;
            this.type = type_file;
        }

        public String path;
        public int type;//1:image 2:video
        public int rotation;
    }
}
