/*
 * Keeps a pool of reusable SeaBassContext objects and a per-thread record of the context currently
 * running. getContext takes one from the pool or makes one, then sets its parent map;
 * releaseContext empties its memory and name before putting it back. The engine brackets each run
 * with enter and exit, so nested runs restore the outer context.
 */
package org.seltanex.seabass;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * コンテキストをプールから取得/プールに戻す.
 */
public class SeaBassStackContext {

	/** シングルトン. **/
	private static final SeaBassStackContext SNGL = new SeaBassStackContext();

	/** 実行中のコンテキスト. **/
	private static final ThreadLocal<SeaBassContext> CURRENT = new ThreadLocal<SeaBassContext>();

	/** プール. **/
	private final Queue<SeaBassContext> pool = new ConcurrentLinkedQueue<SeaBassContext>();

	/** コンストラクタ. **/
	private SeaBassStackContext() {
	}

	/**
	 * インスタンスを取得.
	 *
	 * @return SeaBassStackContext インスタンスが返されます.
	 */
	public static final SeaBassStackContext getInstance() {
		return SNGL;
	}

	/**
	 * コンテキストをプールから取得.
	 *
	 * @param parent
	 *            親マップを設定します(無い場合はnull).
	 * @return SeaBassContext コンテキストが返されます.
	 */
	@SuppressWarnings("unchecked")
	public SeaBassContext getContext(Map parent) {
		SeaBassContext ret = pool.poll();
		if (ret == null) {
			ret = new SeaBassContext();
		}
		// setParent replaces whatever parent the pooled context had from its last use.
		ret.setParent(parent);
		return ret;
	}

	/**
	 * コンテキストをプールに戻す.
	 *
	 * @param context
	 *            対象のコンテキストを設定します(nullの場合は何もしない).
	 */
	public void releaseContext(SeaBassContext context) {
		if (context == null) {
			return;
		}
		// Recreating memory drops every variable of the last run, so the next borrower starts with
		// only the two seed entries.
		context.getMemory().recreate();
		context.setName(null);
		pool.offer(context);
	}

	/**
	 * このスレッドで実行中のコンテキストを取得.
	 *
	 * @return SeaBassContext 実行中のコンテキストが返されます(無い場合はnull).
	 */
	public SeaBassContext current() {
		return CURRENT.get();
	}

	/**
	 * 実行中のコンテキストを設定.
	 *
	 * @param context
	 *            実行するコンテキストを設定します.
	 * @return SeaBassContext 直前のコンテキストが返されます.
	 */
	static final SeaBassContext enter(SeaBassContext context) {
		SeaBassContext ret = CURRENT.get();
		CURRENT.set(context);
		return ret;
	}

	/**
	 * 実行中のコンテキストを戻す.
	 *
	 * @param before
	 *            直前のコンテキストを設定します.
	 */
	static final void exit(SeaBassContext before) {
		if (before == null) {
			// With no outer context the thread's entry is removed rather than set to null.
			CURRENT.remove();
		} else {
			CURRENT.set(before);
		}
	}
}
