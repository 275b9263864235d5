/*
 * Static helpers that take one NIO TCP connection through accept, read, write and teardown for
 * selector loops. An accepted SocketChannel is tuned by setOption and wrapped in a pooled
 * NioElement. It is then either registered for OP_READ on the caller's selector or handed to a
 * NioReceiveServerArray. Queued elements are later registered, or switched between OP_READ and
 * OP_WRITE, by isSendOrAccept, isAccept and isWrite. Reads copy channel bytes into the element's
 * receive buffer and pass the element to a NioPoolManager. Writes drain the element's SendBuffer.
 * The destroy and close helpers tear down channel, key and element while ignoring close errors.
 */
package org.seltanex.seabass.net.nio;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.seltanex.seabass.net.NioException;

/**
 * NioTcpユーティリティ.
 */
abstract class NioTcpUtil {
	// イニシャライザ.
	private NioTcpUtil() {
	}

	// 受信バッファ.
	private static final int RCVBUF = 65535;
	// 送信バッファ.
	private static final int SENDBUF = 128 * 4096;

	// Lingerの値.
	private static final int LINGER = 0;

	/** データ取得タイムアウト時間(ミリ秒). **/
	protected static final int TIMEOUT = 50;

	/** デストロイタイムアウト時間(ミリ秒). **/
	protected static final long DESTROY_TIMEOUT = 5000;

	// 送信結果:送信なし.
	private static final int RESULT_SEND_NONE = 0;
	// 送信結果:送信成功.
	private static final int RESULT_SEND_SUCCESS = 1;
	// 送信結果:最終送信.
	private static final int RESULT_SEND_LAST = 2;

	/**
	 * シングルThreadでのAccept処理.
	 * 
	 * @param sel
	 *            セレクター情報.
	 * @param key
	 *            Acceptされたキー情報.
	 * @param writeQueue
	 *            書き込み処理キュー.
	 * @return boolean [true]の場合、Accept処理が行われました.
	 */
	protected static final boolean toAcceptBySingle(Selector sel, SelectionKey key, final IsWriteQueue writeQueue)
			throws Exception {
		// isValid is tested first because isAcceptable on a cancelled key throws
		// CancelledKeyException; a key that is not ready to accept returns false without touching
		// the channel.
		if (!key.isValid() || !key.isAcceptable()) {
			// アクセプト処理ができない場合は処理しない.
			return false;

		}
		SocketChannel sc = null;
		try {
			ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
			// accept on a non-blocking server channel returns null when no connection is pending,
			// and that case still returns true below.
			sc = ssc.accept();
			if (sc != null) {
				setOption(false, sc);
				// Elementオブジェクトを取得.
				NioElement em = NioElementPoolingFactory.get(sc, writeQueue);
				// セレクターキューに登録.
				final SelectionKey regKey = sc.register(sel, SelectionKey.OP_READ, em);
				// The element is attached at registration so later selections find it through
				// getNioElement; only when a key comes back is it stored in the element and read
				// interest set, otherwise the pooled element is released.
				if (regKey != null) {
					// 生成されたKeyをEmに設定.
					em.setKey(regKey);
					// readリスナとしてキーを設定する.
					em.opMode(SelectionKey.OP_READ);
				} else {
					// regがnullの場合は、リソース開放.
					destroyElement(em);
				}
			}
			return true;
		} catch (final Exception e) {
			// Any failure during accept, option setup or registration closes the new channel and
			// reports false instead of rethrowing.
			if (sc != null) {
				try {
					sc.close();
				} catch (Exception ie) {
				}
			}
		}
		return false;
	}

