/*
 * Keeps HtmlElement objects in a growable array in insertion order and stamps each one with its
 * current index through setListNo, so every element knows its slot. The field length holds the
 * capacity, and nowLength holds the count of used slots. add and insert double the capacity when
 * the array is full, and remove halves it when usage drops to three eighths. Every move of an
 * element goes through the private arraycopy, so the stamped indexes follow each shift.
 */
package org.seltanex.html;

/**
 * HTMLElementリスト.
 */
class HtmlElementList {
	/** list縮小処理の処理率(要素数の３／８).  **/
	private static final double REDUCTION_ARRAY = 0.375;

	/** デフォルト開始リストサイズ. **/
	private static final int DEFAULT_START_LENGTH = 8;

	/**
	 * 開始リストサイズの最大長.
	 */
	private static final int MAX_START_LENGTH = Integer.MAX_VALUE;

	/**
	 * 開始リストサイズの最低長.
	 * 
	 */
	private static final int MIN_START_LENGTH = 2;

	/** 要素情報. **/
	private HtmlElement[] array = null;

	/** 初回開始リストサイズ長. **/
	private int startLength = DEFAULT_START_LENGTH;

	/** 現在のリストサイズ長. **/
	private int length = DEFAULT_START_LENGTH;

	/** 現在のサイズ数. **/
	private int nowLength = 0;

	/**
	 * コンストラクタ.
	 */
	public HtmlElementList() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param len
	 *            リスト長が設定されます.
	 */
	public HtmlElementList(final int len) {
		// Sizes below 2 fall back to the default of 8, so new HtmlElementList(1) starts with
		// capacity 8; the upper bound is Integer.MAX_VALUE, so no int exceeds it.
		startLength = ((len < MIN_START_LENGTH || len > MAX_START_LENGTH) ? DEFAULT_START_LENGTH
				: len);
		length = startLength;
	}

	/**
	 * ガベージコレクション.
	 * 
	 * 
	 */
	@Override
	protected final void finalize() throws Exception {
		try {
			clear();
		} catch (Exception e) {
		}
	}

	/**
	 * 全てのリスト情報を廃棄します.
	 * 
	 * 
	 */
	public final void clear() {
		// Dropping the array makes the next add allocate a fresh one of startLength slots.
		this.array = null;
		this.length = startLength;
		this.nowLength = 0;
	}

	/**
	 * 要素を追加します.
	 * 
	 * @param value
	 *            追加するvalueを設定します.
	 */
	public final void add(final HtmlElement value) {
		HtmlElement[] info = array;
		int length = this.length;
		final int nowSize = nowLength;
		// The array is created lazily on the first add, sized by the current length.
		if (info == null) {
			info = new HtmlElement[length];
			info[nowSize] = value;
			info[nowSize].setListNo(nowSize);
			this.array = info;
		} else if (info.length <= nowSize) {
			length = length * 2;
			final HtmlElement[] tmp = info;
			info = new HtmlElement[length];
			arraycopy(tmp, 0, info, 0, nowSize);
			info[nowSize] = value;
			info[nowSize].setListNo(nowSize);
			this.length = length;
			this.array = info;
		} else {
			info[nowSize] = value;
			info[nowSize].setListNo(nowSize);
		}
		this.nowLength += 1;
	}

	/**
	 * リスト情報を設定します.
	 * 
	 * @param no
	 *            指定要素を設定します.
	 * @param value
	 *            設定対象の情報を設定します.
	 * @return HTMLElement
	 *         指定要素に設定されていた情報を設定します.範囲外の場合はnullが返されます.
	 */
	public final HtmlElement set(final int no, final HtmlElement value) {
		// A position outside the used range, including a negative one, returns null and changes
		// nothing; the replaced element is stamped -1 to show it left the list.
		final int nowLen = this.nowLength;
		if (no < 0 || no >= nowLen) {
			return null;
		}
		final HtmlElement ret = this.array[no];
		this.array[no] = value;
		this.array[no].setListNo(no);
		ret.setListNo(-1);
		return ret;
	}

