/*
 * Starts a fixed set of NioReceiveServer threads that share one NioPoolManager, and spreads
 * incoming elements over them using an index from an AtomicIntSeq built with the array size.
 */
package org.seltanex.seabass.net.nio;

import org.seltanex.util.atomic.AtomicIntSeq;

/**
 * NIO受信サーバ配列.
 */
class NioReceiveServerArray {
	/** 最小フォーク数. **/
	private static final int MIN_SIZE = 1;
	
	/** 受信サーバ配列. **/
	private NioReceiveServer[] recvs = null;
	
	/** 受信選択. **/
	private AtomicIntSeq seq = null;
	
	/**
	 * コンストラクタ.
	 */
	private NioReceiveServerArray() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param man
	 *            管理オブジェクトを設定します.
	 * @param size
	 *            フォーク数を設定します.
	 * @throws Exception
	 *             例外.
	 */
	public NioReceiveServerArray(NioPoolManager man, int size) throws Exception {
		if (man == null) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (size <= MIN_SIZE) {
			size = MIN_SIZE;
		}
		// 受信サーバを初期化.
		NioReceiveServer[] rv = new NioReceiveServer[size];
		for (int i = 0; i < size; i++) {
			// Each server opens its selector and starts its thread as it is constructed.
			rv[i] = new NioReceiveServer(man);
		}
		this.recvs = rv;
		this.seq = new AtomicIntSeq(size);
	}
	
	/**
	 * Finalize
	 */
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		int len = recvs.length;
		for(int i = 0; i < len; i ++) {
			if(recvs[i] != null) {
				recvs[i].destroy();
			}
		}
		seq = null;
	}
	
	/**
	 * エレメント追加.
	 * 
	 * @param element
	 *            エレメントに紐つく内容を設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void setElement(NioElement element) throws Exception {
		// A null element is ignored rather than queued.
		if (element == null) {
			return;
		}
		recvs[seq.get()].setElement(element);
	}
	
}
