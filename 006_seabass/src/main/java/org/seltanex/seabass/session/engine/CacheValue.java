/*
 * Holds one session's attributes as a list of CacheChild key/value entries plus a last-modified
 * timestamp. Lookups scan the list by key through search; put replaces a matching entry or appends
 * a new one. Each put, remove and get that passes its argument check, hit or miss, refreshes the
 * timestamp, so getLastTime reports the last access, not only the last change.
 */
package org.seltanex.seabass.session.engine;

import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.ReadAtomicList;

/**
 * 実データ項目管理.
 */
class CacheValue {
	// 変更日.
	private final AtomicLONG lastMod = new AtomicLONG(-1L);

	// データ配列.
	private final ReadAtomicList values = new ReadAtomicList();

	/**
	 * コンストラクタ.
	 */
	protected CacheValue() {
		// The timestamp starts at creation time; destroy sets it back to -1.
		this.lastMod.set(System.currentTimeMillis());
	}

	@Override
	protected void finalize() throws Exception {
		this.destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		this.lastMod.set(-1L);
		this.values.clear();
	}

	/**
	 * 指定キーの存在チェック.
	 * 
	 * @param key
	 *            対象のキー情報を設定します.
	 * @return int 対象のインデックス番号が返されます.
	 */
	protected int search(final String key) {
		final int len = this.values.size();
		CacheChild ch;
		// Linear scan over all entries, skipping null slots; returns the first index whose key is
		// equal, or -1.
		for (int i = 0; i < len; i++) {
			ch = (CacheChild) this.values.get(i);
			if (ch != null && key.equals(ch.getKey())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 最終更新期間を取得.
	 * 
	 * @return long 最終更新期間が返されます.
	 */
	private long getLastMod() {
		return this.lastMod.get();
	}

	/**
	 * 最終更新期間を変更.
	 */
	private void updateLastMod() {
		this.lastMod.set(System.currentTimeMillis());
	}

	/**
	 * 要素の設定.
	 * 
	 * @param key
	 *            対象の項目情報を設定します.
	 * @param value
	 *            対象の値を設定します.
	 */
	public void put(String key, final byte[] value) {
		// Null, blank or empty arguments are ignored silently and leave the timestamp unchanged.
		if (key == null || (key = key.trim()).length() <= 0 || value == null || value.length <= 0) {
			return;
		}
		CacheChild ch;
		final int index = this.search(key);
		// An existing key has its value replaced in place, so entries added through put keep
		// unique keys.
		if (index <= -1) {
			ch = new CacheChild(key, value);
			this.values.add(ch);
		} else {
			ch = ((CacheChild) this.values.get(index));
			ch.setValue(value);
		}
		this.updateLastMod();
	}

	/**
	 * 要素の削除.
	 * 
	 * @param key
	 *            対象の対象のキー情報を設定します.
	 */
	public void remove(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		final int index = this.search(key);
		if (index >= 0) {
			this.values.remove(index);
		}
		// The timestamp is refreshed even when the key was not found.
		this.updateLastMod();
	}

	/**
	 * 要素の削除.
	 * 
	 * @param no
	 *            対象の要素インデックスを設定します.
	 */
	protected void remove(final int no) {
		// An out-of-range index is ignored without touching the timestamp.
		if (no <= -1 || no >= this.values.size()) {
			return;
		}
		this.values.remove(no);
		this.updateLastMod();
	}

	/**
	 * 要素の参照.
	 * 
	 * @param key
	 *            対象のキー情報を設定します.
	 * @return byte[] 対象のデータが返されます.
	 */
	public byte[] get(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return null;
		}
		byte[] ret = (byte[]) null;
		final int index = this.search(key);
		if (index >= 0) {
			ret = ((CacheChild) this.values.get(index)).getValue();
		}
		// Reads refresh the timestamp as well, including misses.
		this.updateLastMod();
		return ret;
	}

	/**
	 * 要素の参照.
	 * 
	 * @param no
	 *            対象のインデックス番号を設定します.
	 * @return byte[] 対象のデータが返されます.
	 */
	protected byte[] get(final int no) {
		if (no <= -1 || no >= this.values.size()) {
			return null;
		}
		byte[] ret = (byte[]) null;
		final CacheChild ch = (CacheChild) this.values.get(no);
		// A null slot yields null, but the timestamp is still refreshed.
		if (ch != null) {
			ret = ch.getValue();
		}
		this.updateLastMod();
		return ret;
	}

	/**
	 * 要素のキーの存在チェック.
	 * 
	 * @param key
	 *            対象の項目情報を設定します.
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean containsKey(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return false;
		} else if (this.search(key) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 要素数を取得.
	 * 
	 * @return int 要素数が返されます.
	 */
	public int size() {
		return this.values.size();
	}

	/**
	 * 最終更新日を取得.
	 * 
	 * @return long 最終更新日が返されます.
	 */
	public long getLastTime() {
		return this.getLastMod();
	}

}
