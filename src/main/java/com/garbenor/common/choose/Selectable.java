/*
 * Abstract selection model over items of type E, holding a lazily created list of SelectObserver
 * callbacks. Subclasses store the selection and implement the abstract mutators and queries.
 * notifySelectObserver hands this model to each observer in the order they were added, for
 * subclasses to call after a change.
 */
package com.garbenor.common.choose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Selectable<E> {
	private List<SelectObserver<E>> mSelectObservers;
	
	/**
	 * Duplicates are not filtered, so an observer added twice is notified twice.
	 */
	public void addSelectObserver(SelectObserver<E> observer){
		if(mSelectObservers == null){
			mSelectObservers = new ArrayList<SelectObserver<E>>();
		}
		mSelectObservers.add(observer);
	}
	
	public void removeSelectObserver(SelectObserver<E> observer){
		if(mSelectObservers == null)
			return;
		mSelectObservers.remove(observer);
	}
	
	/**
	 * Observers should not add or remove observers inside onSelectChanged, because the ArrayList
	 * is iterated directly and would fail with ConcurrentModificationException.
	 */
	public void notifySelectObserver(){
		if(mSelectObservers != null){
			for(SelectObserver<E> observer : mSelectObservers){
				observer.onSelectChanged(this);
			}
		}
	}
	
	public abstract void addSelectItem(E data);
	public abstract <T extends E> void addAllSelectItem(Collection<T> list);
	public abstract boolean removeSelectItem(E data);
	public abstract boolean toggleSelectItem(E data);
	public abstract void clearSelectItem();
	
	public abstract boolean isSelected(E data);
	public abstract boolean isMultiSelect();
	public abstract void setMultiSelect(boolean multi);
	public abstract boolean containSelect();
	public abstract Collection<E> getAllSelectItem();
	public abstract E getSelectItem(E data);
	public abstract int getSelectCount();
}
