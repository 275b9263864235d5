package org.seltanex.seabass.httpd.engine.script.dao;

import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * 生存時間付きマスターキャッシュ要素.
 *
 */
public class MasterCacheChild {
	/** 要素. **/
	private final AtomicOBJECT<Object> value = new AtomicOBJECT<Object>();

	/** 最後のアクセス時間([-1]はクリア済み). **/
	private final AtomicLONG lastAccessTime = new AtomicLONG(-1L);

	/**
	 * コンストラクタ.
	 *
	 * @param value
	 *            対象の要素を設定します.
	 */
	public MasterCacheChild(Object value) {
		set(value);
	}

	/**
	 * 要素を取得.
	 *
	 * @return Object 要素が返されます. クリア済みの場合は null が返されます.
	 */
	public Object get() {
		// A cleared element is not revived by reading. Its time stays -1, so get keeps returning
		// null.
		if (lastAccessTime.get() != -1L) {
			lastAccessTime.set(System.currentTimeMillis());
		}
		return value.get();
	}

	/**
	 * 要素を設定.
	 *
	 * @param value
	 *            対象の要素を設定します.
	 */
	public void set(Object value) {
		this.value.set(value);
		// Setting a real time here revives an element that was cleared.
		lastAccessTime.set(System.currentTimeMillis());
	}

	/**
	 * 要素をクリア.
	 */
	public void clearValue() {
		// The time and the value are updated as two separate steps, not as one atomic step.
		lastAccessTime.set(-1L);
		value.set(null);
	}

	/**
	 * 最後のアクセス時間を取得.
	 *
	 * @return long 最後のアクセス時間が返されます. クリア済みの場合は[-1]が返されます.
	 */
	public long getLastAccessTime() {
		return lastAccessTime.get();
	}
}
