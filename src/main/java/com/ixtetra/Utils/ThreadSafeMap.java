package com.ixtetra.Utils;

import java.util.concurrent.ConcurrentHashMap;

public class ThreadSafeMap<K, V> extends ConcurrentHashMap<K, V> {
	
	public V getValue(Object key) throws ThreadSafeMapException {
		if (!super.containsKey(key)) {
			throw new ThreadSafeMapException("Could not find the value in HashMap for the key: " + key.toString());
		} else {
			return super.get(key);
		}
	}
	
	public V removeEntry(Object key) throws ThreadSafeMapException {
		if (!super.containsKey(key)) {
			throw new ThreadSafeMapException("Could not find the value in HashMap for the key: " + key.toString());
		} else {
			return super.remove(key);
		}
	}
	
}
