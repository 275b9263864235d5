/*
 * Runs one high-priority thread that both accepts TCP clients on a listening channel and does
 * every read and write for them on a single selector. The constructor registers the channel for
 * accepts and starts the loop. Each pass flushes queued writes, drops keep-alive-expired
 * connections, waits up to 50 ms for ready keys, then accepts, writes and reads key by key, with
 * reads passed on to the pool manager. The two buffers and the write queue are shared by all
 * connections but touched only from this thread, and clear closes the selector and channel.
 */
package org.seltanex.seabass.net.nio;

import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.net.NetUtil;
import org.seltanex.util.thread.LoopThread;

/**
 * TCP(Http)クライアント接続.
 * 
 */
class NioSingleTcpServer extends LoopThread {
	private static final Log LOG = LogFactory
			.getLog(NioSingleTcpServer.class);

	/** タイムアウト時間.(処理待ちの応答を得るタイムアウト時間) **/
	private static final int TIMEOUT = 50;

	/** サーバーチャネル. **/
	private ServerSocketChannel server = null;

	/** セレクター. **/
	private Selector selector = null;

	/** 書き込み待ちキュー. **/
	private IsWriteQueue isWriteQueue = null;

	/** 処理プールマネージャ. **/
	private NioPoolManager man = null;

	// 受信バッファ.
	private final ByteBuffer recvBuffer = NetUtil.byteBuffer(4096);

	// 送信バッファ.
	private final ByteBuffer sendBuffer = NetUtil.byteBuffer(1024);

	/**
	 * コンストラクタ.
	 */
	private NioSingleTcpServer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param channel
	 *            [NIO]通信対象のチャネルが設定されます.
	 * @param man
	 *            通信管理クラスが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public NioSingleTcpServer(final ServerSocketChannel channel, NioPoolManager man)
			throws Exception {
		// Both arguments are required; the check comes before Selector.open, so a bad call opens
		// nothing.
		if (channel == null || man == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		server = channel;
		selector = Selector.open();
		// Only OP_ACCEPT is registered here; client keys come from toAcceptBySingle, which is
		// given this same selector, so one thread serves the listener and its clients.
		server.register(selector, SelectionKey.OP_ACCEPT);
		this.man = man;
		this.isWriteQueue = new IsWriteQueue();
		super.setPriority(Thread.MAX_PRIORITY);
		// The thread starts as the last step, after every field the loop reads has been set.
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
	 * クリアー処理.
	 */
	protected void clear() {
		if (selector != null) {
			try {
				selector.close();
			} catch (Exception e) {
			}
		}
		// Failures on close are swallowed, so both resources are still released and the fields
		// always end null.
		selector = null;

		if (server != null) {
			try {
				server.close();
			} catch (Exception e) {
			}
		}
		server = null;

		isWriteQueue = null;
		man = null;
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

			// 保留書き込みデータを処理.
			NioTcpUtil.isWrite(isWriteQueue);
			// keep-alive時間を過ぎた接続を切断.
			NioTcpUtil.keepAliveTimeout(selector);

			// selectNow returns at once; only when nothing is ready does the thread block, for at
			// most TIMEOUT (50 ms), so when idle the loop returns to the queued writes and
			// keep-alive checks within about 50 ms.
			if ((counter = selector.selectNow()) <= 0) {
				counter = selector.select(TIMEOUT);
			}
			if (counter > 0) {
				Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
				while (itr.hasNext()) {
					try {
						key = itr.next();
						// Removing the key from the selected set is required; a key left there
						// would be reported again by the next select.
						itr.remove();
						if (key == null) {
							continue;
						}
						if (key.isValid() == false) {
							em = (NioElement) key.attachment();
							NioTcpUtil.destroyConnect(key, em);
						} else {

							// A false result means the key was not taken as an accept, so it is
							// handled as a client connection, with write run before read on the
							// same key.
							if (NioTcpUtil.toAcceptBySingle(selector, key,
									isWriteQueue) == false) {

								em = (NioElement) key.attachment();
								// A key with no element attached gets no I/O and is dropped by the
								// check below.
								if (em == null) {
									// 何もしない.
								} else {
									// 送信.
									if (key.isWritable()) {
										NioTcpUtil.executionWrite(selector,
												key, em, sendBuffer);
									}
									// 受信.
									if (key.isReadable()) {
										NioTcpUtil.executionRead(selector, key,
												em, man, recvBuffer);
									}
								}
							}
						}

						// A client connection is dropped when its key is invalid, it has no
						// element, or its element was last updated more than 5000 ms ago. The
						// listening key is never dropped here.
						if (!(key.channel() instanceof ServerSocketChannel) && (key.isValid() == false
								|| em == null
								|| ((em.getTime() + 5000L) < System
										.currentTimeMillis()))) {
							// Example: an element last updated at 10000 ms with the clock at 15001
							// ms gives 15000 < 15001, so the connection is destroyed.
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
						// When the element was already taken from the key, the whole connection is
						// destroyed; otherwise only the key is.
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
							LOG.debug("TCP通信エラー:", e);
						}
						if (em != null) {
							NioTcpUtil.destroyConnect(key, em);
						} else if (key != null) {
							NioTcpUtil.destroyKey(key);
						}
					}
					// Resetting both keeps an exception on the next key from destroying this key's
					// connection.
					key = null;
					em = null;
				}
			}
		}
		return true;
	}
}
