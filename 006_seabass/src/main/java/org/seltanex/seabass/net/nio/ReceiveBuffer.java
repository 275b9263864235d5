/*
 * Holds received bytes as a queue of copied arrays. The selector side calls put with each read
 * buffer, and a consumer calls get, which polls the queue and, when it is empty, waits in 50 ms
 * steps on a Blocking that put and reset wake. create must run first, since put and get throw
 * NioException while the use flag is false. destroy or reset(true) turns the flag off and wakes
 * waiters so they notice.
 */
package org.seltanex.seabass.net.nio;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.seltanex.seabass.net.NioException;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.Blocking;

/**
 * 複数Listによる受信キュー.
 */
public class ReceiveBuffer {
	// 受信ストップ時間.
	private static final long WAIT = 50l;

	/** 受信用バッファ. **/
	private final ConcurrentLinkedQueue<byte[]> queue;

	/** ロックブロッキング. **/
	private final Blocking blocking;

	/** 使用済みチェックフラグ. **/
	private final AtomicBOOL useConnectFlag;

	public ReceiveBuffer() {
		queue = new ConcurrentLinkedQueue<byte[]>();
		blocking = new Blocking();
		useConnectFlag = new AtomicBOOL(false);
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 生成処理.
	 */
	protected void create() {
		useConnectFlag.set(true);
	}

	/**
	 * デストロイ処理.
	 */
	protected void destroy() {
		reset(true);
	}

	/**
	 * リセット.
	 */
	public void reset() {
		reset(false);
	}

	/**
	 * リセット.
	 * 
	 * @param mode
	 *            [true]を設定した場合、このキューの使用をストップします.
	 */
	public void reset(boolean mode) {
		if (mode) {
			useConnectFlag.set(false);
		}
		queue.clear();
		blocking.freeAll();
	}

	/**
	 * 受信データを格納.
	 * 
	 * @param buf
	 *            格納するデータを設定します.
	 */
	public void put(ByteBuffer buf) throws Exception {
		if (!useConnectFlag.get()) {
			throw new NioException("オブジェクトは既にクローズしています");
		}
		// A buffer still in write mode (position past 0) is flipped, while a buffer the caller
		// already flipped has position 0 and is read as is; it is cleared at the end in both
		// cases.
		if (buf.position() > 0) {
			buf.flip();
		}
		int len = (buf.limit() - buf.position());
		if (len > 0) {
			byte[] b = new byte[len];
			buf.get(b);
			queue.offer(b);
			blocking.freeAll();
		}
		buf.clear();
	}

	/**
	 * 受信データを取得.
	 * 
	 * @param timeout
	 *            データ受信タイムアウト時間(ミリ秒)を設定します.
	 *            但し 0 以下の場合、タイムアウトが無しとして扱われます.
	 * @return byte[] 取得されたデータが返されます.
	 * @throws IOException
	 */
	public byte[] get(long timeout) throws IOException {
		byte[] ret;
		try {
			if (!useConnectFlag.get()) {
				throw new NioException("オブジェクトは既にクローズしています");
			}
			if ((ret = queue.poll()) != null) {
				return ret;
			}
			if (timeout <= 0L) {
				// Without a timeout, the loop ends only on data or once the buffer is closed.
				while (true) {
					if (blocking.stop(WAIT) && !useConnectFlag.get()) {
						throw new NioException("オブジェクトは既にクローズしています");
					}
					if ((ret = queue.poll()) != null) {
						return ret;
					}
				}
			} else {
				// Each true return of blocking.stop counts as a full WAIT; e.g. a timeout of 120
				// throws SocketTimeoutException on the third such return, when cnt reaches 150.
				long cnt = 0;
				while (true) {
					if (blocking.stop(WAIT)) {
						cnt += WAIT;
						if (cnt >= timeout) {
							throw new SocketTimeoutException("受信タイムアウトを検知:" + timeout);
						} else if (!useConnectFlag.get()) {
							throw new NioException("オブジェクトは既にクローズしています");
						}
					}
					if ((ret = queue.poll()) != null) {
						return ret;
					}
				}
			}
		} catch (InterruptedException ie) {
			throw new IOException("割り込み例外(InterruptedException)が発生しました");
		}
	}

	/**
	 * データがあるかチェック.
	 * 
	 * @return boolean [true]の場合、データは存在します.
	 */
	public boolean isData() {
		if (queue.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 使用状況チェック.
	 * 
	 * @return boolean [true]の場合、使用中です.
	 */
	public boolean isUse() {
		return useConnectFlag.get();
	}
}
