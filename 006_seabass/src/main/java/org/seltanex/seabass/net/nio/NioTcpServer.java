/*
 * Accepts plain TCP client connections on one thread and hands them to a pool of receive threads
 * built as a NioReceiveServerArray. The constructor registers the listening channel for accepts,
 * creates recvLen receivers and starts this thread at two below maximum priority. The loop waits
 * up to 100 ms at a time and passes each ready key, with the receive array, to
 * NioTcpUtil.toAcceptByPlural. clear stops the receivers, closes every registered channel and the
 * listening socket, and drops the references.
 */
package org.seltanex.seabass.net.nio;

import java.net.ServerSocket;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.thread.LoopThread;

/**
 * TCP(Http)クライアント接続.
 * 
 */
class NioTcpServer extends LoopThread {
	private static final Log LOG = LogFactory
			.getLog(NioTcpServer.class);

	/** タイムアウト時間.(処理待ちの応答を得るタイムアウト時間) **/
	private static final int TIMEOUT = 100;

	/** サーバーソケット. **/
	private ServerSocket serverSocket = null;

	/** サーバーチャネル. **/
	private ServerSocketChannel server = null;

	/** セレクター. **/
	private Selector selector = null;

	/** 受信サーバー. **/
	private NioReceiveServerArray recvServer = null;

	/**
	 * コンストラクタ.
	 */
	private NioTcpServer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param recvLen
	 *            受信用スレッド数が設定されます.
	 * @param channel
	 *            [NIO]通信対象のチャネルが設定されます.
	 * @param man
	 *            通信管理クラスが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public NioTcpServer(int recvLen, final ServerSocketChannel channel, NioPoolManager man)
			throws Exception {
		// Both references are required and are checked before any selector is opened.
		if (channel == null || man == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		serverSocket = channel.socket();
		server = channel;
		selector = Selector.open();
		server.register(selector, SelectionKey.OP_ACCEPT);
		// The receive array is built before startThread, so the first accepted key already has a
		// target.
		this.recvServer = new NioReceiveServerArray(man, recvLen);
		super.setPriority(Thread.MAX_PRIORITY - 2);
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
		if (recvServer != null) {
			recvServer.destroy();
		}
		recvServer = null;

		if (selector != null) {
			try {
				@SuppressWarnings("rawtypes")
				Iterator itr = selector.keys().iterator();
				while (itr.hasNext()) {
					try {
						SelectionKey key = (SelectionKey) itr.next();
						Channel c = key.channel();
						// Every registered channel, the listening one included, is closed; each
						// failure is swallowed so the rest still close.
						c.close();
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
		}

		selector = null;
		if (server != null) {
			try {
				server.close();
			} catch (Exception e) {
			}
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception e) {
			}
		}
		serverSocket = null;
		server = null;
	}

	/**
	 * スレッド実行処理.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected boolean execution() throws Exception {
		while (!isStop()) {
			Thread.yield();
			// Keys are drained for as long as select finds some; the stop flag is rechecked only
			// after a 100 ms select returns nothing.
			while (selector.select(TIMEOUT) > 0) {
				Iterator itr = selector.selectedKeys().iterator();
				while (itr.hasNext()) {
					SelectionKey key = (SelectionKey) itr.next();
					// Removing the key keeps the selector from reporting it again.
					itr.remove();
					if (key == null) {
						continue;
					}
					// コネクションを処理.
					if (key.isValid() == false) {
						NioTcpUtil.destroyKey(key);
					}
					NioTcpUtil.toAcceptByPlural(key, recvServer);
				}
			}
		}
		return true;
	}

	/**
	 * Logs any throwable passed in at warn level.
	 */
	protected void toException(Throwable e) {
		LOG.warn("error", e);
	}

}
