package com.garbenor.adapter;

import android.widget.BaseAdapter;

import com.garbenor.common.choose.SelectableProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter over T with a single selection. Subclasses supply getView. Every change redraws
 * the list, and ItemObservers hear when the item count changes.
 */
public abstract class SetBaseAdapter<T> extends BaseAdapter{
	
	public interface ItemObserver{
		public void onItemCountChanged(SetBaseAdapter<?> adapter);
	}
	
	protected List<T> mListObject = new ArrayList<T>();
	
	private SelectableProvider<T> mSelectable = new SelectableProvider<T>();
	
	private List<ItemObserver> mItemObservers;

	@Override
	public int getCount() {
		return mListObject.size();
	}

	@Override
	public T getItem(int position) {
		return mListObject.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The adapter's own list, not a copy.
	 */
	public List<T> getAllItem(){
		return mListObject;
	}
	
	public void addAll(Collection<? extends T> items){
		int count = getCount();
		mListObject.addAll(items);
		onChanged(count);
	}
	
	public void replaceAll(Collection<? extends T> items){
		int count = getCount();
		mListObject.clear();
		mListObject.addAll(items);
		onChanged(count);
	}
	
	public void removeItem(T item){
		int count = getCount();
		mListObject.remove(item);
		onChanged(count);
	}
	
	public void clear(){
		int count = getCount();
		mListObject.clear();
		onChanged(count);
	}
	
	/**
	 * Replaces the selection with this item (compared by equals).
	 */
	public void setSelectItem(T item){
		mSelectable.addSelectItem(item);
		notifyDataSetChanged();
	}
	
	public boolean isSelected(T item){
		return mSelectable.isSelected(item);
	}
	
	public void registerItemObserver(ItemObserver observer){
		if(mItemObservers == null){
			mItemObservers = new ArrayList<ItemObserver>();
		}
		mItemObservers.add(observer);
	}
	
	private void onChanged(int oldCount){
		notifyDataSetChanged();
		if(mItemObservers != null && oldCount != getCount()){
			for(ItemObserver observer : mItemObservers){
				observer.onItemCountChanged(this);
			}
		}
	}
}
