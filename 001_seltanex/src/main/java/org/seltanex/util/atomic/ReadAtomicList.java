/*
 * A growable list of Object whose reference, capacity and count live in the package's atomic
 * holder types, so get, size and toString read them without taking any lock. add, set, remove and
 * clear all take one ReentrantLock, so writers run one at a time. The backing AtomicARRAY is
 * created lazily on the first add, replaced with a doubled one when full, and replaced with a
 * halved one when after a removal the count falls to 0.375 of the capacity or less. Live elements
 * occupy indexes 0 to nowLength-1, and emptying the list drops the array and resets the capacity
 * to startLength.
 */
package org.seltanex.util.atomic;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

import org.seltanex.util.OList;

/**
 * 追加・削除・変更・取得のリスト処理.
 * 
 */
public class ReadAtomicList implements OList, Serializable {

	/** シリアルバージョンUID. */
	private static final long serialVersionUID = -7622272629442735296L;


	// リスト.
	private final AtomicOBJECT<AtomicARRAY<Object>> array =
			new AtomicOBJECT<AtomicARRAY<Object>>();
	
	// スタートサイズ.
	private final AtomicINT startLength = new AtomicINT(8);

	// 現在の配列サイズ.
	private final AtomicINT length = new AtomicINT(8);

	// 現在の処理中のサイズ.
	private final AtomicINT nowLength = new AtomicINT(0);

	// 同期ロック.
	private final ReentrantLock sync = new ReentrantLock();

	/**
	 * コンストラクタ.
	 */
	public ReadAtomicList() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param length
	 *            リストの初期長を設定します.
	 *            設定できる範囲は２以上Integer.MAX_VALUE以下です.
	 */
	public ReadAtomicList(int length) {
		// An int can never exceed Integer.MAX_VALUE, so any length under 2 becomes 8 and every
		// other value is kept.
		length = (length >= 2 && length <= Integer.MAX_VALUE) ? length : 8;
		this.startLength.set(length);
		this.length.set(length);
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
		sync.lock();
		try {
			this.array.set(null);
			this.length.set(startLength.get());
			this.nowLength.set(0);
		} finally {
			sync.unlock();
		}
	}

	/**
	 * リストに追加.
	 * 
	 * @param value
	 *            追加する値を設定します.
	 */
	public final void add(final Object value) {
		sync.lock();
		try {
			AtomicARRAY<Object> info = null;
			AtomicARRAY<Object> tmp = null;
			info = this.array.get();
			int length = this.length.get();
			int nowSize = this.nowLength.get();
			if (info == null) {
				//今現在使用している配列がない場合は、新しいサイズの配列を作成して、配列に追加.
				info = new AtomicARRAY<Object>(length);
				info.set(value, nowSize);
				array.set(info);
				// 現在の追加数の増加を行う..
				nowLength.inc();
			} else if (info.size() <= nowSize) {
				//配列が一杯の場合は、倍のサイズを設定する.
				length = length * 2;
				//arraycopyを実行して、新しい配列にオブジェクトを設定する.
				tmp = info;
				info = new AtomicARRAY<Object>(length);
				// Growth example: capacity 8 with 8 elements becomes 16 slots, the 8 elements are
				// copied one by one, and the new value lands at index 8.
				arraycopy(tmp, 0, info, 0, nowSize);
				info.set(value, nowSize);
				// サイズを新しい配列の長さを設定.
				this.length.set(length);
				// 配列情報を登録する.
				array.set(info);
				// 現在の追加数の増加を行う..
				nowLength.inc();
			} else {
				//新しい配列に予めサイズが設定されている場合は、そのまま設定.
				info.set(value, nowSize);
				// 現在の追加数の増加を行う..
				nowLength.inc();
			}
		} finally {
			sync.unlock();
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
		sync.lock();
		try {
			//現在のサイズを取得.
			int nowLen = nowLength.get();
			//配列の情報を取得.
			AtomicARRAY<Object> info = array.get();
			//範囲の外の場合は処理なし.
			if (no < 0 || no >= nowLen) {
				return;
			}
			//配列にセット.
			info.set(value, no);
		} finally {
			sync.unlock();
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
		sync.lock();
		try {
			AtomicARRAY<Object> info = null;
			AtomicARRAY<Object> tmp = null;
			Object ret = null;
			int nowSize = nowLength.get();
			int length = this.length.get();
			// Starts as the current capacity so length stays unchanged when no shrink happens.
			int newLength = this.length.get();
			// 存在しない場合は処理なし.
			if (no < 0 || no >= nowSize || nowSize == 0) {
				return null;
			}
			//情報を取得.
			info = this.array.get();
			ret = info.get(no);
			//情報を空にする.
			info.set(null, no);
			//削除番号のデータを詰める.
			if (no == 0) {
				tmp = info;
				// The helper copies forward from the lowest index, which makes this in-place shift
				// left by one correct.
				arraycopy(tmp, 1, info, 0, nowSize - 1);
				info.set(null, nowSize - 1);
			} else if (nowSize - no != 1) {
				tmp = info;
				arraycopy(tmp, 0, info, 0, no);
				// Moves the elements after no one place left; removing the last index needs no
				// shift because its slot is already nulled.
				arraycopy(tmp, no + 1, info, no, nowSize - (no + 1));
				info.set(null, nowSize - 1);
			}
			//要素を１つ削除.
			nowSize--;
			//現在の要素がゼロの場合、infoを空にする.
			if (nowSize == 0) {
				info = null;
				// サイズを設定.
				newLength = startLength.get();
			//現在の要素数が、現在の配列の0.375以下の場合.
			}else if((length * 0.375) >= nowSize) {
				//尺を半分に縮める.
				newLength = length / 2;
				//新しい配列を用意.
				tmp = new AtomicARRAY<Object>(newLength);
				//そちらに値をコピー.
				arraycopy(info, 0, tmp, 0, newLength);
				// infoをtmpに差し替える.
				info = tmp;
			}
			// 更新.
			this.array.set(info);
			// 現在のサイズを設定.
			nowLength.set(nowSize);
			// 長さを設定.
			this.length.set(newLength);
			// テンポラリを開放.
			info = null;
			tmp = null;
			// 結果情報.
			return ret;
		} finally {
			sync.unlock();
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
		// Runs without the lock: it reads the array reference once and indexes that array without
		// comparing no to the current count.
		final AtomicARRAY<Object> info = array.get();
		if (info == null) {
			return null;
		}
		return info.get(no);
	}

	/**
	 * サイズ.
	 * 
	 * @return int サイズが返されます.
	 */
	public final int size() {
		return nowLength.get();
	}

	/**
	 * 当オブジェクトを文字列で返す.
	 * 
	 * @return String リストの内容が返されます.
	 */
	public final String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[ ");
		int len = nowLength.get();
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append(", ");
			}
			// The array reference is read again for each element, with no lock held.
			Object o = array.get().get(i);
			if (o == null) {
				buf.append("null@null");
			} else {
				buf.append(o).append("@").append(o.getClass().getName());
			}
		}
		return buf.append(" ]").toString();
	}
	
	/**
	 * 配列コピー.
	 * 
	 * @param src
	 * @param sp
	 * @param dest
	 * @param dp
	 * @param len
	 */
	private static final void arraycopy(final AtomicARRAY<Object> src,
		final int sp, final AtomicARRAY<Object> dest,
		final int dp, final int len) {
		// Copies one element at a time in ascending index order; an in-place copy to a lower
		// destination works, but one to a higher destination would overwrite elements before
		// reading them.
		for(int i = 0;i < len; i ++) {
			dest.set(src.get(sp + i), dp + i);
		}
	}

}
