/*
 * Pool of reusable ByteArrayWrapter objects that keeps at most mPoolSize idle entries; every
 * method is synchronized on the pool.
 */
package com.garbenor.videolive.video;

import java.util.LinkedList;

public abstract class ObjectPool<T extends ByteArrayWrapter> {
	
	private LinkedList<T> mList;
	protected int mPoolSize;
	private byteArrayRecycle recyle;
	public void setRecyle(byteArrayRecycle recyle) {
		this.recyle = recyle;
	}
	public ObjectPool(int poolSize){
		mPoolSize = poolSize;
		mList = new LinkedList<T>();
	}
	
	/**
	 * Takes the oldest idle wrapper, or makes a new one with createT when the pool is empty.
	 */
	public synchronized T get(){
		return mList.size()>0?mList.remove(0):createT();
	}
	
	/**
	 * The buffer is passed to the recycle callback before the wrapper is cleared; a wrapper that
	 * arrives when mPoolSize wrappers are already idle is dropped.
	 */
	public synchronized void recycle(T wrapper){
		if(null != recyle && null != wrapper.buffer){
			recyle.recyclebyte(wrapper.buffer);
		}
		if(canRecycle()){
			wrapper.length = 0;
			wrapper.buffer = null;
			wrapper.pts = 0;
			mList.add(wrapper);
		}
	}
	
	public synchronized boolean canRecycle(){
		return mList.size()<mPoolSize;
	}
	
	public synchronized void clear(){
		mList.clear();
	}
	
	protected abstract T createT();
	
	public interface byteArrayRecycle{
		public void recyclebyte(byte[] data);
	}
}
