/*
 * A growable array list of Object guarded by one ReentrantReadWriteLock: add, set, remove and
 * clear take the write lock, and get, size and toString take the read lock. array is created
 * lazily on the first add with length slots, doubled when full, and halved when after a removal
 * the count falls to 0.375 of the capacity or less. nowLength counts live elements and they always
 * occupy indexes 0 to nowLength-1; removal shifts later elements left and nulls the freed tail
 * slot. An empty list has array == null.
 */
package org.seltanex.util.atomic;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.seltanex.util.OList;

/**
 * 追加・削除・変更・取得のリスト処理.
 * 
 */
public class RWLockList implements OList, Serializable {

	/** シリアルバージョンUID. */
	private static final long serialVersionUID = 6773785245454013996L;

	// リスト.
	private Object[] array = null;
	
	// スタートサイズ.
	private int startLength = 8;

	// 現在の配列サイズ.
	private int length = startLength;

	// 現在の処理中のサイズ.
	private int nowLength = 0;

	// 同期ロック.
	private final ReentrantReadWriteLock sync = new ReentrantReadWriteLock();
	/**
	 * Read and write views of the same lock; readers can hold the read lock together, while a
	 * writer excludes every other holder.
	 */
	private final Lock rsync = sync.readLock();
	private final Lock wsync = sync.writeLock();

	/**
	 * コンストラクタ.
	 */
	public RWLockList() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param length
	 *            リストの初期長を設定します.
	 *            設定できる範囲は２以上Integer.MAX_VALUE以下です.
	 */
	public RWLockList(final int length) {
		// An int can never exceed Integer.MAX_VALUE, so in practice any value under 2 becomes 8
		// and every other value is used unchanged.
		this.startLength = (length >= 2 && length <= Integer.MAX_VALUE) ? length : 8;
		this.length = this.startLength;
	}

	/**
	 * ファイナライザ.
	 */
	protected final void finalize() throws Exception {
		try {
			clear();
		} catch (Exception e) {
		}
	}

	/**
	 * リストをクリア.
	 */
	public final void clear() {
		// After clear the next add allocates a fresh array of startLength slots.
		wsync.lock();
		try {
			this.array = null;
			this.length = startLength;
			this.nowLength = 0;
		} finally {
			wsync.unlock();
		}
	}

	/**
	 * リストに追加.
	 * 
	 * @param value
	 *            追加する値を設定します.
	 */
	public final void add(final Object value) {
		wsync.lock();
		try {
			Object[] info = null;
			Object[] tmp = null;
			info = this.array;
			int length = this.length;
			int nowSize = this.nowLength;
			// No array exists yet (first add or after the list emptied), so one of the current
			// length is created and the value goes in at nowSize.
			if (info == null) {
				//今現在使用している配列がない場合は、新しいサイズの配列を作成して、配列に追加.
				info = new Object[length];
				info[nowSize] = value;
				array = info;
			} else if (info.length <= nowSize) {
				//配列が一杯の場合は、倍のサイズを設定する.
				length = length * 2;
				//arraycopyを実行して、新しい配列にオブジェクトを設定する.
				tmp = info;
				// Growth example: length 8 holding 8 elements, a ninth add makes a 16-slot array,
				// copies the 8 elements, and writes the new value at index 8.
				info = new Object[length];
				System.arraycopy(tmp, 0, info, 0, nowSize);
				info[nowSize] = value;
				//旧配列は完全に破壊.
				for(int i = 0; i < nowSize; i ++) {
					// The old array's slots are nulled after the copy so it no longer refers to
					// the elements.
					tmp[i] = null;
				}
				// サイズを新しい配列の長さを設定.
				this.length = length;
				// 配列情報を登録する.
				array = info;
			} else {
				//新しい配列に予めサイズが設定されている場合は、そのまま設定.
				info[nowSize] = value;
			}
			// 現在の追加数の増加を行う.
			nowLength++;
		} finally {
			wsync.unlock();
		}
	}

	/**
	 * 指定の配列位置の内容を変更.
	 * 
	 * @param no
	 *            対象の番号を設定します.
	 * @param value
	 *            値を設定します.
	 */
	public final void set(final int no, final Object value) {
		// set only replaces existing elements; an index at or past the current count is ignored
		// rather than appending.
		wsync.lock();
		try {
			//現在のサイズを取得.
			int nowLen = nowLength;
			//範囲の外の場合は処理なし.
			if (no < 0 || no >= nowLen) {
				return;
			}
			//配列にセット.
			array[no] = value;
		} finally {
			wsync.unlock();
		}
	}

