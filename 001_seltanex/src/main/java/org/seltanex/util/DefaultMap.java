/*
 * Implements the raw Map interface as an inert map for subclasses to build on. Writes are ignored,
 * lookups report nothing found, size is 0, and the two getAll methods leave the passed set as it
 * is.
 */
package org.seltanex.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 何もしないデフォルト実装のMap.
 *
 */
public abstract class DefaultMap implements Map {
	public DefaultMap() {
	}

	public void clear() {
	}

	public void putAll(final Map toMerge) {
	}

	public boolean containsValue(final Object value) {
		return false;
	}

	public Set entrySet() {
		return null;
	}

	public Collection values() {
		return null;
	}

	public Object put(final Object name, final Object value) {
		return null;
	}

	public boolean containsKey(final Object key) {
		return false;
	}

	public Object get(final Object key) {
		return null;
	}

	public Object remove(final Object key) {
		return null;
	}

	public boolean isEmpty() {
		return false;
	}

	/**
	 * A new empty HashSet is built on each call, so callers can iterate it without a null check,
	 * unlike entrySet and values.
	 */
	public Set keySet() {
		return new HashSet();
	}

	public int size() {
		return 0;
	}

	public void getAllKey(final Set<Object> set) {
	}
	
	public void getAllValues(final Set<Object> set) {
	}

	@Override
	public String toString() {
		return "";
	}
}
