/*
 * Wraps a boolean in an AtomicInteger holding 1 or 0, so reads and writes from different threads
 * are atomic and visible; the class is serializable.
 */
package org.seltanex.util.atomic;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AtomicBOOL.
 * 
 */
public class AtomicBOOL implements Serializable {

	/** シリアルバージョンUID. */
	private static final long serialVersionUID = 1L;

	// オブジェクト.
	private final AtomicInteger ato;

	/**
	 * コンストラクタ.
	 */
	public AtomicBOOL() {
		this.ato = new AtomicInteger(0);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param f
	 */
	public AtomicBOOL(final boolean f) {
		this.ato = new AtomicInteger(f ? 1 : 0);
	}

	/**
	 * オブジェクト取得.
	 * 
	 * @return boolean オブジェクトが設定されます.
	 */
	public boolean get() {
		// Any nonzero value reads as true, though set only ever stores 1 or 0.
		return ato.get() != 0;
	}

	/**
	 * オブジェクト設定.
	 * 
	 * @param f
	 */
	public void set(final boolean f) {
		ato.set(f ? 1 : 0);
	}

	/**
	 * 文字列変換.
	 */
	@Override
	public String toString() {
		return String.valueOf(this.get());
	}
}
