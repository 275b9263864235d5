package org.seltanex.util.atomic;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * AtomicLONG.
 * 
 */
public class AtomicLONG implements Serializable {

	/** シリアルバージョンUID. */
	private static final long serialVersionUID = 1L;

	// オブジェクト.
	private final AtomicLong ato;

	/**
	 * コンストラクタ.
	 */
	public AtomicLONG() {
		this.ato = new AtomicLong(0L);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param n
	 */
	public AtomicLONG(final long n) {
		this.ato = new AtomicLong(n);
	}

	/**
	 * オブジェクト取得.
	 * 
	 * @return long オブジェクトが設定されます.
	 */
	public long get() {
		return ato.get();
	}

	/**
	 * オブジェクト設定.
	 * 
	 * @param n
	 */
	public void set(final long n) {
		ato.set(n);
	}

	/**
	 * １インクリメント.
	 * 
	 * @return long インクリメント後の値が返されます.
	 */
	public long inc() {
		// Returns the new value and wraps at the long limits, as AtomicLong does.
		return ato.incrementAndGet();
	}

	/**
	 * 文字列変換.
	 */
	@Override
	public String toString() {
		return String.valueOf(this.get());
	}
}
