/*
 * Implements OList and is Serializable. It uses the same lazily allocated, doubling and shrinking
 * backing array as ObjectArray, and takes its capacity constants from the interface. get returns
 * null for an out-of-range index and set ignores one, so through get a caller cannot tell a
 * missing index from a stored null.
 */
package org.seltanex.util;

import java.io.Serializable;

/**
 * 可変長Objectリスト.
 * 
 * 
 */
public class ObjectList implements OList, Serializable {
	/** シリアル. **/
	private static final long serialVersionUID = -4779348988405720333L;

	/** 配列. */
	private Object[] array = null;

	/** 開始配列長. */
	private int startLength = DEFAULT_START_LENGTH;

	/** 配列のサイズ. */
	private int length = DEFAULT_START_LENGTH;

	/** 現在の要素数. */
	private int nowLength = 0;

	/**
	 * コンストラクタ.
	 */
	public ObjectList() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param length
	 */
	public ObjectList(int length) {
		// Capacities below 2 fall back to DEFAULT_START_LENGTH; clear resets the capacity to the
		// value chosen here.
		startLength = (length >= MIN_START_LENGTH && length <= MAX_START_LENGTH) ? length : DEFAULT_START_LENGTH;
		this.length = startLength;
	}

	@Override
	protected final void finalize() throws Exception {
		try {
			clear();
		} catch (Exception e) {
		}
	}

	/**
	 * 全情報をクリア.
	 * 
	 */
	@Override
	public final void clear() {
		array = null;
		length = startLength;
		nowLength = 0;

	}

	/**
	 * 情報の追加.
	 * 
	 * @param value
	 */
	@Override
	public final void add(Object value) {
		Object[] info = (Object[]) null;
		Object[] tmp = (Object[]) null;
		info = array;
		int length = this.length;
		int nowSize = nowLength;

		// 配列自体が無い場合.
		if (info == null) {
			info = new Object[length];
			info[nowSize] = value;
			array = info;

			// 配列に空きがない場合.
		} else if (info.length <= nowSize) {
			// When the array is full its capacity doubles, for example from 8 to 16, and the old
			// slots are nulled after the copy.
			length *= 2;
			tmp = info;
			info = new Object[length];
			System.arraycopy(tmp, 0, info, 0, nowSize);
			info[nowSize] = value;
			for (int i = 0; i < nowSize; i++) {
				tmp[i] = null;
			}
			this.length = length;
			array = info;

			// 空きがある場合.
		} else {
			info[nowSize] = value;
		}

		nowLength++;
	}

	/**
	 * 情報の設定.
	 * 
	 * @param no
	 * @param value
	 */
	@Override
	public final void set(int no, Object value) {
		int nowLen = nowLength;
		if (no < 0 || no >= nowLen) {
			return;
		}
		array[no] = value;
	}

	/**
	 * 情報の削除.
	 * 
	 * @param no
	 * @return
	 */
	@Override
	public final Object remove(int no) {
		Object[] info = (Object[]) null;
		Object[] tmp = (Object[]) null;
		Object ret = null;
		int nowSize = nowLength;
		int length = this.length;

		if (no < 0 || no >= nowSize || nowSize == 0) {
			return null;
		}

		info = array;
		ret = info[no];
		// The removed slot is nulled first; the shifts below then close the gap, unless the last
		// element was the one removed.
		info[no] = null;

		// No0が削除された場合.
		if (no == 0) {
			tmp = info;
			System.arraycopy(tmp, 1, info, 0, nowSize - 1);
			info[nowSize - 1] = null;

			// 最後から１桁目の時以外.
		} else if ((nowSize - no) != 1) {
			tmp = info;
			System.arraycopy(tmp, 0, info, 0, no);
			System.arraycopy(tmp, no + 1, info, no, nowSize - (no + 1));
			info[nowSize - 1] = null;
		}

		// サイズが最小値以下の場合.
		nowSize--;
		// A capacity of 8 shrinks to 4 once 3 elements remain, since 8 * 0.375 = 3. When none
		// remain, the array is dropped and re-created on the next add.
		if (nowSize == 0 || length * REDUCTION_ARRAY >= nowSize) {
			// 要素がない場合.
			if (nowSize == 0) {
				info = (Object[]) null;

				// 要素が残っている場合.
			} else {
				int newLength = (length / 2);
				tmp = new Object[newLength];
				System.arraycopy(info, 0, tmp, 0, newLength);
				for (int i = 0; i < nowSize; i++) {
					info[i] = null;
				}
				info = (Object[]) null;
				info = tmp;
				this.length = newLength;
			}
		}

		array = info;
		nowLength = nowSize;

		info = (Object[]) null;
		tmp = (Object[]) null;

		return ret;
	}

	/**
	 * 情報の取得.
	 * 
	 * @param no
	 * @return
	 */
	@Override
	public final Object get(int no) {
		if (no < 0 || no >= nowLength) {
			return null;
		}
		return array[no];
	}

	/**
	 * 情報を取得.
	 * 
	 * @return Object[]
	 */
	public final Object[] getObjects() {
		// Returns the raw backing array, with null padding past size(), or null when the list is
		// empty.
		return array;
	}

	/**
	 * 要素数を取得.
	 * 
	 * @return int
	 */
	@Override
	public final int size() {
		return nowLength;
	}

	/**
	 * 文字列変換.
	 * 
	 * @return String
	 */
	@Override
	public final String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[ ");
		int len = nowLength;
		// Each element prints as its value, "@", then its class name; a null slot prints as
		// null@null.
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append(", ");
			}
			Object o = array[i];
			if (o == null) {
				buf.append("null@null");
			} else {
				buf.append(o).append("@").append(o.getClass().getName());
			}
		}
		buf.append(" ]");
		return buf.toString();
	}
}
