package com.garbenor.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter of plain views. Pages the pager destroys are kept and offered again as
 * convertView, as a list adapter would.
 */
public abstract class CommonPagerAdapter extends PagerAdapter{
	
	private List<View> mRecycledViews = new ArrayList<View>();
	
	protected abstract View getView(View convertView,int position,ViewGroup parent);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = mRecycledViews.isEmpty() ? null : mRecycledViews.remove(mRecycledViews.size() - 1);
		View view = getView(convertView, position, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View)object;
		container.removeView(view);
		mRecycledViews.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
