/*
 * Unbounded thread-safe hand-off of NioElement objects between threads; append ignores null, and
 * getQueue blocks until an element arrives.
 */
package org.seltanex.seabass.net.nio;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * アクセプト及びレシーブキュー.
 */
class ReceiveLinkQueue {
	/** 受信及びアクセプトキュー. **/
	private final LinkedBlockingQueue<NioElement> queue;

	public ReceiveLinkQueue() {
		queue = new LinkedBlockingQueue<NioElement>();
	}

	@Override
	protected void finalize() throws Exception {
		// リソース開放.
		destroy();
	}

	/**
	 * リソース開放.
	 */
	public void destroy() {
		// Only empties the queue; elements still in it are not destroyed.
		queue.clear();
	}

	/**
	 * アクセプト及びレシーブ要素を追加.
	 * 
	 * @param accept
	 *            対象のレシーブオブジェクトが設定されます.
	 */
	public void append(final NioElement accept) {
		if (accept != null) {
			queue.offer(accept);
		}
	}

	/**
	 * キューからアクセプト及びレシーブ要素を取得.
	 * 
	 * @return NioElement
	 *         対象のレシーブオブジェクトが返されます(要素が存在しない場合は追加されるまで待ちます).
	 */
	public NioElement getQueue() throws InterruptedException {
		// take waits with no time limit and throws InterruptedException if the waiting thread is
		// interrupted.
		return queue.take();
	}

	/**
	 * キュー数を取得.
	 * 
	 * @return int キュー数が出力されます.
	 */
	public int size() {
		return queue.size();
	}

}
