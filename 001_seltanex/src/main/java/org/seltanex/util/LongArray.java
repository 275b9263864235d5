package org.seltanex.util;

import java.util.Arrays;

/**
 * 生の配列を Long版 として定義します.
 * 
 *
 */
public class LongArray {
	/** 縮小判定率.  **/
	private static final double REDUCTION_ARRAY = 0.375;
	
	/** デフォルトの開始配列数.  **/
	private static final int DEFAULT_START_LENGTH = 8;
	
	/** 最大数.  **/
	private static final int MAX_START_LENGTH = Integer.MAX_VALUE;
	
	/** 最小数.  **/
	private static final int MIN_START_LENGTH = 2;
	
	/** 未使用内容.  **/
	private static final long NOT_USE = Long.MAX_VALUE;
	
	/** 配列.  **/
	private long[] array = null;
	
	/** 開始配列長.  **/
	private int startLength = DEFAULT_START_LENGTH;
	
	/** 配列のサイズ.  **/
	private int length = DEFAULT_START_LENGTH;
	
	/** 現在の要素数.  **/
	private int nowLength = 0;
	
	/**
	 * コンストラクタ.
	 */
	public LongArray() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param length
	 */
	public LongArray(int length) {
		// Lengths below 2 fall back to 8; any other int is kept as the start length.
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
	 * @exception Exception
	 */
	public final void add(Long value)
		throws Exception {
		if(value == null) {
			throw new Exception("引数は不正です");
		}
		add(value.longValue());
	}
		
	/**
	 * 情報の追加.
	 * 
	 * @param value
	 */
	public final void add(long value) {
		long[] info = null;
		long[] tmp  = null;
		info        = array;
		int length  = this.length;
		int nowSize = nowLength;
		
		// 配列自体が無い場合.
		if(info == null) {
			info = new long[length];
			// Unused slots are filled with Long.MAX_VALUE, the same value as NOT_USE.
			Arrays.fill(info, Long.MAX_VALUE);
			info[nowSize] = value;
			array = info;
		
		// 配列に空きがない場合.
		} else if(info.length <= nowSize) {
			// Capacity doubles when full, e.g. 8 grows to 16 on the ninth add.
			length *= 2;
			tmp = info;
			info = new long[length];
			Arrays.fill(info, Long.MAX_VALUE);
			System.arraycopy(tmp, 0, info, 0, nowSize);
			info[nowSize] = value;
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
	 * @exception Exception
	 */
	public final void set(int no, Long value)
		throws Exception {
		if(value == null) {
			throw new Exception("引数は不正です");
		}
		set(no, value.longValue());
	}
	
	/**
	 * 情報の設定.
	 * 
	 * @param no
	 * @param value
	 * @exception Exception
	 */
	public final void set(int no, long value)
		throws Exception {
		// Only indexes already filled are accepted, so set can never append.
		long nowLen = nowLength;
		if(no < 0 || no >= nowLen) {
			throw new Exception("引数は不正です");
		}
		array[no] = value;
	}
	
	/**
	 * 情報の削除.
	 * 
	 * @param no
	 * @return long
	 */
	public final long remove(int no) {
		long[] info = null;
		long[] tmp  = null;
		// NOT_USE is also what a missing index returns, so a stored Long.MAX_VALUE cannot be told
		// apart from a miss by the result alone.
		long ret  = NOT_USE;
		int nowSize = nowLength;
		int length  = this.length;
		
		if(no < 0 || no >= nowSize || nowSize == 0) {
			return NOT_USE;
		}
		
		info = array;
		ret = info[no];
		info[no] = NOT_USE;
		
		// No0が削除された場合.
		if(no == 0) {
			tmp = info;
			System.arraycopy(tmp, 1, info, 0, nowSize - 1);
			info[nowSize - 1] = NOT_USE;
		
		// 最後から１桁目の時以外.
		} else if((nowSize - no) != 1) {
			tmp = info;
			System.arraycopy(tmp, 0, info, 0, no);
			System.arraycopy(tmp, no + 1, info, no, nowSize - (no + 1));
			info[nowSize - 1] = NOT_USE;
		}
		
		// サイズが最小値以下の場合.
		nowSize--;
		// Shrink rule: with length 16 the array halves to 8 once 6 or fewer elements remain (16 *
		// 0.375 = 6). When the last element goes, the array is dropped but length is kept, so the
		// next add allocates at that length.
		if(nowSize == 0 || length * REDUCTION_ARRAY >= nowSize) {
			// 要素がない場合.
			if(nowSize == 0) {
				info = null;
			
			// 要素が残っている場合.
			} else {
				int newLength = (length / 2);
				tmp = new long[newLength];
				Arrays.fill(tmp, Long.MAX_VALUE);
				System.arraycopy(info, 0, tmp, 0, newLength);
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
	public final long get(int no) {
		if(no < 0 || no >= nowLength) {
			return NOT_USE;
		}
		return array[no];
	}
	
	/**
	 * 対象のLongが存在する配列位置を取得.
	 * 
	 * @param key
	 *            対象のLongを設定します.
	 * @return long [0～length-1]:存在する配列位置が返されます. -1の場合は存在しません.
	 */
	public final long indexOf(long key) {
		return indexOf(key, 0);
	}
	
	/**
	 * 対象のLongが存在する配列位置を取得.
	 * 
	 * @param key
	 *            対象のLongを設定します.
	 * @param index
	 *            検索開始位置(未使用).
	 * @return long [0～length-1]:存在する配列位置が返されます. -1の場合は存在しません.
	 */
	public final long indexOf(long key, int index) {
		long ret;
		if(nowLength != 0) {
			ret = -1L;
			// The stored values are scanned in order from the start, whatever their order; the
			// unused slots at or beyond size() are not searched.
			for(int i = 0; i < nowLength; i++) {
				if(array[i] == key) {
					ret = i;
					break;
				}
			}
		} else {
			ret = -1L;
		}
		return ret;
	}
	
	/**
	 * 情報を取得.
	 * 
	 * @return long[]
	 */
	public final long[] getObjects() {
		// This is the backing array itself, null when empty, and longer than size() with NOT_USE
		// in the unused slots.
		return array;
	}
	
	/**
	 * 要素数を取得.
	 * 
	 * @return int
	 */
	public final int size() {
		return nowLength;
	}
}