	/**
	 * 複数Threadモードでのaccept実装部分.
	 * 
	 * @param key
	 *            Acceptされたキー情報.
	 * @param recvServer
	 *            受け取ったElementを渡す受信サーバー群.
	 * @return boolean [true]の場合、Accept処理が行われました.
	 * @throws Exception
	 */
	protected static final boolean toAcceptByPlural(SelectionKey key, NioReceiveServerArray recvServer) throws Exception {
		if (!key.isValid() || !key.isAcceptable()) {
			// 動作しない場合は処理しない.
			// 動作されたキーが、Acceptなくしてその情報がキャンセルされている場合は処理しない.
			return false;
		}
		SocketChannel sc = null;
		try {
			ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
			sc = null;
			// Unlike the single-thread path, the channel is not registered on any selector here;
			// the element is handed to recvServer as is.
			if ((sc = ssc.accept()) != null) {
				setOption(false, sc);
				// Elementオブジェクトを取得.
				NioElement em = NioElementPoolingFactory.get(sc);
				// 別スレッド(QueueのremoveがThreadセーフ).
				recvServer.setElement(em);
			}
			return true;
		} catch (final Exception e) {
		}
		// Reached only after an exception: the accepted channel is closed and false is returned.
		if (sc != null) {
			try {
				sc.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Socket読み込み実行.
	 * 
	 * @param sel
	 *            セレクター情報.
	 * @param key
	 *            対象のキー情報.
	 * @param man
	 *            プールマネージャーを設定します.
	 * @param buffer
	 *            バッファを設定します.
	 * @return boolean [true]の場合、リソース開放されません.
	 */
	protected static final boolean executionRead(Selector sel, SelectionKey key, NioPoolManager man, ByteBuffer buffer)
			throws Exception {
		NioElement em;
		// getNioElement returns null only after it has already released the invalid or empty key,
		// so the only step left is to report the stopped connection.
		if ((em = getNioElement(key)) == null) {
			throw new NioException("通信処理は既に停止しています");
		}
		// The element is dispatched to man only when its execution flag is clear, and its
		// keep-alive is set to -1 first so keepAliveTimeout skips it while a worker owns it.
		try {
			// recv returns false when the peer closed the stream (read returned -1), so the whole
			// connection is torn down and false tells the caller the key is gone.
			if (!recv(em, buffer)) {
				// 可能な場合はリソース開放.
				destroyConnect(key, em);
				return false;
			}
			// 可能な場合はスレッド処理.
			if (!em.isExecutionFlag()) {
				// キープライブタイム解除.
				em.setKeepAliveTime(-1);
				// 実行処理中フラグをtrue.
				em.setExecutionFlag(true);
				// 対象Socketを実行処理.
				man.execution(em);
				// Elementが生きていることを更新.
				em.update();
			}
			return true;
		} catch (IOException ioe) {
			// An IOException here only calls em.destroy through destroyElement; unlike
			// destroyConnect, it does not shut down the channel or cancel the key.
			destroyElement(em);
		}
		return false;
	}

	/**
	 * Socket読み込み実行2.
	 * 
	 * @param sel
	 *            セレクター情報.
	 * @param key
	 *            対象のSelectionKey情報.
	 * @param em
	 *            対象のNioElementオブジェクト情報.
	 * @param man
	 *            対象のNioPoolManagerオブジェクト情報.
	 * @param buffer
	 *            対象のByteBufferオブジェクト情報.
	 * @return boolean [true]の場合、リソースは自動開放されません.
	 * @throws Exception
	 */
	protected static final boolean executionRead(Selector sel, SelectionKey key, NioElement em, NioPoolManager man,
			ByteBuffer buffer) throws Exception {
		// Same steps as the key-based executionRead, but the element is already resolved, so there
		// is no attachment lookup or stale-key check.
		try {
			if (!recv(em, buffer)) {
				// 可能な場合はリソース開放.
				destroyConnect(key, em);
				return false;
			}
			// 可能な場合はスレッド処理.
			if (!em.isExecutionFlag()) {
				// キープライブタイム解除.
				em.setKeepAliveTime(-1);
				// 実行処理中フラグをtrue.
				em.setExecutionFlag(true);
				// 対象Socketを実行処理.
				man.execution(em);
				// Elementが生きていることを更新.
				em.update();
			}
			return true;
		} catch (IOException ioe) {
			// リソース開放.
			destroyElement(em);
		}
		return false;
	}

	/**
	 * Socket書き込み実行.
	 * 
	 * @param sel
	 *            セレクター情報.
	 * @param key
	 *            対象のキー情報.
	 * @param buf
	 *            書き込みバッファ.
	 */
	protected static final void executionWrite(final Selector sel, final SelectionKey key, final ByteBuffer buf)
			throws Exception {
		NioElement em;
		if ((em = getNioElement(key)) == null) {
			// 既に通信は切れている場合終了.
			throw new NioException("通信処理は既に停止しています");
		}
		final SendBuffer wBuf = em.getWriteBuffer();
		// send yields 0 (nothing written), 1 (bytes written) or 2 (the last marker queued by
		// SendBuffer.last was reached).
		int mode = send(em, buf, wBuf);

		// A successful write that emptied the buffer is treated like no data, so the key returns
		// to reading; with mode 1 and bytes still queued, opMode is not called and the interest
		// stays as it was.
		if (mode != 2 && !wBuf.isRead()) {
			// 送信待ちデータが無い場合.
			mode = 0;
		}
		// 読み込み待ちに戻す場合.
		if (mode == 0 || mode == 2) {
			if (mode == 2) {
				// 送信終了の場合はモードを変更.
				em.opMode(SelectionKey.OP_READ);
				// After the final marker, recreateWriteBuffer is called; if closing was requested,
				// the connection is dropped right after the last bytes went out.
				em.recreateWriteBuffer();
				// 送信完了後、切断要求があった場合は切断.
				if (em.isCloseFlag()) {
					destroyConnect(key, em);
				}
			} else {
				// 送信データが無い場合.
				em.opMode(SelectionKey.OP_READ);
				// 書き込みモード解除までに追加されたデータ(restartWriteはキューしない)は再度書き込み待ち.
				if (wBuf.isRead()) {
					em.opMode(SelectionKey.OP_WRITE);
				}
			}
		}
	}

	/**
	 * 書き込み通信実行2.
	 * 
	 * @param sel
	 *            セレクター情報.
	 * @param key
	 *            対象のSelectionKey情報.
	 * @param em
	 *            対象のNioElement情報.
	 * @param buf
	 *            対象のByteBuffer情報.
	 * @throws Exception
	 */
	protected static final void executionWrite(final Selector sel, final SelectionKey key, final NioElement em,
			final ByteBuffer buf) throws Exception {

		// Same mode handling as the key-based executionWrite, with the element passed in.
		final SendBuffer wBuf = em.getWriteBuffer();
		int mode = send(em, buf, wBuf);

		if (mode != 2 && !wBuf.isRead()) {
			// 送信待ちデータが無い場合.
			mode = 0;
		}
		// 読み込み待ちに戻す場合.
		if (mode == 0 || mode == 2) {
			if (mode == 2) {
				// 送信終了の場合はモードを変更.
				em.opMode(SelectionKey.OP_READ);
				em.recreateWriteBuffer();
				// 送信完了後、切断要求があった場合は切断.
				if (em.isCloseFlag()) {
					destroyConnect(key, em);
				}
			} else {
				// 送信データが無い場合.
				em.opMode(SelectionKey.OP_READ);
				// 書き込みモード解除までに追加されたデータ(restartWriteはキューしない)は再度書き込み待ち.
				if (wBuf.isRead()) {
					em.opMode(SelectionKey.OP_WRITE);
				}
			}
		}

	}

	/**
	 * Socketオプションの設定.
	 * 
	 * @param sslMode
	 *            [true]の場合、SSLモードです.
	 * @param channel
	 *            チャネルが設定されます.
	 * @throws Exception
	 */
	protected static final void setOption(final boolean sslMode, final SocketChannel channel) throws Exception {
		// ノンブロッキングモード.
		channel.configureBlocking(false);
		Socket soc = channel.socket();
		// ソケットオプションを設定.
		soc.setReuseAddress(true);
		// Linger is off, so close returns without waiting for unsent data; the LINGER value is
		// ignored when the first argument is false.
		soc.setSoLinger(false, LINGER);
		// The send buffer asks for 128 × 4096 = 524288 bytes and the receive buffer for 65535; the
		// operating system may round or cap either.
		soc.setSendBufferSize(SENDBUF);
		soc.setReceiveBufferSize(RCVBUF);
		soc.setKeepAlive(false);
		// TCP_NODELAY turns off Nagle batching so small writes go out at once.
		soc.setTcpNoDelay(true);
		soc.setOOBInline(false);

		// 接続時間(connectionTime)、待ち時間(latency)、帯域幅(bandwidth)の相対的な優先度.
		soc.setPerformancePreferences(1, 2, 0);
		soc.setTrafficClass(0x1c);
	}

	/**
	 * 書き込み及び受信キューの情報をセレクターに反映.
	 *
	 * @param sel
	 *            対象のSelectorオブジェクト情報です.
	 * @param read
	 *            読み込み処理キューを設定します.
	 * @param write
	 *            書き込み処理キューを設定します.
	 * @return boolean [true]の場合、アクセプションか送信処理する情報が生成されました.
	 * @throws Exception
	 */
	protected static final boolean isSendOrAccept(final Selector sel, final IsReadQueue read, final IsWriteQueue write)
			throws Exception {
		boolean ret = false;
		NioElement element = null;
		// Write requests are drained first, until getQueue returns null; each only flips interest
		// to OP_WRITE or OP_READ, depending on whether unsent data remains, and any drained
		// element makes the result true.
		while ((element = write.getQueue()) != null) {
			ret = true;
			if (element.isWriteBuffer()) {
				// 未送信データがある場合は書き込み待ち.
				element.opMode(SelectionKey.OP_WRITE);
			} else {
				// 送信データが無い場合は読み込み待ち.
				element.opMode(SelectionKey.OP_READ);
			}
		}

		// Each element in the read queue is registered for OP_READ on this selector with itself
		// attached, and is released if no key results.
		while ((element = read.getQueue()) != null) {
			ret = true;
			// 既に動いているスレッドのセレクター情報に登録.
			final SelectionKey key = element.getChannel().register(sel, SelectionKey.OP_READ, element);
			if (key != null) {
				// 生成されたKeyを設定.
				element.setKey(key);
				// readリスナとしてキーを設定する.
				element.opMode(SelectionKey.OP_READ);
			} else {
				// リソースの開放.
				destroyElement(element);
			}
		}
		return ret;
	}

	/**
	 * [項目別受信キュー登録]受信キューの情報をセレクターに登録.
	 *
	 * @param sel
	 *            対象のSelectorオブジェクト情報です.
	 * @param read
	 *            読み込み処理キューを設定します.
	 * @return boolean [true]の場合、アクセプション処理する情報が生成されました.
	 * @throws Exception
	 */
	protected static final boolean isAccept(final Selector sel, final IsReadQueue read) throws Exception {
		boolean ret = false;
		NioElement element;
		// Same registration loop as the second half of isSendOrAccept, without the write queue.
		while ((element = read.getQueue()) != null) {
			ret = true;
			// 既に動いているスレッドのセレクター情報に登録.
			final SelectionKey key = element.getChannel().register(sel, SelectionKey.OP_READ, element);
			if (key != null) {
				// 生成されたKeyを設定.
				element.setKey(key);
				// readリスナとしてキーを設定する.
				element.opMode(SelectionKey.OP_READ);
			} else {
				// リソースの開放.
				destroyElement(element);
			}
		}
		return ret;
	}

	/**
	 * 書き込みキューの情報をセレクターに反映.
	 * 
	 * @param queue
	 *            書き込み処理キューを設定します.
	 * @return boolean [true]の場合、送信処理する情報が生成されました.
	 * @throws Exception
	 */
	protected static final boolean isWrite(final IsWriteQueue queue) throws Exception {
		boolean ret = false;
		NioElement element = null;
		// Same loop as the write half of isSendOrAccept.
		while ((element = queue.getQueue()) != null) {
			ret = true;
			if (element.isWriteBuffer()) {
				// 未送信データがある場合は書き込み待ち.
				element.opMode(SelectionKey.OP_WRITE);
			} else {
				// 送信データが無い場合は読み込み待ち.
				element.opMode(SelectionKey.OP_READ);
			}
		}
		return ret;
	}

	/**
	 * keep-alive時間を過ぎて待機している接続を切断.
	 *
	 * @param sel
	 *            対象のSelectorオブジェクト情報です.
	 */
	protected static final void keepAliveTimeout(final Selector sel) {
		// The time is read once for the whole pass. A connection is closed only if its keep-alive
		// t is positive, no worker runs it and nothing waits to be sent; e.g. t = 3000, getTime()
		// = 1000, now = 4500 gives 4000 < 4500, so it is closed.
		final long now = System.currentTimeMillis();
		for (SelectionKey key : sel.keys()) {
			final Object o = key.attachment();
			if (o instanceof NioElement) {
				final NioElement em = (NioElement) o;
				final long t = em.getKeepAliveTime();
				if (t > 0L && !em.isExecutionFlag() && !em.isWriteBuffer() && em.getTime() + t < now) {
					destroyConnect(key, em);
				}
			}
		}
	}

	/**
	 * 接続を切断し、リソース開放.
	 * 
	 * @param key
	 *            対象のSelectionKey情報.
	 * @param em
	 *            対象のNioElement情報.
	 */
	protected static final void destroyConnect(final SelectionKey key, final NioElement em) {
		// Order: shut down both socket directions, close the channel, detach and cancel the key,
		// then release the element.
		final Channel ch = em.getChannel();
		shutdownChannel(ch);
		closeChannel(ch);
		destroyKey(key);
		destroyElement(em);
	}

	/**
	 * NioElementオブジェクトを解放.
	 * 
	 * @param em
	 *            対象のNioElementオブジェクトが設定されます.
	 */
	protected static final void destroyElement(NioElement em) {
		if (em != null) {
			em.destroy();
		}
	}

	/**
	 * キーオブジェクトを開放.
	 * 
	 * @param key
	 *            対象のキーオブジェクトが設定されます.
	 */
	protected static final void destroyKey(SelectionKey key) {
		if (key != null) {
			// 生成されたKeyアタッチメント(NioElement)を解放.
			final NioElement em = (NioElement) key.attachment();
			key.attach(null);
			if (em != null) {
				em.destroy();
			}
			// Channel解放.
			closeChannel(key.channel());
			// interestOps throws CancelledKeyException on a cancelled key; both calls ignore
			// errors, so teardown can run again on the same key.
			try {
				key.interestOps(0);
			} catch (Exception e) {
			}
			try {
				key.cancel();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * チャネルを閉じる.
	 * 
	 * @param ch
	 *            対象のチャネルが設定されます.
	 */
	protected static final void closeChannel(Channel ch) {
		if (ch == null) {
			return;
		}

		// A socket channel has both directions shut down and its socket closed before the channel
		// itself is closed; any other channel is only closed.
		if (ch instanceof SocketChannel) {
			shutdownChannel(ch);
			try {
				((SocketChannel) ch).socket().close();
			} catch (Exception e) {
			}
		}

		try {
			ch.close();
		} catch (Exception e) {
		}

	}

	/**
	 * チャネルをシャットダウン.
	 * 
	 * @param ch
	 *            対象のチャネルが設定されます.
	 */
	protected static final void shutdownChannel(Channel ch) {
		if (ch == null || !(ch instanceof SocketChannel)) {
			return;
		}
		Socket s = ((SocketChannel) ch).socket();
		if (s == null) {
			return;
		}

		// shutdownInput and shutdownOutput throw on a closed or unconnected socket; each error is
		// ignored on its own, so output is still shut down if input fails.
		try {
			s.shutdownInput();
		} catch (Exception e) {
		}
		try {
			s.shutdownOutput();
		} catch (Exception e) {
		}

		s = null;
		return;
	}

	/**
	 * [サブキー情報]対象のSelectionKeyからNioElementを取得.
	 * 
	 * @param key
	 *            キーを設定します.
	 * @return NioElement
	 *         対象のキーからNioElementを取得します.これがnullの場合はリソースは開放済みです.
	 */
	protected static final NioElement getNioElement(final SelectionKey key) throws Exception {
		NioElement ret = null;
		// A cancelled key, or a key without an element, is released here, so a null result always
		// means the key is gone.
		if (key.isValid() && (ret = (NioElement) key.attachment()) != null) {
			return ret;
		}
		// nullの場合は、リソース開放.
		destroyKey(key);
		ret = null;
		return ret;
	}

	/**
	 * 対象の送信.
	 * 
	 * @param emt
	 *            対象のNioElementを設定します.
	 * @param buf
	 *            送信に使用するByteBufferを設定します.
	 * @param wBuf
	 *            送信データを保持するSendBufferを設定します.
	 * @return int 0は、送信されたデータがありません.
	 *         1は、送信に成功しました.
	 *         2は、最終送信を行うので、送信完了後通信断して下さい.
	 * @throws Exception
	 *             送信に失敗した場合(通信断).
	 */
	protected static final int send(final NioElement emt, final ByteBuffer buf, final SendBuffer wBuf) throws Exception {
		// データ送信.
		final int res = wBuf.read(emt.getChannel(), buf);
		// SendBuffer.read returns 0 when nothing was written, the byte count of a write, or
		// Integer.MAX_VALUE at the last marker; a negative value releases the element and throws.
		if (res <= 0) {
			if (res <= -1) {
				// 送信が失敗した場合.
				destroyElement(emt);
				throw new NioException("通信処理は既に停止しています");
			}
			return 0;
		}
		// ここまで来た場合は成功しているので、keep-aliveタイムを更新.
		emt.update();
		// Integer.MAX_VALUE is the last-marker signal, not a byte count.
		if (res == Integer.MAX_VALUE) {
			// ラストだった場合は２を返す.
			return 2;
		}
		return 1;
	}

	/**
	 * データを受信.
	 * 
	 * @param emt
	 *            対象のNioElementを設定します.
	 * @param buffer
	 *            受信に使用するByteBufferを設定します.
	 * @return boolean [true]の場合、受信処理が成功しました.
	 *         [false]の場合は、何かしらの理由で接続状態が失われました.
	 * @throws Exception
	 */
	protected static final boolean recv(final NioElement emt, final ByteBuffer buffer) throws Exception {
		int len;
		// The shared buffer is cleared before each read, so it never carries bytes across calls.
		buffer.clear();
		// read returns -1 at end of stream, which becomes false; 0 only means nothing was
		// available on this wakeup.
		if ((len = emt.getChannel().read(buffer)) <= 0) {
			if (len == 0) {
				// データが存在しない場合は、タイムの更新のみ.
				emt.update();
				return true;
			}
			// データ受信なしの場合falseを返す.
			return false;
		}
		// ここまで来た場合は成功しているので、アクセス時間を更新します.
		emt.update();
		// データを受信.
		buffer.flip();
		// After flip, the buffer holds exactly the bytes read; e.g. 100 bytes gives position 0 and
		// limit 100, and ReceiveBuffer.put copies those 100 bytes into its queue and clears the
		// buffer.
		emt.getReceiveBuffer().put(buffer);
		return true;
	}

	/**
	 * Builds text such as "key(true) [READ] [WRITE]"; on a cancelled key the readiness checks
	 * throw CancelledKeyException.
	 */
	protected static final String keyByString(final SelectionKey key) {
		StringBuilder buf = new StringBuilder();
		buf.append("key(").append(key.isValid()).append(") ");
		if (key.isAcceptable()) {
			buf.append("[ACCEPT] ");
		}
		if (key.isConnectable()) {
			buf.append("[CONNECT] ");
		}
		if (key.isReadable()) {
			buf.append("[READ] ");
		}
		if (key.isWritable()) {
			buf.append("[WRITE]");
		}
		return buf.toString();
	}

}
