/*
 * Pools OutputHTML buffers in a lock-free queue: get reuses a pooled buffer or creates one, and
 * release empties a buffer before queueing it again.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Html出力オブジェクトファクトリ.
 */
public class OutputHtmlFactory {

	/** キュー内容. **/
	private static final ConcurrentLinkedQueue<OutputHTML> queue = new ConcurrentLinkedQueue<OutputHTML>();

	/**
	 * OutputHtmlを取得.
	 *
	 * @return OutputHtmlが返されます.
	 */
	public static final OutputHTML get() {
		OutputHTML ret = queue.poll();
		if (ret == null) {
			ret = new OutputHTML();
		}
		return ret;
	}

	/**
	 * 未使用のOutputHtmlをプールへ戻す.
	 *
	 * @param buf
	 *            プールへ戻すOutputHtmlを設定します.
	 */
	protected static final void release(OutputHTML buf) {
		// Only non-empty buffers need clear; an empty one is already at its first block.
		if (buf != null && !buf.isClear()) {
			buf.clear();
		}
		queue.offer(buf);
	}
}
