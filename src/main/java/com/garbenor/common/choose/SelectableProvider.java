/*
 * Keeps the selection in a HashMap that maps each item to itself, so equals and hashCode decide
 * identity and getSelectItem returns the stored instance for an equal probe. In single-select
 * mode, adding an item clears the map first, leaving at most one entry. Switching modes does not
 * trim a selection that already exists.
 */
package com.garbenor.common.choose;

import java.util.Collection;
import java.util.HashMap;

public class SelectableProvider<E> extends Selectable<E>{
	
	private HashMap<E, E> mMapSeleteItem = new HashMap<E, E>();
	private boolean mMultiSelect = false;

	@Override
	public void addSelectItem(E data) {
		if(!mMultiSelect){
			mMapSeleteItem.clear();
		}
		mMapSeleteItem.put(data, data);
		notifySelectObserver();
	}
	
	@Override
	public <T extends E> void addAllSelectItem(Collection<T> list) {
		if(list == null)
			return;
		if(isMultiSelect()){
			for(T item : list){
				mMapSeleteItem.put(item, item);
			}
		}else if(list.size() > 0){
			mMapSeleteItem.clear();
			T item = list.iterator().next();
			mMapSeleteItem.put(item, item);
		}
		notifySelectObserver();
	}
	
	
	@Override
	public boolean removeSelectItem(E data) {
		// Observers hear about the change only when an entry was actually removed.
		if(mMapSeleteItem.remove(data) != null){
			notifySelectObserver();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean toggleSelectItem(E data){
		// Returns true when the item ends up selected and false when it was deselected. Observers
		// are notified either way.
		boolean ret = false;
		if(mMapSeleteItem.containsKey(data)){
			mMapSeleteItem.remove(data);
		}else{
			ret = true;
			if(!mMultiSelect){
				mMapSeleteItem.clear();
			}
			mMapSeleteItem.put(data, data);
		}
		notifySelectObserver();
		return ret;
	}
	
	@Override
	public void clearSelectItem() {
		mMapSeleteItem.clear();
		notifySelectObserver();
	}
	
	@Override
	public boolean isSelected(E data) {
		return mMapSeleteItem.containsKey(data);
	}
	
	@Override
	public boolean containSelect() {
		return mMapSeleteItem.size() > 0;
	}
	
	@Override
	public Collection<E> getAllSelectItem() {
		// Returns a live view of the map, so later selection changes show through it.
		return mMapSeleteItem.values();
	}
	
	@Override
	public E getSelectItem(E data) {
		return mMapSeleteItem.get(data);
	}
	
	@Override
	public int getSelectCount(){
		return mMapSeleteItem.size();
	}

	@Override
	public void setMultiSelect(boolean multi) {
		mMultiSelect = multi;
	}

	@Override
	public boolean isMultiSelect(){
		return mMultiSelect;
	}
}
