package org.seltanex.seabass.net.nio;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.net.NioException;
import org.seltanex.seabass.net.ssl.SslElement;
import org.seltanex.seabass.net.ssl.SslOption;

/**
 * TCP(Http)通信ユーティリティ.
 * 
 */
public abstract class NioSslUtil {

	/** タイムアウト時間. **/
	protected static final int TIMEOUT = 50;

	/** ログ. **/
	private static final Log LOG = LogFactory.getLog(NioSslUtil.class);

	// 送信処理.
	private static final int RESULT_SEND_NONE = 0;
	private static final int RESULT_SEND_SUCCESS = 1;
	private static final int RESULT_SEND_LAST = 2;

	/**
	 * ＊＊ このメソッドはスレッド構成が　Receive スレッドと Send スレッドを分ける必要が無いスレッド構成が
	 * single に設定されている場合の処理になります.
	 *
	 * selectorを使用して、クライアント接続を生成(Accept).
	 * 
	 * @param selector
	 *            セレクターが設定されます.
	 * @param key
	 *            キー情報が設定されます.
	 * @param queue
	 *            IsWriteQueueが設定されます.
	 * @param option
	 *            SSLオプションが設定されます.
	 * @return boolean [true]の場合、接続処理は正常に終了.
	 * @exception Exception
	 *                例外.
	 */
	protected static final boolean toAcceptBySingle(Selector selector,
			SelectionKey key, IsWriteQueue queue, SslOption option) throws Exception {
		// コネクションを処理.
		if (key.isValid() && key.isAcceptable()) {
			SocketChannel sc = null;
			try {
				ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
				sc = ssc.accept();
				if (sc != null) {
					NioTcpUtil.setOption(true, sc);
					NioElement em = NioElementPoolingFactory
							.get(sc, queue);
					em.setSsl(option);
					em.createSsl();
					SelectionKey regKey = sc.register(selector,
							SelectionKey.OP_READ, em);
					// If registration gives no key, the element is destroyed so it is not left
					// half set up.
					if (regKey != null) {
						em.setKey(regKey);
						em.update();
					} else {
						NioTcpUtil.destroyElement(em);
					}
				}
			} catch (Exception e) {
				if (sc != null) {
					try {
						sc.close();
					} catch (Exception t) {
					}
				}
			}
			// true means the key was an accept key, even when accept returned null or failed; the
			// caller must not treat it as a client key.
			return true;
		}
		return false;
	}

