/*
 * Maps each key to a list of values, creating the list on first add and keeping duplicates in
 * insertion order.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiValueMap<K,V> {

	private final Map<K, List<V>> valuesByKey = new HashMap<K, List<V>>();

	/**
	 * Returns the live list, or null for a key never added or already removed.
	 */
	public List<V> getValues(K key) {
		return valuesByKey.get(key);
	}

	public Set<K> getKeys() {
		return valuesByKey.keySet();
	}

	public V addValue(K key,V value) {
		List<V> valueList = valuesByKey.get(key);
		if (valueList == null) {
			valueList = new LinkedList<V>();
			valuesByKey.put(key, valueList);
		}
		valueList.add(value);
		return value;
	}

	public List<V> removeValues(K key) {
		return valuesByKey.remove(key);
	}
}