	/**
	 * 指定リスト位置に情報を追加(挿入)します.
	 * 
	 * @param no
	 *            追加(挿入)位置を設定します.
	 * @param value
	 *            挿入情報を設定します.
	 */
	public final void insert(final int no, final HtmlElement value) {
		HtmlElement[] info = array;
		int length = this.length;
		final int nowSize = nowLength;
		// Appending covers both an empty list and any position at or past the end.
		if (info == null || no >= nowSize) {
			add(value);
			return;
		}
		if (info.length <= nowSize) {
			length = length * 2;
			final HtmlElement[] tmp = info;
			info = new HtmlElement[length];
			arraycopy(tmp, 0, info, 0, nowSize);
			this.length = length;
			this.array = info;
		}
		// A negative position is treated as 0. Elements shift one slot right, starting from the
		// last, so none is overwritten, and each shifted element gets its new index.
		if (no <= 0) {
			for (int i = nowLength - 1; i >= 0; i--) {
				info[i + 1] = info[i];
				info[i + 1].setListNo(i + 1);
			}
			info[0] = value;
			info[0].setListNo(0);
		} else {
			for (int i = nowLength - 1; i >= no; i--) {
				info[i + 1] = info[i];
				info[i + 1].setListNo(i + 1);
			}
			info[no] = value;
			info[no].setListNo(no);
		}
		this.nowLength += 1;
	}

	/**
	 * 指定リスト位置要素を削除します.
	 * 
	 * 
	 * @param no
	 *            削除位置を設定します.
	 * @return HTMLElement
	 *         削除した情報が設定されます.
	 */
	public final HtmlElement remove(final int no) {
		HtmlElement ret = null;
		final int nowSize = nowLength;
		final int length = this.length;
		if (no < 0 || no >= nowSize || nowSize == 0) {
			return null;
		} else {
			HtmlElement[] info = array;
			ret = info[no];
			info[no] = null;
			// Removing the first element shifts all later ones left within the same array, which
			// is sound because each slot is read before it is written. Removing the last element
			// needs no shift, since its slot was just cleared.
			if (no == 0) {
				final HtmlElement[] tmp = info;
				arraycopy(tmp, 1, info, 0, nowSize - 1);
				info[nowSize - 1] = null;

			} else if (nowSize - no != 1) {
				final HtmlElement[] tmp = info;
				arraycopy(tmp, 0, info, 0, no);
				arraycopy(tmp, no + 1, info, no, nowSize - (no + 1));
				info[nowSize - 1] = null;
			}
			// Shrinks when the new count is at most three eighths of capacity: with capacity 8 and
			// 4 elements, one removal leaves 3, 8 × 0.375 = 3, so capacity halves to 4. An emptied
			// list drops its array.
			if (nowSize - 1 != 0 && (double) length * REDUCTION_ARRAY >= nowSize - 1) {
				final int newLength = length / 2;
				final HtmlElement[] tmp = new HtmlElement[newLength];
				arraycopy(info, 0, tmp, 0, newLength);
				info = tmp;
				this.length = newLength;
			} else if (nowSize - 1 == 0) {
				info = null;
			}
			this.array = info;
			this.nowLength -= 1;
		}
		ret.setListNo(-1);
		return ret;
	}

	/**
	 * リスト情報を取得.
	 * 
	 * @param no
	 *            取得情報を設定します.
	 * @return HtmlElement リスト情報が返されます.
	 */
	public final HtmlElement get(final int no) {
		if (no < 0 || no >= this.nowLength) {
			return null;
		}
		return this.array[no];
	}

	/**
	 * サイズを取得.
	 * 
	 * 
	 * @return int サイズが返されます.
	 */
	public final int size() {
		return nowLength;
	}

	/**
	 * Objectコピー.
	 * 
	 * @param src
	 *            コピー元のObject情報を設定します.
	 * @param srcPos
	 *            コピー元のポジション情報を設定します.
	 * @param dest
	 *            コピー先のObject情報を設定します.
	 * @param destPos
	 *            コピー先のポジション情報を設定します.
	 * @param len
	 *            コピーする要素数を設定します.
	 */
	private static final void arraycopy(
		final HtmlElement[] src, final int srcPos, final HtmlElement[] dest, final int destPos,
			final int len) {
		// Null slots are copied as null; every other element is restamped with its destination
		// index, which keeps listNo in step after every shift or resize.
		for (int i = 0; i < len; i++) {
			final int dPos = destPos + i;
			if (src[srcPos + i] == null) {
				dest[dPos] = null;
			} else {
				dest[dPos] = src[srcPos + i];
				dest[dPos].setListNo(dPos);
			}
		}
	}
}
