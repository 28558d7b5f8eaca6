/*
 * Shows the shared remaining-recording-time estimate in the activity's time label and warns the
 * user when it runs low. The plugin listens to StorageManager only between resume and pause, and
 * it resets the estimate on resume unless a dialog is already showing. It starts the countdown
 * when video starts running and stops it when video stops, and it refreshes after a picture
 * completes. On every change it formats the time and picks the icon and colour for the normal,
 * warning or error state, showing a dialog where needed. It then forwards the change to every
 * OnStorageChangedPlugin on the activity.
 */
package com.garbenor.videolive.video;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.garbenor.camera.PictureCamera;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.video.R;
import com.garbenor.videolive.utils.XUtils;
import com.garbenor.videolive.video.preview.VideoLiveUtil;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

public class StoragePlugin extends ActivityPlugin<BaseActivity> implements
        OnVideoListenerPlugin, PictureCamera.OnPictureCompletePlugin,StorageManager.StorageChangedListener{

    StorageManager mStorageManager;

    public static StoragePlugin get(BaseActivity activity){
        // Returns the plugin already registered on the activity when there is one, because the
        // loop returns on its first element; otherwise it creates and registers a new one.
        for (StoragePlugin plugin : activity.getPlugins(StoragePlugin.class)) {
            return plugin;
        }
        StoragePlugin plugin = new StoragePlugin();
        activity.registerPlugin(plugin);
        return plugin;
    }

    private StoragePlugin(){
        mStorageManager = StorageManager.get();
    }

    private TextView mTvVideoTime;

    private boolean mContinueRecord;
    @Override
    protected void onAttachActivity(BaseActivity baseActivity) {
        super.onAttachActivity(baseActivity);
        // onStorageChanged writes to this view, so the plugin must be attached before any storage
        // notification arrives.
        mTvVideoTime = (TextView) baseActivity.findViewById(R.id.canvideotime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStorageManager.addStorageChangedListener(this);
        // While a dialog is showing, the estimate is not recomputed. A reset would notify again
        // and could dismiss and replace that dialog through showDialog.
        if (!isDialogShown())
            mStorageManager.resetStorage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStorageManager.removeStorageChangedListener(this);
    }

    public void resetStorage() {
        // Clearing the flag lets the low-storage warning dialog appear again on the next warning
        // notification.
        mContinueRecord = false;
        mStorageManager.resetStorage();
    }

    public void refreshStorage() {
        mStorageManager.refreshStorage();
    }

    public void setIsVideoBack(boolean isVideoBack) {
        resetStorage();
    }

    public void runStoageLogic(){

        mStorageManager.runStorageLogic();
    }


    public void stopStoageLogic(){

        mStorageManager.stopStorageLogic();
    }

    public boolean isStorageEnable(){
        return mStorageManager.isStorageEnable();
    }

    /**
     * Same formatting as StorageManager.second2Time; for example 59 becomes "000:00:59".
     */
    public static String second2Time(long second) {
        long s = second;
        long m = 0;
        long h = 0;
        if (s < 0)
            s = 0;
        if (s >= 60) {
            m = s / 60;
            s = s % 60;
            if (m >= 60) {
                h = m / 60;
                m = m % 60;
            }
        }
        return formatTime3(h) + ":" + formatTime(m) + ":" + formatTime(s);
    }

    public static String formatTime(long i) {
        if (i >= 10) {
            return i + "";
        } else {
            return "0" + i;
        }
    }

    public static String formatTime3(long i) {
        if (i >= 100) {
            return i + "";
        } else if (i >= 10) {
            return "0" + i;
        } else {
            return "00" + i;
        }
    }

    @Override
    public void onVideoRuning(boolean isRuning) {
        // The countdown is tied to whether video is running, so time only drains while recording.
        if (isRuning){
            runStoageLogic();
        }else{
            stopStoageLogic();
        }
    }


    @Override
    public void onPictureComplete(PictureCamera camera, String path) {
        // A saved picture uses up space, and refreshing only lowers the estimate unless it is zero
        // or below.
        refreshStorage();
    }

    @Override
    public void onStorageChanged(StorageManager storageManager,long seconds) {
        mTvVideoTime.setText(second2Time(seconds));
        // In the error state the countdown is halted and the error icon and colour are applied. A
        // dialog is shown whose settings button opens the system memory-card settings through an
        // intent action.
        if (storageManager.isStorageError()) {
            stopStoageLogic();
            mTvVideoTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_mark_capacity2, 0, 0, 0);
            mTvVideoTime.setTextColor(0xfffa7a7c);
            showDialog(VideoLiveUtil.createCustomTip(mActivity,R.string.video_storage_nervous,R.string.video_storage_refuse_tip,R.string.good,R.string.setup,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent  = new Intent("android.settings.MEMORY_CARD_SETTINGS");
                    mActivity.startActivity(intent);
                }
            },null));
        } else {
            // The warning icon and colour are set on every tick. The warning dialog appears only
            // once until resetStorage clears mContinueRecord.
            if (storageManager.isWarning()) {
                mTvVideoTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_mark_capacity1, 0, 0, 0);
                mTvVideoTime.setTextColor(0xfffcb857);
                if (!mContinueRecord) {
                    mContinueRecord = true;
                    showDialog(VideoLiveUtil.createCustomTip(mActivity,R.string.video_storage_nervous,R.string.video_storage_nervous_tip,R.string.good,R.string.setup,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent  = new Intent("android.settings.MEMORY_CARD_SETTINGS");
                            mActivity.startActivity(intent);
                        }
                    },null));
                }
            } else {
                // Back above the threshold, any open dialog is closed and the normal look is
                // restored.
                dismissDialog();
                mTvVideoTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_mark_capacity, 0, 0, 0);
                mTvVideoTime.setTextColor(0xfffcfdfe);
            }
        }
        // Dependent plugins get this plugin rather than the seconds, so they can query it, for
        // example through isStorageEnable.
        for (OnStorageChangedPlugin plugin:mActivity.getPlugins(OnStorageChangedPlugin.class)){
            plugin.onStorageChanged(this);
        }
    }

    public  interface OnStorageChangedPlugin extends ActivityBasePlugin{
        void onStorageChanged(StoragePlugin storage);
    }

    Dialog dialog;
    /**
     * The call does nothing when there is no activity or it is finishing. Any previously tracked
     * dialog is dismissed before the new one is stored. If the app is in the background after
     * showing, the activity is brought back through XUtils.resumeActivity.
     */
    public void showDialog(Dialog dialog) {
        if(mActivity == null || mActivity.isFinishing())
            return ;
        if(this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = dialog;
        if(!dialog.isShowing()) {
            dialog.show();
            if (VedioLiveApplication.isInBackground(mActivity)) {
                XUtils.resumeActivity(mActivity);
            }
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
            }
        });
    }

    public boolean isDialogShown(){
        // Returns false when no dialog has been shown yet.
        if (dialog != null){
            return dialog.isShowing();
        }
        return false;
    }

    public void dismissDialog() {
        if(dialog != null) {
            dialog.dismiss();
        }
    }
}