	/**
	 * リストの中から指定位置の情報を削除.
	 * 
	 * @param no
	 *            削除する番号を設定します.
	 * @return Object 削除したオブジェクトが返されます.
	 */
	public final Object remove(final int no) {
		wsync.lock();
		try {
			Object[] info = null;
			Object[] tmp = null;
			Object ret = null;
			int nowSize = nowLength;
			int length = this.length;
			// 存在しない場合は処理なし.
			if (no < 0 || no >= nowSize || nowSize == 0) {
				return null;
			}
			//情報を取得.
			info = this.array;
			ret = info[no];
			//情報を空にする.
			info[no] = null;
			//削除番号のデータを詰める.
			if (no == 0) {
				tmp = info;
				// System.arraycopy treats overlapping ranges as if copied through a temporary
				// array, so shifting left by one inside the same array is correct.
				System.arraycopy(tmp, 1, info, 0, nowSize - 1);
				info[nowSize - 1] = null;
			} else if (nowSize - no != 1) {
				tmp = info;
				System.arraycopy(tmp, 0, info, 0, no);
				// Moves every element after no one place left; removing the last index needs no
				// shift because its slot was already nulled.
				System.arraycopy(tmp, no + 1, info, no, nowSize - (no + 1));
				info[nowSize - 1] = null;
			}
			//要素を１つ削除.
			nowSize--;
			//現在の要素がゼロの場合、infoを空にする.
			if (nowSize == 0) {
				// An emptied list drops its array but keeps the current length, so the next add
				// allocates that many slots.
				info = null;
			//現在の要素数が、現在の配列の0.375以下の場合.
			}else if((length * 0.375) >= nowSize) {
				//尺を半分に縮める.
				int newLength = length / 2;
				//新しい配列を用意.
				tmp = new Object[newLength];
				//そちらに値をコピー.
				System.arraycopy(info, 0, tmp, 0, newLength);
				//元の空にする.
				for(int i = 0; i < nowSize; i ++) {
					info[i] = null;
				}
				// infoを破壊
				info = null;
				// infoをtmpに差し替える.
				info = tmp;
				// サイズ設定.
				this.length = newLength;
			}
			// 更新.
			this.array = info;
			// The array and count are written together under the write lock, so readers never see
			// one updated without the other.
			this.nowLength = nowSize;
			info = null;
			tmp = null;
			// 結果情報.
			return ret;
		} finally {
			wsync.unlock();
		}
	}

	/**
	 * 指定位置の情報を取得.
	 * 
	 * @param no
	 *            取得する位置番号(0オリジン)を設定します.
	 * @return Object オブジェクトが返されます.
	 */
	public final Object get(final int no) {
		rsync.lock();
		try {
			//存在しない場合は処理なし.
			if (no < 0 || no >= nowLength) {
				return null;
			}
			//値を返す.
			return array[no];
		} finally {
			rsync.unlock();
		}
	}

	/**
	 * リストの中を取得(getObjects).
	 * 
	 * @return Object[] 要素情報が返されます.
	 */
	public final Object[] getObjects() {
		rsync.lock();
		// Returns the backing array itself, not a copy: it may have null slots past size() and is
		// null when the list is empty.
		Object[] ret = array;
		rsync.unlock();
		return ret;
	}
	
	/**
	 * サイズ.
	 * 
	 * @return int サイズが返されます.
	 */
	public final int size() {
		rsync.lock();
		int ret = nowLength;
		rsync.unlock();
		return ret;
	}

	/**
	 * 当オブジェクトを文字列で返す.
	 * 
	 * @return String リストの内容が返されます.
	 */
	public final String toString() {
		rsync.lock();
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("[ ");
			int len = nowLength;
			for (int i = 0; i < len; i++) {
				if (i != 0) {
					buf.append(", ");
				}
				Object o = array[i];
				if (o == null) {
					// Null elements print as null@null; others print as the value, an @, and its
					// class name.
					buf.append("null@null");
				} else {
					buf.append(o).append("@").append(o.getClass().getName());
				}
			}
			return buf.append(" ]").toString();
		} finally {
			rsync.unlock();
		}
	}
}
