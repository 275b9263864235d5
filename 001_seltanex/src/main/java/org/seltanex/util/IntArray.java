package org.seltanex.util;

import java.util.Arrays;

/**
 * IntObjectのリスト(配列)[検索不可][ソート不可]
 */
public class IntArray {
	/** 縮小割合. **/
	private static final double REDUCTION_ARRAY = 0.375;

	/** デフォルトの開始配列長. **/
	private static final int DEFAULT_START_LENGTH = 8;

	/** 開始配列に指定出来る最大値. **/
	private static final int MAX_START_LENGTH = Integer.MAX_VALUE;

	/** 開始配列に指定出来る最小値. **/
	private static final int MIN_START_LENGTH = 2;

	/** 利用していない場合の値. **/
	private static final int NOT_USE = Integer.MAX_VALUE;

	/** 格納オブジェクト配列を設定. **/
	private int[] array = null;

	/** 最初の開始オブジェクト配列長. **/
	private int startLength = DEFAULT_START_LENGTH;

	/** 現時点でのオブジェクト配列長. **/
	private int length = DEFAULT_START_LENGTH;

	/** 現時点までに登録されている有効なデータ数. **/
	private int nowLength = 0;

	/** コンストラクタ. **/
	public IntArray() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param length
	 *            開始配列数を設定します.
	 */
	public IntArray(int length) {
		// Lengths below 2 fall back to the default 8; for example, 0 or 1 gives a starting length
		// of 8.
		this.startLength = !(length < MIN_START_LENGTH ||
			length > MAX_START_LENGTH) ? length : DEFAULT_START_LENGTH;
		this.length = startLength;
	}

	/** デストラクタ. **/
	@Override
	protected final void finalize() throws Exception {
		try {
			clear();
		} catch (Exception e) {
		}
	}

	/** クリア. **/
	public final void clear() {
		array = null;
		// Capacity goes back to the starting length, so the next add allocates startLength slots
		// rather than the grown size.
		length = startLength;
		nowLength = 0;
	}

	/**
	 * リストに、要素を追加します.
	 *
	 * @param n
	 *            登録対象要素を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public final void add(Integer n) throws Exception {
		if (n == null) {
			throw new Exception("引数は不正です");
		}
		this.add(n.intValue());
	}

	/**
	 * リストに、要素を追加します.
	 *
	 * @param n
	 *            登録対象要素を設定します.
	 */
	public final void add(int n) {
		int[] info = null;
		int[] tmp = null;
		int len;
		info = array;
		len = length;
		int notMax = NOT_USE;

		// 最初の追加.
		if(info == null) {
			info = new int[len];
			// Unused slots hold NOT_USE (Integer.MAX_VALUE), the same value get and remove return
			// for an invalid position, so a stored Integer.MAX_VALUE cannot be told apart from "no
			// element".
			Arrays.fill(info, notMax);
			info[nowLength] = n;
			array = info;
		} else if(info.length <= nowLength) {
			// Capacity doubles when full: 8, 16, 32, and so on.
			len = length * 2;
			tmp = info;
			info = new int[len];
			Arrays.fill(info, notMax);
			System.arraycopy(tmp, 0, info, 0, nowLength);
			info[nowLength] = n;
			this.length = len;
			array = info;
		} else {
			info[nowLength] = n;
		}
		nowLength += 1;
	}

	/**
	 * 要素を設定します.
	 *
	 * @param no
	 *            設定対象の位置を設定します.
	 * @param n
	 *            対象要素を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public final void set(int no, Integer n) throws Exception {
		if(n == null) {
			throw new Exception("引数は不正です");
		}
		this.set(no, n.intValue());
	}

	/**
	 * 要素を設定します.
	 *
	 * @param no
	 *            設定対象の位置を設定します.
	 * @param n
	 *            対象要素を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public final void set(int no, int n) throws Exception {
		int nowLen = nowLength;

		// 指定位置が有効範囲外.
		if(no < 0 || no >= nowLen) {
			throw new Exception("引数は不正です");
		}
		// array is non-null here because the range check needs nowLength of at least 1, which
		// means at least one add.
		array[no] = n;
	}

	/**
	 * リストから、要素を削除します.
	 *
	 * @param no
	 *            削除する情報位置を設定します.
	 * @return int 対象要素が返されます.
	 */
	public final int remove(int no) {
		int[] info = null;
		int[] tmp = null;
		int ret = NOT_USE;
		int nowLen = nowLength;
		int len = length;

		// なにもリストには存在しない.
		if(no < 0 || no >= nowLen || nowLen == 0) {
			// An invalid position returns NOT_USE and leaves the list unchanged.
			return ret;
		}

		// リストから取り出す.
		info = array;
		ret = info[no];
		info[no] = NOT_USE;

		// 先頭要素を削除.
		if(no == 0) {
			tmp = info;
			System.arraycopy(tmp, 1, info, 0, nowLen - 1);
			info[nowLen - 1] = NOT_USE;
		}
		// 最後尾要素を削除.
		else if(nowLen - no == 1) {
			info[no] = NOT_USE;
		}
		// それ以外を削除.
		else {
			tmp = info;
			// 対象箇所までコピー.
			System.arraycopy(tmp, 0, info, 0, no);
			// 対象箇所以降をコピー.
			System.arraycopy(tmp, no + 1, info, no, nowLen - (no + 1));
			// 最終項目を未使用に変更.
			info[nowLen - 1] = NOT_USE;
		}

		// 現時点のサイズを設定.
		nowLen -= 1;

		// 現時点の配列サイズが、リソース利用状態から、
		// 要素サイズが大幅に減った場合は、配列長を短くする.
		if(nowLen != 0 && (len * REDUCTION_ARRAY) >= nowLen) {
			int ln = len / 2;
			tmp = new int[ln];
			Arrays.fill(tmp, NOT_USE);
			System.arraycopy(info, 0, tmp, 0, ln);
			info = null;
			info = tmp;
			this.length = ln;
		} else if(nowLen == 0) {
			// length is not reset here, so the next add allocates the current capacity again.
			info = null;
		}

		array = info;
		nowLength = nowLen;
		info = null;
		tmp = null;
		return ret;
	}

	/**
	 * 指定位置の要素を取得します.
	 *
	 * @param no
	 *            取得したい位置を設定します.
	 * @return int オブジェクトが返されます.
	 */
	public final int get(int no) {
		if (no < 0 || no >= nowLength) {
			return NOT_USE;
		}
		return array[no];
	}

	/**
	 * 指定要素の最初の位置を取得.
	 *
	 * @param n 検索対象の要素を設定します.
	 * @return int 対象要素の位置が返されます.
	 */
	public final int indexOf(int n) {
		return indexOf(n, 0);
	}

	/**
	 * 指定要素の最初の位置を取得.
	 *
	 * @param n 検索対象の要素を設定します.
	 * @param start 検索開始位置を設定します(現在は未使用).
	 * @return int 対象要素の位置が返されます.
	 */
	public final int indexOf(int n, int start) {
		int ret = -1;
		if (nowLength != 0) {
			// 線形検索.
			for (int i = 0; i < nowLength; i++) {
				if (array[i] == n) {
					ret = i;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * オブジェクトを取得.
	 *
	 * @return int[] オブジェクトが返されます.
	 */
	public final int[] getObjects() {
		// This is the internal array itself, null when empty, with NOT_USE in slots at and past
		// size().
		return array;
	}

	/**
	 * サイズを取得.
	 *
	 * @return int リストサイズを取得します.
	 */
	public final int size() {
		return nowLength;
	}

}
