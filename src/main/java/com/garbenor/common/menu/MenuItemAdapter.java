/*
 * Reuses a recycled row when one is given and otherwise inflates xlibrary_menuitem. It then fills
 * tvText with the title of the position's Menu.
 */
package com.garbenor.common.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.video.R;

/**
 * One row per Menu showing its title; the selected menu is drawn selected.
 */
public class MenuItemAdapter extends SetBaseAdapter<Menu>{
	
	protected Context mContext;
	
	public MenuItemAdapter(Context context){
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(mContext, R.layout.xlibrary_menuitem);
		}
		TextView tvText = (TextView)convertView.findViewById(R.id.tvText);
		Menu menu = getItem(position);
		tvText.setText(menu.getTitle());
		// The selected state lets the row's drawable states mark the chosen menu.
		tvText.setSelected(isSelected(menu));
		return convertView;
	}
}
