package org.seltanex.util.atomic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * AtomicIntSeq.
 * ０から(最大値-1)までの値を順番に返します.
 * 
 */
public class AtomicIntSeq {

	// オブジェクト.
	private final AtomicInteger ato = new AtomicInteger(0);

	// 最大値.
	private final int max;

	/**
	 * コンストラクタ.
	 */
	public AtomicIntSeq() {
		this(Integer.MAX_VALUE);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param max
	 *            最大値を設定します.
	 */
	public AtomicIntSeq(final int max) {
		this.max = max;
	}

	/**
	 * 次の値を取得.
	 * 
	 * @return int ０から(最大値-1)までの値が返されます.
	 */
	public int get() {
		int n, next;
		do {
			n = ato.get();
			// Returns the old value and advances with a CAS retry. It wraps to 0 at max or on
			// overflow, so max 3 gives 0, 1, 2, 0.
			next = (n + 1 >= max || n + 1 < 0) ? 0 : n + 1;
		} while (!ato.compareAndSet(n, next));
		return n;
	}
}
