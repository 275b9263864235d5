package org.seltanex.bdb;

/**
 * トランザクション要素.
 *
 * TransactionBdbでコミットまで保持される1件のput/remove処理.
 */
class TransElement {
	// タイプ(put/remove).
	int type;

	// キー.
	private byte[] key;

	// バリュー(removeの場合はnull).
	private byte[] value;

	/**
	 * コンストラクタ.
	 *
	 * @param type
	 *            タイプを設定します.
	 * @param key
	 *            キーを設定します.
	 * @param value
	 *            バリューを設定します.
	 */
	TransElement(final int type, final byte[] key, final byte[] value) {
		// The constructor goes through create, so a new element and a reused one are set the same
		// way.
		create(type, key, value);
	}

	/**
	 * 再設定.
	 *
	 * @param type
	 *            タイプを設定します.
	 * @param key
	 *            キーを設定します.
	 * @param value
	 *            バリューを設定します.
	 * @return TransElement このオブジェクトが返されます.
	 */
	TransElement create(final int type, final byte[] key, final byte[] value) {
		this.type = type;
		// The arrays are kept as references. Callers must not change them before the commit uses
		// them.
		this.key = key;
		this.value = value;
		return this;
	}

	/**
	 * タイプを取得.
	 *
	 * @return int タイプが返されます.
	 */
	int getType() {
		return type;
	}

	/**
	 * キーを取得.
	 *
	 * @return byte[] キーが返されます.
	 */
	byte[] getKey() {
		return key;
	}

	/**
	 * バリューを取得.
	 *
	 * @return byte[] バリューが返されます.
	 */
	byte[] getValue() {
		return value;
	}
}
