package org.seltanex.util.atomic;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AtomicOBJECT.
 * 
 */
public class AtomicOBJECT<T> implements Serializable {

	/** シリアルバージョンUID. */
	private static final long serialVersionUID = 1L;

	// オブジェクト.
	private final AtomicReference<T> ato;

	/**
	 * コンストラクタ.
	 */
	public AtomicOBJECT() {
		// Starts holding null, and toString then gives "null".
		this.ato = new AtomicReference<T>();
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param o
	 */
	public AtomicOBJECT(final T o) {
		this.ato = new AtomicReference<T>(o);
	}

	/**
	 * オブジェクト取得.
	 * 
	 * @return T オブジェクトが設定されます.
	 */
	public T get() {
		return ato.get();
	}

	/**
	 * オブジェクト設定.
	 * 
	 * @param o
	 */
	public void set(final T o) {
		ato.set(o);
	}

	/**
	 * 文字列変換.
	 */
	@Override
	public String toString() {
		return String.valueOf(this.get());
	}
}
