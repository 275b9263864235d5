/*
 * Provides a striped lock: an integer code chooses one AtomicInteger slot through an all-ones
 * mask, lock switches that slot from 0 to 1, and unlock puts it back to 0. unlock must get a code
 * that maps to the same slot as the one given to lock. Codes that share the masked bits exclude
 * each other. Waiting spins first, then sleeps.
 */
package org.seltanex.util.atomic.lock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hash式を使用したロック処理.
 *
 */
public final class HashLock {

	/** デフォルトのSpin回数. **/
	private static final int DEF_SPIN_COUNT = 10000;

	/** ロックリスト. **/
	private AtomicInteger[] list = null;

	/** LokkListのハッシュマスク. **/
	private int hashMask;

	/** スピン回数定義. **/
	private int spin = 0;

	/**
	 * コンストラクタ.
	 *
	 */
	public HashLock() {
		this(0, 0);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param hash
	 *            ハッシュサイズを設定.
	 */
	public HashLock(int hash) {
		this(hash, 0);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param hash
	 *            ハッシュサイズを設定.
	 * @param spin
	 *            スピン回数. 0以下の場合はDEFAULTのスピン回数.
	 */
	public HashLock(int hash, int spin) {
		AtomicInteger[] locks;
		int i, len;
		if (spin <= 0) {
			spin = DEF_SPIN_COUNT;
		}
		// For example, a request of 1000 becomes mask 0x1FF, giving 512 slots; 0 gives 0xFF and
		// 256 slots.
		hash = trimHash(hash);
		len = hash + 1;
		locks = new AtomicInteger[len];
		for (i = 0; i < len; i++) {
			locks[i] = new AtomicInteger(0);
		}
		this.hashMask = hash;
		this.spin = spin;
		this.list = locks;
	}

	/**
	 * ロック.
	 *
	 * @param hashCode
	 *            このロックを行う整数値.
	 */
	public void lock(int hashCode) {
		final int spin = this.spin;
		// With mask 0xFF, code -1 maps to slot 255 and code 257 maps to slot 1, so negative codes
		// stay inside the array.
		AtomicInteger counter = list[hashCode & hashMask];
		if (counter.compareAndSet(0, 1)) {
			return;
		}
		for (int i = 0; i < spin; i++) {
			if (counter.compareAndSet(0, 1)) {
				return;
			}
		}
		// Once the spin budget is used up, the thread sleeps 1 ms between tries; an interrupt does
		// not end the wait but is set back on the thread once the slot is taken.
		boolean interrupted = false;
		while (true) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				interrupted = true;
			}
			if (counter.compareAndSet(0, 1)) {
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				return;
			}
		}
	}

	/**
	 * ロック開放.
	 *
	 * @param hashCode
	 *            このロックを行う整数値.
	 */
	public void unlock(int hashCode) {
		// Retries a compare-and-set against the slot's current value until it stores 0; no owner
		// is recorded, so any caller releases the slot.
		AtomicInteger counter = list[hashCode & hashMask];
		if (counter.compareAndSet(counter.get(), 0) == false) {
			while (counter.compareAndSet(counter.get(), 0) == false) {
			}
		}
	}

	/**
	 * ハッシュマスク値を取得.
	 *
	 * @return int ハッシュマスクが返されます.
	 */
	public int getHashMask() {
		return hashMask;
	}

	/**
	 * スピン回数を取得.
	 *
	 * @return int
	 */
	public int getSpin() {
		return spin;
	}

	/**
	 * ハッシュサイズの制限.
	 *
	 * @param hash
	 *            ハッシュサイズを設定.
	 * @return int 調整されたハッシュサイズが返されます.
	 */
	protected static final int trimHash(int hash) {
		// Returns the largest mask in the ladder that is not above the request, so values between
		// two masks round down; non-positive values and anything below 0x1FF give 0xFF.
		if (hash <= 0) {
			return 0x0000000FF;
		} else if (hash >= 0x7FFFFFFF) {
			return 0x7FFFFFFF;
		} else if (hash >= 0x3FFFFFFF) {
			return 0x3FFFFFFF;
		} else if (hash >= 0x1FFFFFFF) {
			return 0x1FFFFFFF;
		} else if (hash >= 0x0FFFFFFF) {
			return 0x0FFFFFFF;
		} else if (hash >= 0x07FFFFFF) {
			return 0x07FFFFFF;
		} else if (hash >= 0x03FFFFFF) {
			return 0x03FFFFFF;
		} else if (hash >= 0x01FFFFFF) {
			return 0x01FFFFFF;
		} else if (hash >= 0x00FFFFFF) {
			return 0x00FFFFFF;
		} else if (hash >= 0x007FFFFF) {
			return 0x007FFFFF;
		} else if (hash >= 0x003FFFFF) {
			return 0x003FFFFF;
		} else if (hash >= 0x001FFFFF) {
			return 0x001FFFFF;
		} else if (hash >= 0x0000FFFFF) {
			return 0x0000FFFFF;
		} else if (hash >= 0x0007FFFF) {
			return 0x0007FFFF;
		} else if (hash >= 0x0003FFFF) {
			return 0x0003FFFF;
		} else if (hash >= 0x0001FFFF) {
			return 0x0001FFFF;
		} else if (hash >= 0x0000FFFF) {
			return 0x0000FFFF;
		} else if (hash >= 0x00007FFF) {
			return 0x00007FFF;
		} else if (hash >= 0x00003FFF) {
			return 0x00003FFF;
		} else if (hash >= 0x00001FFF) {
			return 0x00001FFF;
		} else if (hash >= 0x00000FFF) {
			return 0x00000FFF;
		} else if (hash >= 0x000007FF) {
			return 0x000007FF;
		} else if (hash >= 0x000003FF) {
			return 0x000003FF;
		} else if (hash >= 0x000001FF) {
			return 0x000001FF;
		}
		return 0x0000000FF;
	}

}
