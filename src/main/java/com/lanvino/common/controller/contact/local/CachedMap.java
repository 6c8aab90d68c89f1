package com.lanvino.common.controller.contact.local;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most capacity entries that drops the least recently used one when full. Unlike
 * LruCache it keeps null values, which stand for "looked up, nothing there".
 */
public class CachedMap<K, V> {
	private final LinkedHashMap<K, V> mMap;

	public CachedMap(final int capacity) {
		mMap = new LinkedHashMap<K, V>(capacity, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key) {
		return mMap.get(key);
	}

	public synchronized V put(K key, V value) {
		return mMap.put(key, value);
	}

	public synchronized V remove(K key) {
		return mMap.remove(key);
	}
}
