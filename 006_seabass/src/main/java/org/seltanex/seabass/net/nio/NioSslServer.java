/*
 * Accepts SSL client connections on one thread and passes each to a pool of receive threads, which
 * handle the handshake and all later I/O. The constructor registers the listening channel for
 * accepts, builds recvLen receivers and starts this thread at two below maximum priority. Each
 * pass waits up to 100 ms. Every ready key is then either destroyed when invalid or handed to
 * NioSslUtil.toAcceptByPlural, which accepts the socket, creates its SSL element with the stored
 * option and gives it to the receive array. clear stops the receivers, then closes each registered
 * channel and the listening socket.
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
import org.seltanex.seabass.net.ssl.SslOption;
import org.seltanex.util.thread.LoopThread;

/**
 * TCP(Http)クライアント接続.
 * 
 */
class NioSslServer extends LoopThread {
	private static final Log LOG = LogFactory.getLog(NioSslServer.class);

	/** タイムアウト時間.(処理待ちの応答を得るタイムアウト時間) **/
	private static final int TIMEOUT = 100;

	/** サーバーソケット. **/
	private ServerSocket serverSocket = null;

	/** サーバーチャネル. **/
	private ServerSocketChannel server = null;

	/** セレクター. **/
	private Selector selector = null;

	/** SSLオプション.  **/
	private SslOption option = null;

	/** 受信サーバー. **/
	private NioSslReceiveServerArray recvServer = null;

	/**
	 * コンストラクタ.
	 */
	private NioSslServer() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param recvLen
	 *            受信用スレッド数が設定されます.
	 * @param channel
	 *            [NIO]通信対象のチャネルが設定されます.
	 * @param option
	 *            SSLオプションが設定されます.
	 * @param man
	 *            通信管理クラスが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public NioSslServer(int recvLen, final ServerSocketChannel channel, SslOption option,
			NioPoolManager man)
			throws Exception {
		// All three references are required; a null one fails before the selector is opened.
		if (channel == null || man == null || option == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		serverSocket = channel.socket();
		server = channel;
		selector = Selector.open();
		this.option = option;

		server.register(selector, SelectionKey.OP_ACCEPT);
		// The receivers exist before startThread, so the first accepted connection already has a
		// target.
		this.recvServer = new NioSslReceiveServerArray(man, recvLen);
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
						// Each registered channel, the listening one included, is closed; a
						// failure on one does not stop the rest.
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
		option = null;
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
			// Keys are drained for as long as select finds some; isStop is checked again only
			// after a 100 ms select returns none.
			while (selector.select(TIMEOUT) > 0) {
				Iterator itr = selector.selectedKeys().iterator();
				while (itr.hasNext()) {
					SelectionKey key = (SelectionKey) itr.next();
					// Removal from the selected set keeps the same accept from being handled
					// twice.
					itr.remove();
					if (key == null) {
						continue;
					}
					// コネクションを処理.
					if (key.isValid() == false) {
						NioTcpUtil.destroyKey(key);
					} else {
						NioSslUtil.toAcceptByPlural(key, recvServer, option);
					}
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
