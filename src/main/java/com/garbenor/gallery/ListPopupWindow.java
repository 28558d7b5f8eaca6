/*
 * A popup menu showing a vertical list with an arrow indicator above it. The content view is
 * inflated by a static method before the PopupWindow constructor runs. onCreate then finds the
 * ListView, makes its selector, divider and cache hint transparent, and routes item clicks to
 * OnMenuClickListener. SimpleMenuAdapter renders NameProtocol names and marks selected entries.
 * When showAsDropDown shows the popup below an anchor, it also moves the indicator to the anchor's
 * middle.
 */
package com.garbenor.gallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.gallery.R;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;

public class ListPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener{
	
	public interface OnMenuClickListener{
		public void onMenuClick(ListPopupWindow popup,View item,int position);
	}
	
	/**
	 * The layout it inflates must contain a TextView with id tvText.
	 */
	public static class SimpleMenuAdapter extends SetBaseAdapter<VCardProvider.NameProtocol>{
		
		int mLayoutResId = R.layout.simple_menu_text;
		
		public SimpleMenuAdapter(){}
		
		public SimpleMenuAdapter(int layoutResId){
			mLayoutResId = layoutResId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// Inflates only when no recycled view is offered, otherwise it rebinds the
				// existing one.
				convertView = SystemUtils.inflate(parent.getContext(), mLayoutResId);
			}
			
			TextView tvText = (TextView)convertView.findViewById(R.id.tvText);
			final VCardProvider.NameProtocol nameProtocol = getItem(position);
			// Appending "" turns a null name into the text "null" instead of passing null.
			tvText.setText(nameProtocol.getName() + "");
			tvText.setSelected(isSelected(nameProtocol));
			
			return convertView;
		}
	
	}
	
	private ListView mListView;
	private OnMenuClickListener mOnMenuClickListener;
	
	public ListPopupWindow(Context context){
		// onCreateContentView is static because it runs before the superclass constructor, when no
		// instance state exists.
		super(onCreateContentView(context));

		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		// A fully transparent background, so only the inflated layout's own drawing shows.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setAnimationStyle(R.style.xb_popup_animtion);

        // Runs after super, so getContentView returns the view inflated above.
        onCreate(getContentView());
	}
	
	protected void onCreate(View view){
		
		mListView = (ListView)view.findViewById(R.id.lv);
		mListView.setSelector(new ColorDrawable(0x00000000));
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setDivider(new ColorDrawable(0x00000000));
		
		mListView.setOnItemClickListener(this);
	}
	
	protected static View onCreateContentView(Context context){
		return SystemUtils.inflate(context,R.layout.gallery_popup_list_vertical);
	}
	
	public Object getItemAtPosition(int pos){
		return mListView.getItemAtPosition(pos);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks are ignored while no listener is set.
		if(mOnMenuClickListener != null){
			mOnMenuClickListener.onMenuClick(this, view, position);
		}
	}
	
	public void setListAdapter(ListAdapter adapter){
		mListView.setAdapter(adapter);
	}
	
	public void setDivider(Drawable divider){
		mListView.setDivider(divider);
	}

	public ListPopupWindow setOnMenuClickListener(
			OnMenuClickListener mOnMenuClickListener) {
		this.mOnMenuClickListener = mOnMenuClickListener;
		return this;
	}

	@Override
	public void showAsDropDown(View anchor) {
		// The one-argument form uses no extra horizontal offset.
		showAsDropDown(anchor, 0);
	}
	
	public void showAsDropDown(View anchor, int xoff) {
		super.showAsDropDown(anchor);
		// centre the arrow indicator under the anchor, shifted by xoff
		View vIndicator = getContentView().findViewById(R.id.indicator);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vIndicator.getLayoutParams();
		// For example, with an anchor 100 px wide, 7 dip equal to 14 px and xoff 0, the margin is
		// 50 - 14 = 36 px. The popup root must be a LinearLayout for the cast to hold.
		lp.leftMargin = anchor.getMeasuredWidth() / 2 - SystemUtils.dipToPixel(anchor.getContext(), 7) + xoff;
		vIndicator.setLayoutParams(lp);
	}
}
