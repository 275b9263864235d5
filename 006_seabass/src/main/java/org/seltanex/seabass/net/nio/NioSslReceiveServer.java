/*
 * Runs one receive thread for accepted SSL connections; it owns a selector but no listening
 * channel. Another thread hands it elements through setElement, which queues them and wakes the
 * selector. Each loop pass moves queued elements onto the selector, drops keep-alive-expired ones
 * and waits up to 50 ms. It then runs SSL writes and reads for each ready key, with reads reaching
 * the pool manager. The read queue, write queue and send buffer belong to this instance, and
 * NioSslReceiveServerArray builds several of them.
 */
package org.seltanex.seabass.net.nio;

import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.net.NetUtil;
import org.seltanex.util.thread.LoopThread;

/**
 * TCP(Http)クライアント接続.
 * 
 */
class NioSslReceiveServer extends LoopThread {
	private static final Log LOG = LogFactory
			.getLog(NioSslReceiveServer.class);

	/** タイムアウト時間.(処理待ちの応答を得るタイムアウト時間) **/
	private static final int TIMEOUT = 50;

	/** セレクター. **/
	private Selector selector = null;

	/** 受信待機状態に移動するアクセプトキュー情報. **/
	private IsReadQueue isRecvQueue = null;

	/** 送信待機状態に移動するキュー情報. **/
	private IsWriteQueue isWriteQueue = null;

	/** 処理プールマネージャ. **/
	private NioPoolManager man = null;

	// 送信バッファ.
	private final ByteBuffer sendBuffer = NetUtil.byteBuffer(1024);

	/**
	 * コンストラクタ.
	 */
	private NioSslReceiveServer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param man
	 *            通信管理クラスが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public NioSslReceiveServer(NioPoolManager man) throws Exception {
		// man is not checked here; NioSslReceiveServerArray rejects null before it constructs this
		// class.
		selector = Selector.open();
		isRecvQueue = new IsReadQueue();
		isWriteQueue = new IsWriteQueue();
		this.man = man;
		super.setPriority(Thread.MAX_PRIORITY);
		this.startThread();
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
		super.stopThread();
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
		// The element is bound to this server's write queue before it is queued, so responses it
		// queues are picked up by this thread's loop.
		element.setIsWriteQueue(isWriteQueue);
		isRecvQueue.append(element);
		// wakeup makes a blocked select return at once, so the new element is registered without
		// waiting out the 50 ms timeout.
		this.selector.wakeup();
	}

	/**
	 * クリアー処理.
	 */
	protected void clear() {
		if (selector != null) {
			try {
				selector.close();
			} catch (Exception e) {
			}
		}
		selector = null;
	}

	/**
	 * スレッド実行処理.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected boolean execution() throws Exception {
		int counter = 0;
		SelectionKey key = null;
		NioElement em = null;

		while (!isStop()) {

			// 送信待ち・アクセプト待ちの情報を処理.
			NioTcpUtil.isSendOrAccept(selector, isRecvQueue, isWriteQueue);
			// keep-alive時間を過ぎた接続を切断.
			NioTcpUtil.keepAliveTimeout(selector);

			if ((counter = selector.selectNow()) <= 0) {
				counter = selector.select(TIMEOUT);
			}
			if (counter > 0) {
				Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
				while (itr.hasNext()) {
					// Queued accepts are also drained between keys, so an element added during a
					// long batch need not wait for the next pass.
					NioTcpUtil.isAccept(selector, isRecvQueue);
					try {
						key = itr.next();
						itr.remove();
						if (key == null) {
							continue;
						}
						em = (NioElement) key.attachment();
						// A missing element or an invalid key gets no I/O here; the check below
						// destroys it.
						if (em == null
								|| key.isValid() == false) {
						} else {
							// 送信.
							if (key.isWritable()) {
								NioSslUtil.isWrite(selector, em, key,
										sendBuffer);
							}
							// 受信.
							if (key.isReadable()) {
								NioSslUtil.isRead(selector, em, man, key);
							}
						}

						// The same 5000 ms rule applies: a connection not updated within five
						// seconds is destroyed, as are invalid or element-less keys.
						if (key.isValid() == false
								|| em == null
								|| ((em.getTime() + 5000L) < System
										.currentTimeMillis())) {
							LOG.warn("### 通信エラーを検知");
							// 無効なキー、または音信不通の場合.
							if (em != null) {
								NioTcpUtil.destroyConnect(key, em);
							} else {
								if (key != null) {
									NioTcpUtil.destroyKey(key);
								}
							}
						}
					} catch (ClosedChannelException ce) {
						if (em != null) {
							NioTcpUtil.destroyConnect(key, em);
						} else if (key != null) {
							NioTcpUtil.destroyKey(key);
						}
					} catch (CancelledKeyException cee) {
						if (em != null) {
							NioTcpUtil.destroyConnect(key, em);
						} else if (key != null) {
							NioTcpUtil.destroyKey(key);
						}
					} catch (Exception e) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("SSL通信エラー:", e);
						}
						if (em != null) {
							NioTcpUtil.destroyConnect(key, em);
						} else if (key != null) {
							NioTcpUtil.destroyKey(key);
						}
					}
					// Cleared so a failure on the next key cannot act on this connection.
					key = null;
					em = null;
				}
			}
		}
		return true;
	}

}
