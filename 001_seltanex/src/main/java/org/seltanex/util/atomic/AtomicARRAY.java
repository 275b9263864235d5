package org.seltanex.util.atomic;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * AtomicARRAY.
 * 
 */
public class AtomicARRAY<T> implements Serializable {

	/** シリアルバージョンUID. */
	private static final long serialVersionUID = 1L;

	// オブジェクト.
	private final AtomicReferenceArray<T> ato;

	/**
	 * コンストラクタ.
	 * 
	 * @param length
	 *            配列長を設定します.
	 */
	public AtomicARRAY(final int length) {
		// The length is fixed here and every slot starts as null.
		this.ato = new AtomicReferenceArray<T>(length);
	}

	/**
	 * オブジェクト取得.
	 * 
	 * @param no
	 *            取得位置を設定します.
	 * @return T オブジェクトが設定されます.
	 */
	public T get(final int no) {
		return ato.get(no);
	}

	/**
	 * オブジェクト設定.
	 * 
	 * @param o
	 *            設定オブジェクトを設定します.
	 * @param no
	 *            設定位置を設定します.
	 */
	public void set(final T o, final int no) {
		// The argument order is (value, index), the reverse of AtomicReferenceArray.set.
		ato.set(no, o);
	}

	/**
	 * 配列長を取得.
	 * 
	 * @return int 配列長が返されます.
	 */
	public int size() {
		return ato.length();
	}
}
