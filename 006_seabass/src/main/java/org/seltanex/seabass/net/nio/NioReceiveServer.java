/*
 * Runs a maximum-priority selector loop that serves reads and writes for connections handed over
 * through setElement. Each element receives this server's write queue and is appended to its
 * receive queue, then the selector is woken. Each pass registers queued elements via
 * NioTcpUtil.isSendOrAccept, drops keep-alive timeouts, and dispatches ready keys to
 * NioTcpUtil.executionWrite and executionRead, passing the same send and receive ByteBuffer for
 * every connection. The thread starts in the constructor; clear closes the selector.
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
 * NIO受信サーバ.
 */
class NioReceiveServer extends LoopThread {
	/** ログ出力. **/
	private static final Log LOG = LogFactory.getLog(NioReceiveServer.class);
	
	/** タイムアウト. **/
	private static final int TIMEOUT = 50;
	
	/** 内部Nioセレクタ(ここが受信専用). **/
	private Selector selector = null;
	
	/** 受信待ちキュー. **/
	private IsReadQueue isRecvQueue = null;
	/** 書き込み待ちキュー. **/
	private IsWriteQueue isWriteQueue = null;
	
	/** NioElementの管理オブジェクト. **/
	private NioPoolManager man = null;
	
	/** 受信バッファ. **/
	private final ByteBuffer recvBuffer = NetUtil.byteBuffer(NioInputStream.BUFFER_LENGTH);
	/** 送信バッファ. **/
	private final ByteBuffer sendBuffer = NetUtil.byteBuffer(NioOutputStream.BUFFER_LENGTH);
	
	/**
	 * コンストラクタ.
	 */
	private NioReceiveServer() {
	}

	/**
	 * コンストラクタ.
	 * @throws Exception 例外.
	 */
	public NioReceiveServer(NioPoolManager man) throws Exception {
		this.selector = Selector.open();
		this.isRecvQueue = new IsReadQueue();
		this.isWriteQueue = new IsWriteQueue();
		this.man = man;
		super.setPriority(Thread.MAX_PRIORITY);
		startThread();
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
		super.stopThread();
	}
	
	/**
	 * エレメント追加.
	 * @param element
	 * 	エレメントに紐つく内容を設定します.
	 * @throws Exception 例外.
	 */
	public void setElement(NioElement element) throws Exception {
		// 書き込み待ちキューを設定.
		element.setIsWriteQueue(isWriteQueue);
		// 受信キューにデータ追加.
		isRecvQueue.append(element);
		// Selectorのループをアクティブ化.
		this.selector.wakeup();
	}
	
	/**
	 * クリア.
	 */
	protected void clear() {
		// Closing the selector deregisters the keys it holds before the reference is dropped.
		if(selector != null) {
			try {
				selector.close();
			} catch(Exception e) {}
		}
		selector = null;
	}
	
	@Override
	protected boolean execution() throws Exception {
		int counter;
		SelectionKey key = null;
		NioElement em = null;
		
		// Each pass tries selectNow and, only when nothing is ready, a select bounded by TIMEOUT
		// (50 ms), so queues and isStop are revisited at least that often.
		while (!isStop()) {
			// newな、もしくは送信処理のキュー内容を受信状態のキューに登録.
			NioTcpUtil.isSendOrAccept(selector, isRecvQueue, isWriteQueue);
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
				// Before each key, NioTcpUtil.isAccept registers elements queued since the pass
				// began, without waiting for the next pass.
				while (itr.hasNext()) {
					// 受信検知してる要素を取得して、登録する.
					NioTcpUtil.isAccept(selector, isRecvQueue);
					try {
						// 次の要素を取得.
						key = itr.next();
						// The selector never clears its selected set itself, so each key is
						// removed by hand or it would be returned again.
						itr.remove();
						if (key != null) {
							if (key.isValid()) {
								if ((em = (NioElement) key.attachment()) != null) {
									// ノンブロッキングで書き込み可能な場合.
									if (key.isWritable()) {
										NioTcpUtil.executionWrite(selector, key, em, sendBuffer);
									}
									// ノンブロッキングで読み込み可能な場合.
									if(key.isReadable()) {
										NioTcpUtil.executionRead(selector, key, em, man, recvBuffer);
									}
								}
							}
							// もう無効、もしくは5000ミリ秒以上更新されていない場合.
							if (!key.isValid() ||
								em == null ||
								em.getTime() + 5000L <
								System.currentTimeMillis()) {
								// A key is torn down when invalid, unattached, or when its
								// element's time is over 5000 ms old, e.g. time 10000 and now
								// 15001; an element is destroyed with its key, a bare key alone.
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
							LOG.debug("TCP通信エラー:", e);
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
