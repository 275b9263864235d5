package org.seltanex.util;

import org.seltanex.util.atomic.AtomicLONG;

/**
 * drand48方式の乱数を取り扱う.
 *
 */
public class Drand48Random extends AbstractBaseRandom implements BaseRandom {
    private static final long serialVersionUID = -4023698934857234442L;
    // 48bitマスク.
    private static final long MASK = 0xFFFFFFFFFFFFL;
    // ユニーク用.
    private static final AtomicLONG seedUniquifier = new AtomicLONG(8682522807148012L);
    // 現在のシード.
    private long s = 20017429951246L;

    /**
     * コンストラクタ.
     *
     */
    public Drand48Random() {
        // Each default instance takes a different counter value, mixed with the clock as
        // well.
        this(seedUniquifier.inc() ^ System.nanoTime());
    }

    /**
     * コンストラクタ.
     *
     * @param seed
     *            ランダムシード値を設定します.
     */
    public Drand48Random(long seed) {
        setSeed(seed);
    }

    /**
     * ランダムシードをセットします.
     *
     * @param seed
     *            ランダムシードを設定します.
     */
    @Override
    public final void setSeed(long seed) {
        // The seed is used as given, so the same seed repeats the same sequence.
        seed = seed & MASK;
        // シード値を上位へずらし、下位16bitに定数を加算.
        this.s = (((long) seed) << 16) + 0x330e;
        // マスクをかける.
        this.s &= MASK;
    }

    /**
     * ランダムを取得します.
     *
     * @return int ランダムが取得されます.
     */
    @Override
    public final int nextInt() {
        // The drand48 step: multiplier 0x5DEECE66D, increment 11, modulo 2^48.
        s = (25214903917L * s + 11L) & MASK;
        // Returns bits 16 to 47 of the state, the highest 32 of the 48.
        return (int) (s >> 16);
    }
}
