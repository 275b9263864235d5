/*
 * Same shape as the read queue: a SimpleQueue of NioElement through which one thread hands
 * elements to another.
 */
package org.seltanex.seabass.net.nio;

import org.seltanex.util.SimpleQueue;

/**
 * 送信再開待ち要素キュー(ノンブロッキング).
 */
class IsWriteQueue {
	private final SimpleQueue<NioElement> queue = new SimpleQueue<NioElement>();

	public void append(NioElement element) {
		queue.add(element);
	}

	/** 要素が無い場合はnull. */
	public NioElement getQueue() {
		return queue.get();
	}
}
