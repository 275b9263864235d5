/*
 * Keeps a growable list of objects in a backing array. The array is created on the first add,
 * doubled when full, halved when the count drops to three eighths of its capacity, and released
 * when the last element is removed. Elements occupy indices 0..size()-1 with no gaps. get returns
 * null and set does nothing for indices outside that range. indexOf reorders the stored elements,
 * because it sorts them before a binary search.
 */
package org.seltanex.util;

import java.util.Arrays;

/**
 * 生の配列を Object版 として定義します.
 * 
 *
 */
public class ObjectArray {
	/** 縮小判定率.  **/
	private static final double REDUCTION_ARRAY = 0.375;
	
	/** デフォルトの開始配列数.  **/
	private static final int DEFAULT_START_LENGTH = 8;
	
	/** 最大数.  **/
	private static final int MAX_START_LENGTH = Integer.MAX_VALUE;
	
	/** 最小数.  **/
	private static final int MIN_START_LENGTH = 2;
	
	/** 配列.  **/
	private Object[] array = null;
	
	/** 開始配列長.  **/
	private int startLength = DEFAULT_START_LENGTH;
	
	/** 配列のサイズ.  **/
	private int length = DEFAULT_START_LENGTH;
	
	/** 現在の要素数.  **/
	private int nowLength = 0;
	
	/**
	 * コンストラクタ.
	 */
	public ObjectArray() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param length
	 */
	public ObjectArray(int length) {
		// Capacities below 2 fall back to 8; startLength is also the capacity that clear restores.
		startLength = (length >= MIN_START_LENGTH && length <= MAX_START_LENGTH) ?
			length : DEFAULT_START_LENGTH;
		this.length = startLength;
	}
	
	@Override
	protected final void finalize() throws Exception {
		try {
			clear();
		} catch(Exception e) {}
	}
	
	/**
	 * 全情報をクリア.
	 * 
	 */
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
	public final void add(Object value) {
		Object[] info = null;
		Object[] tmp  = null;
		info        = array;
		int length  = this.length;
		int nowSize = nowLength;
		
		// 配列自体が無い場合.
		if(info == null) {
			// The lazily created array takes the current length. That is startLength after clear,
			// but the last capacity reached after the final element was removed.
			info = new Object[length];
			info[nowSize] = value;
			array = info;
		
		// 配列に空きがない場合.
		} else if(info.length <= nowSize) {
			length *= 2;
			tmp = info;
			info = new Object[length];
			System.arraycopy(tmp, 0, info, 0, nowSize);
			info[nowSize] = value;
			// Nulling the old array's slots drops its references once the larger copy exists.
			for(int i = 0; i < nowSize; i ++) {
				tmp[i] = null;
			}
			this.length = length;
			array = info;
		
		// 空きがある場合.
		} else {
			info[nowSize] = value;
		}
		
		nowLength ++;
	}
	
