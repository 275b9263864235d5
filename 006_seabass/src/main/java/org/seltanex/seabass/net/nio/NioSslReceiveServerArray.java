/*
 * Builds a fixed set of SSL receive threads and spreads accepted connections across them. The
 * constructor starts every receiver at once. setElement picks one by the index from seq, which is
 * created with the array length, and destroy stops them all.
 */
package org.seltanex.seabass.net.nio;

import org.seltanex.util.atomic.AtomicIntSeq;

/**
 * TCP(Http)クライアント接続.
 * 
 */
class NioSslReceiveServerArray {

	private static final int MIN_SIZE = 1;

	private NioSslReceiveServer[] recvs = null;

	private AtomicIntSeq seq = null;

	/**
	 * コンストラクタ.
	 */
	private NioSslReceiveServerArray() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param man
	 *            通信管理クラスが設定されます.
	 * @param size
	 *            受信サーバー数が設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public NioSslReceiveServerArray(NioPoolManager man, int size)
			throws Exception {
		if (man == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// A size of zero or less becomes 1, so at least one receiver always exists.
		if (size <= MIN_SIZE) {
			size = MIN_SIZE;
		}

		NioSslReceiveServer[] rv = new NioSslReceiveServer[size];
		for (int i = 0; i < size; i++) {
			rv[i] = new NioSslReceiveServer(man);
		}
		this.recvs = rv;
		this.seq = new AtomicIntSeq(size);
	}

	/**
	 * 解放処理.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	@Override
	protected void finalize() throws Exception {
		this.destroy();
	}

	/**
	 * 解放.
	 */
	public void destroy() {
		int len = recvs.length;
		for (int i = 0; i < len; i++) {
			recvs[i].destroy();
		}
	}

	/**
	 * エレメントを設定.
	 * 
	 * @param element
	 *            対象のエレメントが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public void setElement(NioElement element) throws Exception {
		// A null element is ignored rather than queued.
		if (element == null) {
			return;
		}
		recvs[seq.get()].setElement(element);
	}

}
