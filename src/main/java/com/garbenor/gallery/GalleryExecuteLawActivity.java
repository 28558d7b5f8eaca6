/*
 * Lists the media stored under the execute-law folder that GalleryFile resolves, by matching the
 * DATA column against a folder prefix, and never allows deletion. Outside pick mode, a plugin
 * turns the title into a drop-down offering all, video and image. A choice stores its mime type on
 * the activity, narrows the loaded list in onFilterItem and triggers a refresh.
 */
package com.garbenor.gallery;

import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.gallery.R;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.NameObject;
import com.garbenor.utils.GalleryLog;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;

public class GalleryExecuteLawActivity extends BaseGalleryActivity implements AdapterView.OnItemClickListener{

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attr) {
		super.onInitAttribute(attr);
		
		attr.mHasTitle = true;
		attr.mActivityLayoutId = R.layout.gallery_activity_execute_law;
		attr.mTitleTextStringId = R.string.gallery_all;
	}
	@Override
	protected void onLoadInit() {
		super.onLoadInit();

		// In pick mode the title only changes its text and no filter plugin is registered, so the
		// title has no drop-down.
		if(isPick()){
			//挑选模式
			getTextViewTitle().setText(R.string.gallery_executelaw_record);
		}else{
			registerPlugin(new FilterActivityPlugin());
		}
	}
	
	@Override
	public String[] getWhereClauseArgs() {
		// Prefix match for the LIKE clause, e.g. "/sdcard/law/u1" gives "/sdcard/law/u1/%". This
		// one-element array must match the single "?" in getWhereClause.
		return new String[]{GalleryFile.getExecuteLawFile(this) + "/%"};
	}
	@Override
	public boolean canDelete() {
		return false;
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
	public String getWhereClause() {
		// One placeholder, filled by the single argument from getWhereClauseArgs.
		return MediaStore.MediaColumns.DATA + " like ?";
	}
	
	private static class FilterActivityPlugin extends ActivityPlugin<GalleryExecuteLawActivity> 
			implements View.OnClickListener,ListPopupWindow.OnMenuClickListener,BaseGalleryActivity.FilterImagePlugin{
		
		@Override
		protected void onAttachActivity(GalleryExecuteLawActivity activity) {
			super.onAttachActivity(activity);
			
			// The title view must be wired first so that setCurrentMenu below can write the
			// initial label into it.
			onAttachFilterView(activity.getTextViewTitle());
			
			menus = new ArrayList<NameObject>();
			// The empty id stands for all media; onFilterItem passes the list through for any id
			// other than the two mime patterns.
			menus.add(new NameObject("", mActivity.getString(R.string.gallery_all)));
			menus.add(new NameObject("video/*", mActivity.getString(R.string.gallery_video)));
			menus.add(new NameObject("image/*", mActivity.getString(R.string.gallery_image)));
			
			setCurrentMenu(menus.get(0));
		}
		
		public void onAttachFilterView(TextView textViewFilter){
			textViewFilter.setOnClickListener(this);
			textViewFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gallery_top_pulldown, 0);
			textViewFilter.setCompoundDrawablePadding(SystemUtils.dipToPixel(mActivity, 10));
			mFilterView = textViewFilter;
		}
		
		ArrayList<NameObject> menus;
		TextView mFilterView;
		NameObject mCurrentMenu;
		
		public void setCurrentMenu(NameObject currentMenu){
			// Setting a menu updates both the title label and the activity's mime type;
			// mCurrentMenu must not be null because notifyCurrentMenuChanged reads it without a
			// check.
			this.mCurrentMenu = currentMenu;
			notifyCurrentMenuChanged();
		}
		
		public void notifyCurrentMenuChanged(){
			if(mFilterView!=null){
				mFilterView.setText(mCurrentMenu.getName());
			}
			mActivity.setCurrentMimeType(mCurrentMenu.getId());
		}
		
		@Override
		public void onClick(View v) {
			// A fresh popup is built on every click and shifted 30dp left of the title; the arrow
			// switches to pull-up while it is open, and the dismiss listener puts pull-down back.
			final ListPopupWindow dialog = new ListPopupWindow(mActivity);
			ListPopupWindow.SimpleMenuAdapter sma = new ListPopupWindow.SimpleMenuAdapter();
			sma.addAll(menus);
			dialog.setListAdapter(sma);
			dialog.setFocusable(true);
			dialog.showAsDropDown(v, -SystemUtils.dipToPixel(mActivity, 30), 0);
			dialog.setOnMenuClickListener(this);
			dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mFilterView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gallery_top_pulldown, 0);
				}
			});
			sma.setSelectItem(mCurrentMenu);
			mFilterView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gallery_top_pullup, 0);
		}
		
		@Override
		public ArrayList<IMedia> onFilterItem(ArrayList<IMedia> listMedias) {
			// Video and image choices return a new list, so 5 items of which 2 are videos give a
			// 2-item list; "all" returns the same list object.
			String mimeType = mCurrentMenu.getId();
			if("video/*".equals(mimeType)){
				ArrayList<IMedia> listFilters = new ArrayList<IMedia>();
				for(IMedia iMedia : listMedias){
					if(iMedia.isVideo())
						listFilters.add(iMedia);
				}
				return listFilters;
			}else if("image/*".equals(mimeType)){
				ArrayList<IMedia> listFilters = new ArrayList<IMedia>();
				for(IMedia iMedia : listMedias){
					if(iMedia.isImage())
						listFilters.add(iMedia);
				}
				return listFilters;
			}
			return listMedias;
		}
		
		@Override
		public void onMenuClick(ListPopupWindow dialog, View view, int position) {
			Object obj = dialog.getItemAtPosition(position);
			// Other item types are ignored and the popup stays open. The menu is set before
			// refresh so that the reload sees the new mime type and filter.
			if(obj instanceof NameObject){
				setCurrentMenu((NameObject)obj);
				
				dialog.dismiss();
				
				mActivity.refresh();
			}
		}
	}

}