	/**
	 * 情報の設定.
	 * 
	 * @param no
	 * @param value
	 */
	public final void set(int no, Object value) {
		int nowLen = nowLength;
		if(no < 0 || no >= nowLen) {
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
	public final Object remove(int no) {
		Object[] info = null;
		Object[] tmp  = null;
		Object ret  = null;
		int nowSize = nowLength;
		int length  = this.length;
		
		if(no < 0 || no >= nowSize || nowSize == 0) {
			return null;
		}
		
		info = array;
		ret = info[no];
		info[no] = null;
		
		// No0が削除された場合.
		if(no == 0) {
			// Removal shifts the tail one slot left and nulls the freed last slot; removing the
			// final element needs no shift.
			tmp = info;
			System.arraycopy(tmp, 1, info, 0, nowSize - 1);
			info[nowSize - 1] = null;
		
		// 最後から１桁目の時以外.
		} else if((nowSize - no) != 1) {
			tmp = info;
			System.arraycopy(tmp, 0, info, 0, no);
			System.arraycopy(tmp, no + 1, info, no, nowSize - (no + 1));
			info[nowSize - 1] = null;
		}
		
		// サイズが最小値以下の場合.
		nowSize--;
		// The shrink check uses the recorded capacity: with length 16, leaving 6 elements meets 16
		// * 0.375 >= 6 and halves the array to 8.
		if(nowSize == 0 || length * REDUCTION_ARRAY >= nowSize) {
			// 要素がない場合.
			if(nowSize == 0) {
				info = null;
			
			// 要素が残っている場合.
			} else {
				int newLength = (length / 2);
				tmp = new Object[newLength];
				// Copying newLength slots stays within the old array and covers every remaining
				// element, because the shrink test holds nowSize to at most three eighths of
				// length.
				System.arraycopy(info, 0, tmp, 0, newLength);
				for(int i = 0; i < nowSize; i ++) {
					info[i] = null;
				}
				info = null;
				info = tmp;
				this.length = newLength;
			}
		}
		
		array = info;
		nowLength = nowSize;
		
		info = null;
		tmp  = null;
		
		return ret;
	}
	
	/**
	 * 情報の取得.
	 * 
	 * @param no
	 * @return
	 */
	public final Object get(int no) {
		if(no < 0 || no >= nowLength) {
			return null;
		}
		return array[no];
	}
	
	/**
	 * オブジェクトデータをソート.
	 * 
	 */
	public final void sort() {
		// Only the used prefix is sorted. The elements must be mutually comparable, or Arrays.sort
		// throws ClassCastException.
		if(nowLength != 0) {
			Arrays.sort(array, 0, nowLength);
		}
	}
	
	/**
	 * 対象のObjectが存在する配列位置を取得.
	 * 
	 * @param key
	 *            対象のObjectを設定します.
	 * @return int [0～length-1]:存在する配列位置が返されます. -1の場合は存在しません.
	 */
	public final int indexOf(Object key) {
		return indexOf(key, 0);
	}
	
	/**
	 * 対象のObjectが存在する配列位置を取得.
	 * 
	 * @param key
	 *            対象のObjectを設定します.
	 * @param index
	 *            検索開始位置を設定します.
	 * @return int [0～length-1]:存在する配列位置が返されます. -1の場合は存在しません.
	 */
	public final int indexOf(Object key, int index) {
		Object[] tmp = null;
		int ret;
		if(nowLength != 0) {
			// The sort rearranges the stored elements in place, so the positions seen by get
			// change after this call.
			sort();
			int len = nowLength - index;
			tmp = new Object[len];
			System.arraycopy(array, index, tmp, 0, len);
			ret = Arrays.binarySearch(tmp, key);
			tmp = null;
			// Binary search runs on a copy of the sorted slice that starts at index. A hit is
			// shifted back by index, and a miss (a negative insertion point) becomes -1.
			ret = ret >= 0 && ret < len ? ret + index : -1;
		} else {
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * 情報を取得.
	 * 
	 * @return Object[]
	 */
	public final Object[] getObjects() {
		// Returns the internal array itself, including unused trailing slots, or null when the
		// list is empty.
		return array;
	}
	
	/**
	 * 情報を取得.
	 * 
	 * @return Object[]
	 */
	public final Object[] getObjectArray() {
		return getObjectArray(nowLength);
	}
	
	/**
	 * 情報を取得.
	 * 
	 * @param size
	 *            取得するサイズを設定します.
	 * @return Object[]
	 */
	public final Object[] getObjectArray(int size) {
		if(size <= 0) {
			throw new IllegalArgumentException("指定サイズは不正です");
		}
		// The requested size is clipped to size(), so asking for 10 of 3 elements returns 3.
		size = (size <= nowLength) ? size : nowLength;
		Object[] ret = new Object[size];
		System.arraycopy(array, 0, ret, 0, size);
		return ret;
	}
	
	/**
	 * 要素数を取得.
	 * 
	 * @return int
	 */
	public final int size() {
		return nowLength;
	}
	
	/**
	 * 文字列変換.
	 * 
	 * @return String
	 */
	public final String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[ ");
		int len = nowLength;
		for(int i = 0; i < len; i ++) {
			if(i != 0) {
				buf.append(", ");
			}
			Object o = array[i];
			if(o == null) {
				buf.append("null@null");
			} else {
				buf.append(o).append("@").append(o.getClass().getName());
			}
		}
		buf.append(" ]");
		return buf.toString();
	}
}
