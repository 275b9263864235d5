package org.seltanex.seabass.session.engine;

/**
 * キャッシュされたセッション要素.
 *
 */
class CacheChild {
	/** キー. **/
	private final String key;

	/** 値. **/
	private volatile byte[] value;

	/**
	 * コンストラクタ.
	 *
	 * @param key
	 *            対象のキーを設定します.
	 * @param value
	 *            対象の値を設定します.
	 */
	CacheChild(String key, byte[] value) {
		// key never changes. value is volatile, so a setValue on one thread is seen by readers on
		// others without locking.
		this.key = key;
		this.value = value;
	}

	String getKey() {
		return key;
	}

	byte[] getValue() {
		return value;
	}

	void setValue(byte[] value) {
		this.value = value;
	}
}
