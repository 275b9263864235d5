/*
 * Holds a thread-safe boolean as an AtomicInteger, where 0 means false and any nonzero value means
 * true. Every write goes through setting, and a null Boolean passed to a constructor or to set
 * leaves the current value unchanged.
 */
package org.seltanex.bdb;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * AtomicBL.
 *
 */
class AtomicBL {
    // オブジェクト.
    private final AtomicInteger ato;

    /**
     * コンストラクタ.
     */
    public AtomicBL() {
        this.ato = new AtomicInteger(0);
    }

    /**
     * コンストラクタ.
     *
     * @param f
     */
    public AtomicBL(final boolean f) {
        this.ato = new AtomicInteger(0);
        // The field is initialised to 0 first, so only a true argument changes the stored value.
        this.setting(f ? 1 : 0);
    }

    /**
     * コンストラクタ.
     *
     * @param f
     */
    public AtomicBL(final Boolean f) {
        this.ato = new AtomicInteger(0);
        // With a null argument the value stays 0, which get reports as false.
        if (f != null)
            this.setting(f.booleanValue() ? 1 : 0);
    }

    /**
     * オブジェクト取得.
     *
     * @return boolean オブジェクトが設定されます.
     */
    public boolean get() {
        if (ato.get() != 0) {
            return true;
        }
        return false;
    }

    /**
     * オブジェクト取得.
     *
     * @return Boolean オブジェクトが設定されます.
     */
    public Boolean getObject() {
        return new Boolean(ato.get() != 0);
    }

    /**
     * オブジェクト設定.
     *
     * @param f
     */
    public void set(final boolean f) {
        this.setting(f ? 1 : 0);
    }

    /**
     * オブジェクト設定.
     *
     * @param f
     */
    public void set(final Boolean f) {
        if (f != null)
            this.setting(f.booleanValue() ? 1 : 0);
    }

    /**
     * 文字列変換.
     */
    @Override
    public String toString() {
        return String.valueOf(this.get());
    }

    /**
     * ベースオブジェクトを取得.
     *
     * @return
     */
    public Object base() {
        // The returned object is the live counter, so writes through it change what get reports.
        return this.ato;
    }

    /**
     * 基本的な型を取得.
     *
     * @return
     */
    public int getType() {
        return 16;
    }

    /**
     * 設定.
     *
     * @param no
     */
    private void setting(final int no) {
        // The compare-and-set retries until it succeeds, so the call always ends with the new
        // value stored, whatever other threads wrote in between.
        while (!ato.compareAndSet(ato.get(), no))
            ;
    }
}
