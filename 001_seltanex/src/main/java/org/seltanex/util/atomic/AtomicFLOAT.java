package org.seltanex.util.atomic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * AtomicFLOAT.
 * 
 */
public class AtomicFLOAT {

	// オブジェクト(floatのビット表現).
	private final AtomicInteger ato;

	/**
	 * コンストラクタ.
	 * 
	 * @param f
	 */
	public AtomicFLOAT(final float f) {
		// Kept as the IEEE bit pattern so it fits an AtomicInteger. Every NaN is stored as one
		// pattern.
		this.ato = new AtomicInteger(Float.floatToIntBits(f));
	}

	/**
	 * オブジェクト取得.
	 * 
	 * @return float オブジェクトが設定されます.
	 */
	public float get() {
		return Float.intBitsToFloat(ato.get());
	}

	/**
	 * オブジェクト設定.
	 * 
	 * @param f
	 */
	public void set(final float f) {
		ato.set(Float.floatToIntBits(f));
	}

	/**
	 * 文字列変換.
	 */
	@Override
	public String toString() {
		return String.valueOf(this.get());
	}
}
