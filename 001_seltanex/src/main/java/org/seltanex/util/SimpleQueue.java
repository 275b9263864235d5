/*
 * Thin wrapper over a ConcurrentLinkedQueue: add drops null values, and get returns null when the
 * queue is empty.
 */
package org.seltanex.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * キューデータ.
 * 
 */
public class SimpleQueue<T> {
	// [キュー]
	private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<T>();

	// [メモリ破棄]
	// 破棄時呼び出し処理.
	protected void finalize() throws Exception {
		// 解放.
		destroy();
	}

	// [メモリ破棄]
	public void destroy() {
		queue.clear();
	}

	// [データ設定]
	public void add(final T value) {
		// Null is skipped because the underlying queue does not accept null elements, and get uses
		// null to mean empty.
		if (value == null) {
			return;
		}
		queue.offer(value);
	}

	// [データ取得]
	public T get() {
		return queue.poll();
	}

	// [キューサイズを取得]
	public int size() {
		return queue.size();
	}
}
