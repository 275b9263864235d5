/*
 * Holds process-wide keep-alive settings in one shared instance: a keep-alive time, a reuse count
 * and two timeouts, each in an atomic wrapper and set to defaults by the constructor. set and the
 * timeout setters change them, and getBean copies only time and count into a KeepAliveBean, either
 * a new one or one the caller supplies.
 */
package org.seltanex.seabass.net.nio;

import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;

/**
 * Ｈｔｔｐのキープアライブファクトリ.
 *
 */
public class KeepAliveFactory {
	/** クローズ時間. **/
	protected static final int CLOSE_TIME = 1;

	private static final long DEF_TIMEOUT = 5 * 1000L;
	private static final long DEF_SSL_TIMEOUT = 5 * 1000L;
	private static final long ADD_TIME = 2500L;

	/** デフォルト時間. **/
	private static final int DEF_TIME = 3;

	/** デフォルトカウント. **/
	private static final int DEF_COUNT = 100;

	// キープアライブタイムアウト.
	private final AtomicLONG timeout = new AtomicLONG(-1L);

	// キープアライブSSLタイムアウト.
	private final AtomicLONG sslTimeout = new AtomicLONG(-1L);

	// キープアライブの時間.
	private final AtomicINT time = new AtomicINT(-1);

	// キープアライブの再利用回数.
	private final AtomicINT count = new AtomicINT(-1);

	// 内部使用用.
	private static final KeepAliveFactory SNGL = new KeepAliveFactory();

	/**
	 * インスタンス取得.
	 *
	 * @return KeepAliveFactory インスタンスが返されます.
	 */
	public static final KeepAliveFactory getInstance() {
		// SNGL is built during class initialization, so every call returns the same object and all
		// callers share its settings.
		return SNGL;
	}

	/**
	 * コンストラクタ.
	 *
	 */
	private KeepAliveFactory() {
		// Replaces the -1 initial values with defaults: both timeouts 5000, time 3 and count 100.
		this.timeout.set(DEF_TIMEOUT);
		this.sslTimeout.set(DEF_SSL_TIMEOUT);
		this.time.set(DEF_TIME);
		this.count.set(DEF_COUNT);
	}

	/**
	 * 時間とカウント.
	 *
	 * @param time
	 *            時間（秒）が設定されます.
	 * @param count
	 *            カウントが設定されます.
	 */
	public void set(final int time, final int count) {
		// The two values are stored by separate atomic sets, so a getBean running at the same
		// moment can pair the new time with the old count.
		this.time.set(time);
		this.count.set(count);
	}

	/**
	 * タイムアウト設定.
	 *
	 * @param timeout
	 *            タイムアウトが設定されます.
	 */
	public void setTimeout(final long timeout) {
		this.timeout.set(timeout);
	}

	/**
	 * ＳＳＬタイムアウト設定.
	 *
	 * @param timeout
	 *            タイムアウトが設定されます.
	 */
	public void setSslTimeout(final long timeout) {
		this.sslTimeout.set(timeout);
	}

	/**
	 * 設定Beanを取得.
	 *
	 * @return KeepAliveBeanが返されます.
	 */
	public KeepAliveBean getBean() {
		// Returns a new bean holding the current time and count; the timeouts are not included.
		return new KeepAliveBean(time.get(), count.get());
	}

	/**
	 * 設定Beanを取得.
	 *
	 * @param out
	 *            設定情報が格納されます.
	 */
	public void getBean(final KeepAliveBean out) {
		// Fills a bean supplied by the caller instead of creating one.
		out.setTime(time.get());
		out.setCount(count.get());
	}
}
