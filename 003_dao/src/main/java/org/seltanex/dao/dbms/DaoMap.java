/*
 * Map of String keys that passes every call to an internal THashMap, adding only isNull to tell a
 * key mapped to null from a missing key. entrySet, keySet and values hand back the internal map's
 * own views, so changes made through them reach the map.
 */
package org.seltanex.dao.dbms;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Dao用Map実装.
 */
public class DaoMap implements Map<String, Object> {
	
	/** マップ用. */
	private final Map<String, Object> base = new THashMap<String, Object>();
	
	/**
	 * コンストラクタ.
	 */
	public DaoMap() {
	}
	
	@Override
	public void clear() {
		base.clear();
	}
	
	@Override
	public void putAll(Map<? extends String, ? extends Object> toMerge) {
		base.putAll(toMerge);
	}
	
	@Override
	public boolean containsValue(Object value) {
		return base.containsValue(value);
	}
	
	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		return base.entrySet();
	}
	
	@Override
	public Collection<Object> values() {
		return base.values();
	}
	
	@Override
	public Object put(String name, Object value) {
		return base.put(name, value);
	}
	
	@Override
	public boolean containsKey(Object key) {
		return base.containsKey(key);
	}
	
	@Override
	public Object get(Object key) {
		return base.get(key);
	}
	
	/**
	 * 指定キーが存在し、値がnullかチェック.
	 * 
	 * @param key
	 * @return
	 */
	public boolean isNull(String key) {
		// Example: after put("a", null), get returns null for both "a" and a missing "b", but
		// isNull("a") is true and isNull("b") is false.
		if(base.containsKey(key) == true && base.get(key) == null) {
			return true;
		}
		return false;
	}
	
	@Override
	public Object remove(Object key) {
		return base.remove(key);
	}
	
	@Override
	public boolean isEmpty() {
		return base.isEmpty();
	}
	
	@Override
	public Set<String> keySet() {
		return base.keySet();
	}
	
	@Override
	public int size() {
		return base.size();
	}

	@Override
	public String toString() {
		// Only toString is passed on; equals and hashCode are not overridden, so two DaoMaps with
		// equal contents still compare unequal.
		return base.toString();
	}
}
