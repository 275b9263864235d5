/*
 * Runs one maximum-priority thread that both accepts SSL connections on a server channel and
 * serves their traffic through a single selector. The constructor registers the channel for
 * OP_ACCEPT and starts the thread. Each pass refreshes the write queue, drops keep-alive timeouts,
 * then hands ready keys to NioSslUtil: toAcceptBySingle handles accepts using the SslOption and
 * write queue, and isWrite and isRead handle established connections. clear closes the selector
 * and the server channel and drops the other references.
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
import org.seltanex.seabass.net.ssl.SslOption;
import org.seltanex.util.thread.LoopThread;

/**
 * SSL処理のTCPサーバ(単一).
 */
class NioSingleSslServer extends LoopThread {
	/** ログ出力. **/
	private static final Log LOG = LogFactory.getLog(NioSingleSslServer.class);

	/** タイムアウト. **/
	private static final int TIMEOUT = 50;

	/** 受信サーバ. **/
	private ServerSocketChannel server = null;

	/** 内部Nioセレクタ. **/
	private Selector selector = null;

	/** 書き込み待ちキュー. **/
	private IsWriteQueue isWriteQueue = null;

	/** NioElementの管理オブジェクト. **/
	private NioPoolManager man = null;

	/** SSLの場合のOption. **/
	private SslOption option = null;

	/** SSLの場合の送信バッファ. **/
	private final ByteBuffer sendBuffer = NetUtil.byteBuffer(NioOutputStream.BUFFER_LENGTH);

	/**
	 * コンストラクタ.
	 */
	private NioSingleSslServer() {
	}

	/**
	 * コンストラクタ.
	 */
	public NioSingleSslServer(
			ServerSocketChannel channel, SslOption option, NioPoolManager man)
			throws Exception {
		// All three arguments are required; checking before Selector.open means a bad argument
		// opens nothing.
		if (channel == null || man == null || option == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.server = channel;
		this.selector = Selector.open();
		this.option = option;
		// Accept interest goes on this same selector, so one thread handles both new connections
		// and their traffic.
		server.register(selector, SelectionKey.OP_ACCEPT);
		this.isWriteQueue = new IsWriteQueue();
		this.man = man;
		super.setPriority(Thread.MAX_PRIORITY);
		startThread();
	}

	/**
	 * Finalize.
	 */
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		// destroy only calls stopThread; closing the selector and the channel is done in clear.
		super.stopThread();
	}

	/**
	 * クリア.
	 */
	protected void clear() {
		if (selector != null) {
			try {
				selector.close();
			} catch (Exception e) {
			}
		}
		if (server != null) {
			try {
				server.close();
			} catch (Exception e) {
			}
		}
		selector = null;
		server = null;
		isWriteQueue = null;
		man = null;
		option = null;
	}

	@Override
	protected boolean execution() throws Exception {
		int counter = 0;
		SelectionKey key = null;
		NioElement em = null;

		// Each pass tries selectNow and, only when nothing is ready, blocks up to TIMEOUT (50 ms),
		// so the write queue and isStop are revisited at least that often.
		while (!isStop()) {
			// writeキューを更新.
			NioTcpUtil.isWrite(isWriteQueue);
			// keep-alive時間を過ぎた接続を切断.
			NioTcpUtil.keepAliveTimeout(selector);
			// セレクタの更新チェック.
			if ((counter = selector.selectNow()) <= 0) {
				// yield起動.
				Thread.yield();
				// selectで受信があれば、counterは > 0.
				counter = selector.select(TIMEOUT);
			}
			if (counter > 0) {
				// yield起動.
				Thread.yield();
				// 受信検知された場合.
				Iterator<SelectionKey> itr = selector.selectedKeys().iterator();
				while (itr.hasNext()) {
					try {
						// 次の要素を取得.
						key = itr.next();
						// The selected set is not cleared by the selector, so each key is removed
						// before it is handled.
						itr.remove();
						// For a valid key toAcceptBySingle is tried first; only when it returns
						// false and the key carries an element is the key served as an established
						// SSL connection.
						if (key != null) {
							// 無効の場合.
							if (!key.isValid()) {
								// The attachment is read into em before the teardown, so the error
								// handlers below can reach the element too.
								em = (NioElement)key.attachment();
								NioTcpUtil.destroyConnect(key, em);
							}
							// 通信可能な場合.
							else if(
								// acceptされた場合.
								NioSslUtil.toAcceptBySingle(selector, key, isWriteQueue, option) == false &&
								// 既にaccept済みのsslとして接続されている場合.
								(em = (NioElement) key.attachment()) != null
							) {
								// ノンブロッキングで書き込み可能な場合.
								if (key.isWritable()) {
									NioSslUtil.isWrite(selector, em, key, sendBuffer);
								}
								// ノンブロッキングで読み込み可能な場合.
								if(key.isReadable()) {
									NioSslUtil.isRead(selector, em, man, key);
								}
							}
							// もう無効、もしくは5000ミリ秒以上更新されていない場合(待ち受けキーは除く).
							if (!(key.channel() instanceof ServerSocketChannel) && (!key.isValid() ||
								em == null ||
								em.getTime() + 5000L <
								System.currentTimeMillis())) {
								// The listening key is exempt, as it is registered without an
								// element; any other key is torn down when invalid, unattached, or
								// idle over 5000 ms, e.g. time 20000 and now 25001.
								LOG.warn("### 通信エラーを検知");
								if (em != null) {
									NioTcpUtil.destroyConnect(key, em);
								} else if (key != null) {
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
					// Reset per key so an error on the next key never acts on this key's element.
					key = null;
					em = null;
				}
			}
		}
		return true;
	}
}
