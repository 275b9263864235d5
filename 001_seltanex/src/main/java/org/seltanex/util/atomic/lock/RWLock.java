/*
 * Implements a reader-writer lock in one AtomicInteger: bit 0 marks a writer, and the higher bits
 * count readers in steps of 2, so three readers give 6. Readers enter while the writer bit is
 * clear. A writer enters only when the value is 0, meaning there is no reader and no writer.
 * Acquiring spins for the configured count, then polls every 1 ms.
 */
package org.seltanex.util.atomic.lock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Read(writeも含む)のロック＆writeアンロック＆(read/write) ロック＆両アンロック.
 *
 */
public final class RWLock {

    /** デフォルトのSpin回数. **/
    private static final int DEF_SPIN_COUNT = 10000;

    /** RWロック用カウンター. **/
    private final AtomicInteger rw = new AtomicInteger(0);

    /** Read/Write処理で使用する定義. **/
    private static final int WRITE_ON = 0x00000001;

    /** Readカウントのbitシフト数. **/
    private static final int READ_COUNT = 2;

    /** write用マスク. **/
    private static final int WRITE_MASK = 0x00000001;

    /** Readカウントのマスク. **/
    private static final int READ_MASK = 0xFFFFFFFE;

    /** スピン回数定義. **/
    private int spin = 0;

    /**
     * コンストラクタ.
     *
     */
    public RWLock() {
        this(0);
    }

    /**
     * コンストラクタ.
     *
     * @param spin
     *            スピン回数. 0以下の場合はDEFAULTのスピン回数.
     */
    public RWLock(int spin) {
        if (spin <= 0) {
            spin = DEF_SPIN_COUNT;
        }
        this.spin = spin;
    }

    /**
     * readロック.
     *
     */
    public void readLock() {
        int value;
        final int spin = this.spin;
        // Needs the writer bit clear, then adds one reader step; a failed compare-and-set means
        // the value changed, so the next try reads it again.
        if ((((value = rw.get()) & WRITE_ON) == 0)
                && rw.compareAndSet(value, value + READ_COUNT)) {
            return;
        }
        for (int i = 0; i < spin; i++) {
            if ((((value = rw.get()) & WRITE_ON) == 0)
                    && rw.compareAndSet(value, value + READ_COUNT)) {
                return;
            }
        }
        // Once spinning is exhausted, the thread sleeps 1 ms between tries; an interrupt is
        // recorded and set back on the thread after the read lock is held, rather than ending the
        // wait.
        boolean interrupted = false;
        while (true) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                interrupted = true;
            }
            if ((((value = rw.get()) & WRITE_ON) == 0)
                    && rw.compareAndSet(value, value + READ_COUNT)) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
        }
    }

    /**
     * read解除.
     *
     */
    public void readUnlock() {
        int value;
        // Subtracts only when reader bits are set, so value 4 becomes 2. Value 0, or value 1 with
        // only the writer bit set, has no reader to release and throws IllegalStateException;
        // value 1 reaches that throw through the loop.
        if (((value = rw.get()) & READ_MASK) > 0
                && rw.compareAndSet(value, value - READ_COUNT)) {
            return;
        } else if (value <= 0) {
            throw new IllegalStateException("[read]アンロックエラー");
        }
        while (true) {
            if (((value = rw.get()) & READ_MASK) <= 0) {
                throw new IllegalStateException("[read]アンロックエラー");
            } else if (rw.compareAndSet(value, value - READ_COUNT) == true) {
                return;
            }
        }
    }

    /**
     * write＆read排他ロック.
     *
     */
    public void writeLock() {
        int value;
        final int spin = this.spin;
        // Requires the whole value to be 0, so a writer waits until every reader has left, while
        // new readers can still enter during that wait.
        if (((value = rw.get()) == 0)
                && rw.compareAndSet(value, value | WRITE_ON)) {
            return;
        }
        for (int i = 0; i < spin; i++) {
            if (((value = rw.get()) == 0)
                    && rw.compareAndSet(value, value | WRITE_ON)) {
                return;
            }
        }
        boolean interrupted = false;
        while (true) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                interrupted = true;
            }
            if (((value = rw.get()) == 0)
                    && rw.compareAndSet(value, value | WRITE_ON)) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
        }
    }

    /**
     * write開放.
     *
     */
    public void writeUnlock() {
        // Clears only bit 0 and keeps the reader bits, retrying the compare-and-set on a fresh
        // read until it succeeds.
        int value = rw.get();
        if (rw.compareAndSet(value, value & READ_MASK) == false) {
            while (true) {
                value = rw.get();
                if (rw.compareAndSet(value, value & READ_MASK)) {
                    return;
                }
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
