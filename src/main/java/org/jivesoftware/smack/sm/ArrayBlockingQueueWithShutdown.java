package org.jivesoftware.smack.sm;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A bounded blocking queue that can be shut down: a shut down queue wakes every thread waiting in
 * take() (or in put() on a full queue) with an InterruptedException, and take() then throws until
 * start() is called again. put() on a shut down queue that is not full still adds the element, so
 * elements can be queued while the writer is down and are kept for the restarted one.
 */
public class ArrayBlockingQueueWithShutdown<E> extends AbstractQueue<E> {

	private final ArrayDeque<E> items;
	private final int capacity;
	private final ReentrantLock lock;
	private final Condition notEmpty;
	private final Condition notFull;
	private volatile boolean isShutdown = false;

	public ArrayBlockingQueueWithShutdown(int capacity, boolean fair) {
		if (capacity <= 0) {
			throw new IllegalArgumentException();
		}
		this.capacity = capacity;
		items = new ArrayDeque<E>(capacity);
		lock = new ReentrantLock(fair);
		notEmpty = lock.newCondition();
		notFull = lock.newCondition();
	}

	/**
	 * Shuts the queue down, waking the threads that wait in take() or put().
	 */
	public void shutdown() {
		lock.lock();
		try {
			isShutdown = true;
			notEmpty.signalAll();
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Starts the queue again; the elements it holds stay.
	 */
	public void start() {
		lock.lock();
		try {
			isShutdown = false;
		} finally {
			lock.unlock();
		}
	}

	public boolean isShutdown() {
		return isShutdown;
	}

	/**
	 * Adds e, waiting while the queue is full.
	 *
	 * @throws InterruptedException if interrupted, or if the queue is shut down while waiting.
	 */
	public void put(E e) throws InterruptedException {
		if (e == null) {
			throw new NullPointerException();
		}
		lock.lockInterruptibly();
		try {
			while (items.size() == capacity) {
				notFull.await();
				if (isShutdown) {
					throw new InterruptedException("queue shut down");
				}
			}
			items.addLast(e);
			notEmpty.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes the head, waiting while the queue is empty.
	 *
	 * @throws InterruptedException if interrupted, or if the queue is (or gets) shut down.
	 */
	public E take() throws InterruptedException {
		if (isShutdown) {
			throw new InterruptedException("queue shut down");
		}
		lock.lockInterruptibly();
		try {
			while (items.isEmpty()) {
				if (isShutdown) {
					throw new InterruptedException("queue shut down");
				}
				notEmpty.await();
				if (isShutdown) {
					throw new InterruptedException("queue shut down");
				}
			}
			E e = items.removeFirst();
			notFull.signal();
			return e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Moves every element into c, in queue order, and returns how many were moved.
	 */
	public int drainTo(Collection<? super E> c) {
		lock.lock();
		try {
			int n = items.size();
			c.addAll(items);
			items.clear();
			notFull.signalAll();
			return n;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean offer(E e) {
		if (e == null) {
			throw new NullPointerException();
		}
		lock.lock();
		try {
			if (items.size() == capacity) {
				return false;
			}
			items.addLast(e);
			notEmpty.signal();
			return true;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E poll() {
		lock.lock();
		try {
			E e = items.pollFirst();
			if (e != null) {
				notFull.signal();
			}
			return e;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E peek() {
		lock.lock();
		try {
			return items.peekFirst();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int size() {
		lock.lock();
		try {
			return items.size();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void clear() {
		lock.lock();
		try {
			items.clear();
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Iterates over a copy taken now.
	 */
	@Override
	public Iterator<E> iterator() {
		lock.lock();
		try {
			return new ArrayDeque<E>(items).iterator();
		} finally {
			lock.unlock();
		}
	}
}
