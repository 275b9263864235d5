/*
 * Provides a single non-reentrant mutual-exclusion lock on one AtomicInteger. lock switches the
 * value from 0 to 1, first by spinning for the configured count and then by sleeping 1 ms between
 * tries. unlock sets the value back to 0.
 */
package org.seltanex.util.atomic.lock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * スピンロック処理.
 *
 */
public final class SpinLock {

    /** デフォルトのSpin回数. **/
    private static final int DEF_SPIN_COUNT = 10000;

    /** スピン処理. **/
    private final AtomicInteger c = new AtomicInteger(0);

    /** スピン回数定義. **/
    private int spin = 0;

    /**
     * コンストラクタ.
     *
     */
    public SpinLock() {
        this(0);
    }

    /**
     * コンストラクタ.
     *
     * @param spin
     *            スピン回数. 0以下の場合はDEFAULTのスピン回数.
     */
    public SpinLock(int spin) {
        if (spin <= 0) {
            spin = DEF_SPIN_COUNT;
        }
        this.spin = spin;
    }

    /**
     * ロック.
     *
     */
    public void lock() {
        final int spin = this.spin;
        if (c.compareAndSet(0, 1)) {
            return;
        }
        for (int i = 0; i < spin; i++) {
            if (c.compareAndSet(0, 1)) {
                return;
            }
        }
        // An interrupt during the sleeps does not end the wait; it is set back on the thread once
        // the lock is taken.
        boolean interrupted = false;
        while (true) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                interrupted = true;
            }
            if (c.compareAndSet(0, 1)) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
        }
    }

    /**
     * ロック解除.
     *
     */
    public void unlock() {
        // No owner is checked, so a call from any thread releases the lock; the loop retries until
        // the value is 0.
        if (c.compareAndSet(c.get(), 0) == false) {
            while (c.compareAndSet(c.get(), 0) == false) {
            }
        }
    }

    /**
     * スピン回数を取得.
     *
     * @return int
     */
    public int getSpin() {
        return spin;
    }
}
