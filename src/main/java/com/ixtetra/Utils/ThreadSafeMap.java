package com.ixtetra.Utils;

import java.util.concurrent.ConcurrentHashMap;

public class ThreadSafeMap<K, V> extends ConcurrentHashMap<K, V> {
	
	public V getValue(Object key) throws ThreadSafeMapException {
		// one lookup, so another thread can't remove the key between a check and the get
		V value = super.get(key);
		if (value == null) {
			throw new ThreadSafeMapException("Could not find the value in HashMap for the key: " + key.toString());
		} else {
			return value;
		}
	}
	
	public V removeEntry(Object key) throws ThreadSafeMapException {
		// one lookup, so another thread can't remove the key between a check and the remove
		V value = super.remove(key);
		if (value == null) {
			throw new ThreadSafeMapException("Could not find the value in HashMap for the key: " + key.toString());
		} else {
			return value;
		}
	}
	
}
