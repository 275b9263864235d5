/*
 * Pools OutputHeader objects in a lock-free queue: get reuses a pooled instance or creates one,
 * and release clears a non-empty header before returning it to the pool.
 */
package org.seltanex.seabass.net.nio;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * OutputHeaderのファクトリークラス.
 */
public class OutputHeaderFactory {
	/** プール用オブジェクト. **/
	private static final ConcurrentLinkedQueue<OutputHeader> queue = new ConcurrentLinkedQueue<OutputHeader>();

	/**
	 * OutputHeaderオブジェクトを取得.
	 * 
	 * @return OutputHeader プールされたオブジェクト、または新規オブジェクト.
	 */
	public static final OutputHeader get() {
		OutputHeader ret = queue.poll();
		if (ret == null) {
			ret = new OutputHeader();
		}
		return ret;
	}

	/**
	 * OutputHeaderオブジェクトを開放.
	 * 
	 * @param o
	 *            プールに戻すオブジェクト.
	 */
	protected static final void release(final OutputHeader o) {
		if (o != null && !o.isClear()) {
			o.clear();
		}
		queue.offer(o);
	}

}
