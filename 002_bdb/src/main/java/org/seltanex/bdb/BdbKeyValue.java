/*
 * Holds a reusable key entry and value entry that BdbImpl and its iterators pass to JE for reads
 * and writes. Setters store null for a null or empty array and switch partial mode off, so isKey,
 * isValue and isKeyValue test for non-empty content; for example, setKey(new byte[0]) makes
 * isKey() false and BdbImpl then rejects the key.
 */
package org.seltanex.bdb;

import com.sleepycat.je.DatabaseEntry;

/**
 * Bdb Key Value.
 *
 */
public class BdbKeyValue {
	private final DatabaseEntry key = new DatabaseEntry();
	private final DatabaseEntry value = new DatabaseEntry();

	/**
	 * KeyValueエントリ生成.
	 *
	 * @param key
	 *            DBにセットするキーを設定します.
	 * @param value
	 *            DBにセットする値を設定します.
	 */
	public BdbKeyValue create(final byte[] key, final byte[] value)
			throws Exception {
		setKey(key);
		setValue(value);
		return this;
	}

	/**
	 * クリア.
	 */
	public BdbKeyValue clear() {
		// Resets partial mode on both entries as well as their data, so a cleared object reads and
		// writes whole values.
		key.setData(null, 0, 0);
		key.setPartial(0, 0, false);
		value.setData(null, 0, 0);
		value.setPartial(0, 0, false);
		return this;
	}

	/**
	 * キーを設定.
	 *
	 * @param b
	 *            DBにセットするキーを設定します.
	 */
	public BdbKeyValue setKey(final byte[] b) {
		// Partial mode is turned off first, so a key set after a partial operation is used whole.
		key.setPartial(0, 0, false);
		if (b == null || b.length <= 0) {
			key.setData(null, 0, 0);
		} else {
			key.setData(b, 0, b.length);
		}
		return this;
	}

	/**
	 * 値を設定.
	 *
	 * @param b
	 *            DBにセットする値を設定します.
	 */
	public BdbKeyValue setValue(final byte[] b) {
		// Resetting partial mode here is what ends the zero-length read in containsKey.
		value.setPartial(0, 0, false);
		if (b == null || b.length <= 0) {
			value.setData(null, 0, 0);
		} else {
			value.setData(b, 0, b.length);
		}
		return this;
	}

	/**
	 * キーを取得.
	 *
	 * @return キーが返されます.
	 */
	public byte[] getKey() {
		return key.getData();
	}

	/**
	 * 値を取得.
	 *
	 * @return 値が返されます.
	 */
	public byte[] getValue() {
		return value.getData();
	}

	protected DatabaseEntry keyEntry() {
		return key;
	}

	protected DatabaseEntry valueEntry() {
		return value;
	}

	/**
	 * キー情報が設定されているかチェック.
	 *
	 * @return boolean [true]の場合、設定されています.
	 */
	public boolean isKey() {
		return key.getData() != null ? true : false;
	}

	/**
	 * バリュー情報が設定されているかチェック.
	 *
	 * @return boolean [true]の場合、設定されています.
	 */
	public boolean isValue() {
		return value.getData() != null ? true : false;
	}

	/**
	 * キーとバリュー情報が設定されているかチェック.
	 *
	 * @return boolean [true]の場合、両方設定されています.
	 */
	public boolean isKeyValue() {
		return key.getData() != null && value.getData() != null ? true : false;
	}
}
