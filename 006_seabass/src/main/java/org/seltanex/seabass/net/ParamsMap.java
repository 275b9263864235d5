/*
 * Holds keys as Strings in put, get, remove and containsKey, turning any other key into
 * String.valueOf(key). So the key 1 and the key "1" reach the same entry, and a null key becomes
 * the string "null".
 */
package org.seltanex.seabass.net;

import gnu.trove.THashMap;

import java.util.Map;

import org.seltanex.seabass.httpd.HttpdBinary;

/**
 * パラメータ用セッションMap.
 *
 */
public class ParamsMap extends THashMap implements Map {
	private static final long serialVersionUID = 6368500189096985421L;

	@Override
	public Object get(Object key) {
		Object ret = getOriginal(key);
		// HttpdBinary values are handed out as their toString form here, while getOriginal returns
		// the stored object itself.
		if(ret instanceof HttpdBinary) {
			return ret.toString();
		}	
		return ret;
	}
	
	public Object getOriginal(Object key) {
		if(key instanceof String) {
			return super.get((String)key);
		}
		return super.get(String.valueOf(key));
	}

	@Override
	public Object put(Object name, Object value) {
		if (name instanceof String) {
			return super.put(name, value);
		}
		return super.put(String.valueOf(name), value);
	}

	@Override
	public Object remove(Object key) {
		if (key instanceof String) {
			return super.remove(key);
		}
		return super.remove(String.valueOf(key));
	}

	@Override
	public boolean containsKey(Object key) {
		if (key instanceof String) {
			return super.containsKey(key);
		}
		return super.containsKey(String.valueOf(key));
	}
}
