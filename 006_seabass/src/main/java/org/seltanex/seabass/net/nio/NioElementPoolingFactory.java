/*
 * Keeps a lock-free queue of reusable NioElement objects. Each get variant polls the queue, builds
 * a new element when it is empty, and otherwise reinitialises the polled one with restart or
 * create. NioElement.destroy returns elements through push after checking isPush.
 */
package org.seltanex.seabass.net.nio;

import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Nio用の要素ファクトリ.
 */
class NioElementPoolingFactory {
	// スタック.
	private static final ConcurrentLinkedQueue<NioElement> stack =
		new ConcurrentLinkedQueue<NioElement>();
	
	// スタック情報の最大数.
	protected static int MAX_STACK_INFO = 50;
	
	/**
	 * NioElementを取得.
	 * 
	 * @return
	 */
	protected static final NioElement get() {
		NioElement ret = stack.poll();
		if(ret == null) {
			ret = new NioElement();
		} else {
			// A pooled element without a channel only has its pool flag cleared.
			ret.restart();
		}
		return ret;
	}
	
	/**
	 * NioElementを取得.
	 * 
	 * @param ch
	 * @return
	 * @throws Exception
	 */
	protected static final NioElement get(SocketChannel ch)
		throws Exception {
		NioElement ret = stack.poll();
		if(ret == null) {
			ret = new NioElement(ch);
		} else {
			ret.create(ch);
		}
		return ret;
	}
	
	/**
	 * NioElementを取得.
	 * 
	 * @param ch
	 * @param queue
	 * @return
	 * @throws Exception
	 */
	protected static final NioElement get(SocketChannel ch, IsWriteQueue queue)
		throws Exception {
		NioElement ret = stack.poll();
		if(ret == null) {
			ret = new NioElement(ch, queue);
		} else {
			ret.create(ch, queue);
		}
		return ret;
	}
	
	/**
	 * データを戻す.
	 * 
	 * @param element
	 */
	protected static final void push(NioElement element) {
		// The stackFlag check keeps an element from being queued twice.
		if(element != null && !element.stackFlag.get()) {
			element.stackFlag.set(true);
			stack.offer(element);
		}
	}
	
	/**
	 * 有効なデータをpush出来るかどうか.
	 * 
	 * @return boolean [true]の場合、データは正しくpush出来ます.
	 */
	protected static final boolean isPush() {
		// The check uses <=, so the pool can reach MAX_STACK_INFO + 1: with 50 elements pooled
		// this still returns true. The check and the later push are not atomic.
		if(stack.size() <= MAX_STACK_INFO) {
			return true;
		}
		return false;
	}
	
}
