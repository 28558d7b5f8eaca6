/*
 * Shows the media whose file path lies under GalleryFile.DCIM_FilePath or
 * GalleryFile.Picture_FilePath, and lets the user pick items and delete them. The title-right
 * button toggles between browse mode, labelled Edit, and choose mode, labelled Delete. setChoose
 * switches the button's label and background and shows the back button, relabelled Cancel, only
 * while choosing. It then calls notifyChooseChanged, which enables Delete only when at least one
 * item is chosen. In pick mode the Edit button is hidden, so choose mode is never entered from it.
 * getWhereClause and getWhereClauseArgs must stay paired: two placeholders, two arguments, in the
 * same order.
 */
package com.garbenor.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.widget.TextView;

import com.android.gallery.R;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.GalleryLog;
import com.garbenor.utils.GalleryUtils;
import com.garbenor.utils.ViewUtils;

public class GalleryOtherActivity extends BaseGalleryActivity {
    
    final static String tag = GalleryOtherActivity.class.getSimpleName();
    
    TextView mTextViewRight;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    // Removed before super.onCreate runs, so the extra is already gone during the base class's
	    // setup.
	    getIntent().removeExtra("hastitle");
		super.onCreate(savedInstanceState);
		
		// Must be created before setChoose is called below, because setChoose and
		// notifyChooseChanged both write to mTextViewRight.
		mTextViewRight = (TextView)addTextButtonInTitleRight(R.string.edit);
		
		// Starts in browse mode, which also hides the back button until choose mode is entered.
		setChoose(false);
		GalleryUtils.setBackText(this, R.string.cancel);
		final View backButton = getButtonBack();
		if(backButton != null){
			backButton.setBackgroundResource(R.drawable.top_btn_dark);
		}
		
		// With no Edit button in pick mode, the user cannot switch to choose mode or delete
		// anything.
		if(isPick()){
		    mTextViewRight.setVisibility(View.GONE);
        }
	}
	
	@Override
    protected void onResume() {
	    super.onResume();
	    GalleryLog.i(tag, "onResume");
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    GalleryLog.i(tag, "onPause");
	}
	
	@Override
    public boolean isPick() {
	    return GalleryUtils.isPickIntent(this);
    }

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mAddBackButton = true;
		attribute.mTitleTextStringId = R.string.gallery_other;
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// The first click enters choose mode. A later click opens the confirmation only if
		// something is chosen, and a click with zero chosen does nothing.
		if(isChoose()){
			if(getChooseCount() > 0){
				showYesNoDialog(R.string.delete,R.string.cancel, R.string.gallery_delete_media_tip, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the Delete button acts: each chosen item is deleted through the
						// base delete, and then the page returns to browse mode.
						if(which == DialogInterface.BUTTON_POSITIVE){
							for(IMedia m : getAllChooseItems()){
								delete(m);
							}
							setChoose(false);
						}
					}
				}).setCanceledOnTouchOutside(false);
			}
		}else{
			setChoose(true);
		}
	}
	
	@Override
	public void setChoose(boolean bChoose) {
		super.setChoose(bChoose);
		// The back button, relabelled Cancel in onCreate, is visible only while choosing.
		ViewUtils.setViewVisiable(getButtonBack(), bChoose);
		if(bChoose){
			mTextViewRight.setText(R.string.delete);
			mTextViewRight.setBackgroundResource(R.drawable.top_btn_red);
		}else{
			mTextViewRight.setText(R.string.edit);
			mTextViewRight.setBackgroundResource(R.drawable.top_btn_dark);
		}
		// Called last so the enabled state matches the new mode and label.
		notifyChooseChanged();
	}

    @Override
    public void notifyChooseChanged() {
        super.notifyChooseChanged();
        // In choose mode, Delete is disabled while nothing is picked. In browse mode, Edit is
        // always clickable.
        if(isChoose()){
            ViewUtils.setViewEnable(mTextViewRight, getChooseCount() > 0);
        }else{
            ViewUtils.setViewEnable(mTextViewRight, true);
        }
    }

    @Override
    public String[] getWhereClauseArgs() {
        // The trailing "/%" lets LIKE match any file below each base path. For example, a base P
        // gives the pattern "P/%", which matches "P/a.jpg" and "P/sub/b.mp4".
        return new String[]{GalleryFile.DCIM_FilePath + "/%" , GalleryFile.Picture_FilePath + "/%"};
    }

    @Override
    public String getWhereClause() {
        // Two placeholders joined by "or", filled in order by the two arguments of
        // getWhereClauseArgs.
        return MediaColumns.DATA + " like ? or " + MediaColumns.DATA + " like ?";
    }
}
