/*
 * Holds one cache entry for CacheJson: a key name, an array of key/value children and a last
 * access time, which CacheJson's monitor compares with its two-minute timeout.
 */
package org.seltanex.seabass.httpd.engine.script.cache;

import org.seltanex.util.SimpleKeyValue;
import org.seltanex.util.atomic.AtomicLONG;

/**
 * キャッシュJSON情報.
 *
 */
public class CacheJsonChild {
	/** キー名. **/
	public String keyName = null;
	/** キー情報. **/
	public SimpleKeyValue[] child = null;
	/** 最後のアクセス時間. **/
	private final AtomicLONG lastAccessTime = new AtomicLONG();

	/**
	 * コンストラクタ.
	 */
	public CacheJsonChild() {
		lastAccessTime.set(System.currentTimeMillis());
	}

	/**
	 * 最後のアクセス時間を取得.
	 *
	 * @return long 最後のアクセス時間が返されます.
	 */
	public long getLastAccessTime() {
		return lastAccessTime.get();
	}

	/**
	 * アクセス時間を更新.
	 */
	public void update() {
		// Calling update on each use moves the timeout forward, so the monitor keeps the entry.
		lastAccessTime.set(System.currentTimeMillis());
	}

	/**
	 * 子オブジェクトを生成.
	 *
	 * @param len
	 *            対象のレングス数を設定します.
	 */
	public void createChild(int len) {
		// Replaces child with a new filled array. A len of 0 gives an empty array, and a negative
		// len throws NegativeArraySizeException.
		SimpleKeyValue[] c = new SimpleKeyValue[len];
		for (int i = 0; i < len; i++) {
			c[i] = new SimpleKeyValue();
		}
		child = c;
	}
}