	/**
	 * ＊＊ このメソッドはスレッド構成が　Receive スレッドと Send スレッドを分ける必要がある構成が
	 * plural に設定されている場合の処理になります.
	 * 
	 * selectorを使用して、クライアント接続を生成(Accept).
	 * 
	 * @param key
	 *            キー情報が設定されます.
	 * @param recvServer
	 *            受信サーバーが設定されます.
	 * @param option
	 *            SSLオプションが設定されます.
	 * @return boolean [true]の場合、接続処理は正常に終了.
	 * @exception Exception
	 *                例外.
	 */
	protected static boolean toAcceptByPlural(
			SelectionKey key, NioSslReceiveServerArray recvServer, SslOption option) throws Exception {
		// コネクションを処理.
		if (key.isValid() && key.isAcceptable()) {
			SocketChannel sc = null;
			try {
				ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
				sc = ssc.accept();
				if (sc != null) {
					NioTcpUtil.setOption(true, sc);
					NioElement em = NioElementPoolingFactory
							.get(sc);
					// The SSL state is created on the accepting thread; registration with a
					// selector is left to the receive thread chosen by setElement.
					em.setSsl(option);
					em.createSsl();
					// update sets the element's time before the hand-off, so the 5000 ms idle
					// check starts at accept.
					em.update();
					recvServer.setElement(em);
				}
			} catch (Exception e) {
				if (sc != null) {
					try {
						sc.close();
					} catch (Exception t) {
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 通信処理を実行.
	 * 
	 * @param selector
	 *            セレクターが設定されます.
	 * @param em
	 *            対象のエレメントが設定されます.
	 * @param man
	 *            管理プールが設定されます.
	 * @param key
	 *            キーが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	protected static void isRead(Selector selector, NioElement em,
			NioPoolManager man, SelectionKey key) throws Exception {
		SslElement ssl = em.getSslElement();
		boolean handShake = false;
		boolean result = true;
		// The handshake runs first on reads; data is read only after it finishes. handShake tells
		// read that this same event also drove the handshake.
		if (!ssl.isHandshake()) {
			result = ssl.doHandshake(key, true, false, null,
					em.getWriteBuffer());
			handShake = true;
		}
		if (result) { // handShake完了の場合.
			// 受信.
			if (ssl.read(handShake) == -1) {
				NioTcpUtil.destroyElement(em);
				return;
			}
			// 実行プールに登録.
			if (!em.isExecutionFlag()) {
				em.update();
				// keep-alive time is set to -1 while a request is being handled.
				em.setKeepAliveTime(-1);
				em.setExecutionFlag(true);
				man.execution(em);
			}
		}
	}

	/**
	 * 応答処理を実行.
	 * 
	 * @param selector
	 *            セレクターが設定されます.
	 * @param em
	 *            対象のエレメントが設定されます.
	 * @param key
	 *            キーが設定されます.
	 * @param buf
	 *            変換用バイトバッファが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	protected static void isWrite(Selector selector, NioElement em,
			SelectionKey key, ByteBuffer buf) throws Exception {
		SslElement ssl = em.getSslElement();
		SendBuffer wBuf = em.getWriteBuffer();
		if (!ssl.isHandshake()) {
			ssl.doHandshake(key, false, true, buf, wBuf);
		} else {
			int mode = send(em, buf, wBuf);
			// A partial send with nothing left to read in wBuf counts as NONE, so the key goes
			// back to read-only and stops getting write events.
			if (mode != RESULT_SEND_LAST && !wBuf.isRead()) {
				mode = RESULT_SEND_NONE;
			}
			if (mode == RESULT_SEND_NONE || mode == RESULT_SEND_LAST) {
				if (mode == RESULT_SEND_LAST) {
					em.opMode(SelectionKey.OP_READ);
					// After the last block the write buffer is recreated, so the next response
					// starts from an empty buffer; a connection marked for close is closed.
					em.recreateWriteBuffer();
					if (em.isCloseFlag()) {
						NioTcpUtil.destroyConnect(key, em);
					}
				} else {
					em.opMode(SelectionKey.OP_READ);
					// 書き込みモード解除までに追加されたデータは再度書き込み待ち.
					if (wBuf.isRead()) {
						em.opMode(SelectionKey.OP_WRITE);
					}
				}
			}
		}
	}

	/**
	 * 応答を返信.
	 * 
	 * @param emt
	 *            対照のエレメントが設定されます.
	 * @param buf
	 *            変換用バイトバッファが設定されます.
	 * @param wBuf
	 *            応答データが設定されます.
	 * @return int 処理結果が返されます.
	 * @exception Exception
	 *                例外.
	 */
	protected static final int send(NioElement emt, ByteBuffer buf, SendBuffer wBuf)
			throws Exception {
		// res meanings: -1 or less means closed, 0 means nothing sent, Integer.MAX_VALUE means the
		// last block was sent, any other positive number means a partial send.
		int res = wBuf.read(emt.getChannel(), buf);

		if (res <= 0) {
			if (res <= -1) {
				// The element is destroyed before the throw, so the caller's catch finds the
				// connection already closed.
				NioTcpUtil.destroyElement(emt);
				throw new NioException("通信処理は既に停止しています");
			}
			return RESULT_SEND_NONE;
		}
		emt.update();
		if (res == Integer.MAX_VALUE) {
			return RESULT_SEND_LAST;
		}
		return RESULT_SEND_SUCCESS;
	}

}
