/*
 * Shows a single media file in the look-back viewer, taken from the intent's data Uri or from its
 * "data" extra. A "list" extra of paths marks lock-screen mode: the loaded media are limited to
 * those paths, and an empty list shows a no-image page. The query covers the file's own folder and
 * leaves out the execute-law folder unless the file lies inside it; files in that folder cannot be
 * deleted. An unlock broadcast sends the user to the picker and finishes this screen.
 */
package com.garbenor.gallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.gallery.R;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.GalleryLog;
import com.garbenor.utils.GalleryUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ViewUtils;
import com.garbenor.videolive.BroadcastActivityPlugin;

import java.io.File;
import java.util.ArrayList;

public class GalleryLookActivity extends BaseGalleryActivity implements View.OnClickListener {

    static final String tag = "GalleryLookActivity";
    ArrayList<String> mFilePaths = null;
    String mFilePath;// 文件路径
    String mFileLaw;
    

    static final String Action_Unlocked = "com.garbenor.xlockscreen.broadcast.keyguard_unlocked";
    
    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // 文件路径来自媒体库 Uri 或 Intent 参数
        Uri data = getIntent().getData();
        if (data == null) {
        	mFilePath = getIntent().getStringExtra("data");
        } else {
        	mFilePath = GalleryUtils.getRealPathFromUri(this,data);
        }
        GalleryLog.i(tag, "filePath:" + mFilePath);
        mFilePaths = getIntent().getStringArrayListExtra("list");
        if (mFilePaths != null) {
            GalleryLog.i(tag, "list size" + mFilePaths.size());
        }
        super.onCreate(savedInstanceState);
        ViewUtils.setTranslucentStatus(this);
        
        BroadcastActivityPlugin.get(this).addAction(Action_Unlocked).start();
        registerPlugin(new BroadcastActivityPlugin.OnBroadcastReceiverPlugin() {
			
			@Override
			public void onBroadcastReceive(BaseActivity activity, Intent intent) {
				// On unlock, the picker is started with CLEAR_TOP, which removes any activities
				// above an existing picker instance, and this screen finishes.
				if(GalleryLookActivity.Action_Unlocked.equals(intent.getAction())){
					Intent newIntent = new Intent(activity, GalleryPickerActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(newIntent);
					GalleryLookActivity.this.finish();
				}
			}
		});
    }
    
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attr) {
		super.onInitAttribute(attr);
		
		attr.mHasTitle = false;
	}
	
	@Override
	protected void onLoadInit() {
		super.onLoadInit();
	
        if (mFilePath != null) {
            ViewImageActivityPlugin.get(this).setMode(ViewImageActivityPlugin.Mode.LookBack).show(mFilePath);
        }
		if(mFilePaths != null){
			// A non-null but empty list means lock-screen mode with nothing to show, so the
			// no-image page replaces the viewer.
			if(mFilePaths.isEmpty()){
				NoResultViewActivityPlugin.get(this).setViewProvider(new NoImageViewProvier()).show();
			}
		}
	}
	
	/** 是否为锁屏模式（传入了文件列表） */
	public boolean isLockScreen(){
	    return mFilePaths != null;
	}

    public boolean isLaw() {
        String str = getFileLaw();
        if (mFilePath != null) {
            // A path counts as law media when it contains the law folder or the package name; for
            // example, "/sdcard/law/u1/v.mp4" matches when the law folder is "/sdcard/law/u1".
            return (str != null && mFilePath.contains(str)) || mFilePath.contains(GalleryFile.AppPackageName);
        } else {
            return false;
        }
    }

    public String getFileLaw() {
        // Resolved once on first use and then reused for the life of the activity.
        return mFileLaw == null ? (mFileLaw = GalleryFile.getExecuteLawFile(this)) : mFileLaw;
    }
    
    @Override
    protected ArrayList<IMedia> onFilterItem(ArrayList<IMedia> listMedias) {
		if(mFilePaths != null && !mFilePaths.isEmpty()){
			// fixList runs first so the current file is included. retainAll then keeps an item
			// only when IMedia.equals matches one of the path strings, the same comparison fixList
			// uses.
			ArrayList<IMedia> listFilters = super.onFilterItem(fixList(listMedias));
			listFilters.retainAll(mFilePaths);
			return listFilters;
		}
		return super.onFilterItem(fixList(listMedias));
	}
    
    private ArrayList<IMedia> fixList(ArrayList<IMedia> listMedias){
    	GalleryLog.i(tag, "fixList 1"+mFilePath);
    	if(mFilePath == null)
    		return listMedias;
		for(IMedia iMedia : listMedias){
			// If the query already returned the current file, the list is left as it is.
			if(iMedia.equals(mFilePath))
				return listMedias;
		}
		File file = new File(mFilePath);
		// Otherwise, if the current file exists on disk, it is put first in the passed list
		// itself.
		if(file.exists()){
			listMedias.add(0, new IMedia(Uri.parse(mFilePath), 
					mFilePath, new File(mFilePath).lastModified(), GalleryUtils.getMediaType(mFilePath)));
		}
		return listMedias;
	}
    
    @Override
    public ArrayList<IMediaHanlder> onCreateIMediaHanlders() {
        if (mFilePath == null) {
            // Without a current file no handlers are created.
            return null;
        }
        return super.onCreateIMediaHanlders();
    }

    @Override
    public boolean canDelete() {
        if (isLaw()) {
            return false;// 执法下不能删除
        } else {
            return true;
        }
    }

    private class NoImageViewProvier implements NoResultViewActivityPlugin.ViewProvider{
		@Override
		public View getView(ViewGroup parent, View convertView, Object... args) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.gallery_no_image_locked);
				convertView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
				convertView.findViewById(R.id.album).setOnClickListener(GalleryLookActivity.this);
				// The view is inflated once; later calls reuse convertView and do not add it
				// again.
				if(convertView.getParent() == null){
					parent.addView(convertView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				}
			}
			return convertView;
		}
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.album)
			GalleryUtils.requestLockWindow(this);
	}
	@Override
	public String getWhereClause() {
		if(isLaw()){
			return MediaStore.MediaColumns.DATA + " like ?";
		}else{
			return MediaStore.MediaColumns.DATA + " like ? and " + MediaStore.MediaColumns.DATA + " not like ?";
		}
	}
	@Override
	public String[] getWhereClauseArgs() {
		if(isLaw()){
			// isLaw has just called getFileLaw, so mFileLaw is already filled here.
			return new String[]{mFileLaw + File.separator + "%"};
		}else{
			// mFilePath must be non-null here. "/sdcard/DCIM/Camera/a.jpg" gives
			// "/sdcard/DCIM/Camera/%" and "<law folder>%".
			return new String[]{new File(mFilePath).getParent() + File.separator + "%",getFileLaw() + "%"};
		}
	}

}
