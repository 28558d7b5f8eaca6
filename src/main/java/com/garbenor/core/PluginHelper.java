package com.garbenor.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ordered registry of objects looked up by type. Lookups return a new list in registration
 * order, so callers may register or remove while they iterate the result.
 */
public class PluginHelper<T> {

	private final List<T> mManagers = new CopyOnWriteArrayList<T>();

	public void addManager(T manager) {
		mManagers.add(manager);
	}

	public void removeManager(T manager) {
		mManagers.remove(manager);
	}

	/**
	 * Every registered object that is an instance of cls (subtypes included).
	 */
	@SuppressWarnings("unchecked")
	public <E extends T> Collection<E> getManagers(Class<E> cls) {
		List<E> ret = new ArrayList<E>();
		for (T manager : mManagers) {
			if (cls.isInstance(manager)) {
				ret.add((E) manager);
			}
		}
		return ret;
	}

	public void clear() {
		mManagers.clear();
	}
}
