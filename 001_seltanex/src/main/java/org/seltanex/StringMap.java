/*
 * String-keyed HashMap that can be locked: after setNoSetting, put, putAll, remove and clear throw
 * UnsupportedOperationException instead of changing the contents.
 */
package org.seltanex;

import java.util.HashMap;
import java.util.Map;

/**
 * 書き込み禁止にできる文字列キーのMap.
 *
 */
public class StringMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Volatile so a lock set on one thread is seen by writers on others; nothing in the class
	 * clears it.
	 */
	private volatile boolean noSetting = false;

	/**
	 * 以降の書き込みを禁止(文字上書き禁止).
	 */
	public void setNoSetting() {
		noSetting = true;
	}

	private void check() {
		if (noSetting) {
			throw new UnsupportedOperationException("書き込みは禁止されています");
		}
	}

	@Override
	public Object put(String key, Object value) {
		check();
		return super.put(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		check();
		super.putAll(m);
	}

	@Override
	public Object remove(Object key) {
		check();
		return super.remove(key);
	}

	@Override
	public void clear() {
		check();
		super.clear();
	}
}
