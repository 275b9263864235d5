package org.seltanex.util.atomic;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AtomicINT.
 * 
 */
public class AtomicINT implements Serializable {

	/** シリアルバージョンUID. */
	private static final long serialVersionUID = 1L;

	// オブジェクト.
	private final AtomicInteger ato;

	/**
	 * コンストラクタ.
	 * 
	 * @param n
	 */
	public AtomicINT(final int n) {
		this.ato = new AtomicInteger(n);
	}

	/**
	 * オブジェクト取得.
	 * 
	 * @return int オブジェクトが設定されます.
	 */
	public int get() {
		return ato.get();
	}

	/**
	 * オブジェクト設定.
	 * 
	 * @param n
	 */
	public void set(final int n) {
		ato.set(n);
	}

	/**
	 * １インクリメント.
	 * 
	 * @return int インクリメント後の値が返されます.
	 */
	public int inc() {
		// inc and dec return the new value and wrap at the int limits, as AtomicInteger does.
		return ato.incrementAndGet();
	}

	/**
	 * １デクリメント.
	 * 
	 * @return int デクリメント後の値が返されます.
	 */
	public int dec() {
		return ato.decrementAndGet();
	}

	/**
	 * 文字列変換.
	 */
	@Override
	public String toString() {
		return String.valueOf(this.get());
	}
}
