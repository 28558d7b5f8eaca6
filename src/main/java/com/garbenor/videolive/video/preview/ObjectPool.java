package com.garbenor.videolive.video.preview;

import java.util.LinkedList;

/**
 * The object pool used to reuse data, must implement this one.
 */
public abstract class ObjectPool<T extends ByteArrayWrapter> {


	public interface byteArrayRecycle{
		void recyclebyte(byte[] data);
	}

	private byteArrayRecycle recyle;

	public void setRecyle(byteArrayRecycle vediorecyle) {
		this.recyle = vediorecyle;
	}

	/** The linked list to hold the byte array. */
	private LinkedList<T> mList;

	/** The max number of objects to hold in the pool. */
	protected int mPoolSize;

	/**
	 * Init the object pool.
	 */
	public ObjectPool(int poolSize) {
		mPoolSize = poolSize;
		mList = new LinkedList<T>();
	}

	/** 
	 * Get a object from the object pool. If no object in it, a new one will be created 
	 * in createT() method by sub class.
	 */
	public synchronized T get() {
		// Pooled objects come back with buffer null and length and pts 0.
		return mList.size() > 0 ? mList.remove(0) : createT();
	}

	/** Put the recycled object into pool. */
	public synchronized void recycle(T object) {

		// The byte array goes to the callback every time, even when the pool is full and the
		// wrapper is dropped.
		if(recyle != null && object.buffer != null){
			recyle.recyclebyte(object.buffer);
		}

		if (canRecycle()) {
			object.length = 0;
			object.buffer = null;
			object.pts = 0;
			mList.add(object);
		}
	}

	/** Return true if pool can have the new object. */
	public synchronized boolean canRecycle() {
		// With a pool size of 0 nothing is ever kept.
		return mList.size() < mPoolSize;
	}

	/** Clear the object pool. */
	public synchronized void clear() {
		mList.clear();
	}

	/** The sub class must implement this one, just new a instance and return. */
	protected abstract T createT();

}
