/*
 * Queues outgoing data for a non-blocking socket. Producer threads call write, which copies data
 * into chunks of at most 1024 bytes and blocks while more than 256 chunks are queued. The selector
 * thread calls read to move one chunk per call into the channel. Bytes the channel did not take
 * are kept in rest and sent first on the next read. last queues an empty sentinel once; when read
 * reaches it, it returns Integer.MAX_VALUE, and further writes are refused.
 */
package org.seltanex.seabass.net.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.seltanex.seabass.net.NioException;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.Blocking;

/**
 * ノンブロッキング送信バッファ.
 */
public class SendBuffer {
	/** 最大キューサイズ. **/
	private static final int MAX_QUEUE = 256;

	/** 再開始のキューサイズ. **/
	private static final int RESTART_QUEUE_LENGTH = (MAX_QUEUE - 90);

	/** 送信ストップ時のウェイト時間(ミリ秒). **/
	private static final int WAIT_TIME = 50;

	/** デフォルトバッファー. **/
	private static final int BUFFER = 1024;

	/** ラストバイト. **/
	protected static final byte[] LAST_BYTE = new byte[0];

	/** 送信用バッファ. **/
	private final ConcurrentLinkedQueue<byte[]> queue;

	/** 送信しきれなかった残り. **/
	private volatile byte[] rest = null;

	/** ロックブロッキング. **/
	private final Blocking blocking;

	/** 使用済みチェックフラグ. **/
	private final AtomicBOOL useConnectFlag;

	/** 送信完了コントロールフラグ. **/
	private final AtomicBOOL lastFlag;

	/** ウェイトフラグ. **/
	private final AtomicBOOL waitFlag;

	/**
	 * コンストラクタ.
	 */
	public SendBuffer() {
		// 送信用バッファ.
		queue = new ConcurrentLinkedQueue<byte[]>();
		// ブロッキング.
		blocking = new Blocking();
		// 使用中確認フラグ.
		useConnectFlag = new AtomicBOOL(false);
		// 送信完了フラグ.
		lastFlag = new AtomicBOOL(false);
		// ウェイトフラグ.
		waitFlag = new AtomicBOOL(false);
		// 使用中フラグをON.
		useConnectFlag.set(true);
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * デストロイ処理.
	 */
	protected void destroy() {
		useConnectFlag.set(false);
		queue.clear();
		lastFlag.set(false);
		blocking.freeAll();
	}

	/**
	 * 復元処理.
	 */
	public void create() {
		queue.clear();
		rest = null;
		lastFlag.set(false);
		useConnectFlag.set(true);
		blocking.freeAll();
	}

	/**
	 * クリア処理.
	 */
	public void clear() {
		// Unlike destroy, clear also drops the partly sent rest.
		useConnectFlag.set(false);
		queue.clear();
		rest = null;
		lastFlag.set(false);
		blocking.freeAll();
	}

	/**
	 * 送信情報を取り出す.
	 * 
	 * @param channel
	 *            対象のSocketChannel情報が設定されます.
	 * @param buf
	 *            ByteBufferが設定されます.
	 * @return int 0の場合、有効な送信が存在しません.
	 *         Integer.MAX_VALUEの場合、送信終了のため、切断して下さい.
	 *         他、その値のサイズだけ送信されました.
	 */
	public int read(final SocketChannel channel, final ByteBuffer buf) throws Exception {
		if (!useConnectFlag.get()) {
			throw new NioException("オブジェクトは既にクローズしています");
		}
		int ret = 0;
		byte[] b;
		// A pending rest always goes before the queue. write never queues an empty array, so the
		// only empty array read can see is LAST_BYTE, which skips this branch and is recognized by
		// identity below; buf must hold at least 1024 bytes, the largest chunk.
		if ((b = (rest != null) ? rest : queue.poll()) != null && !(b.length <= 0)) {
			rest = null;
			buf.clear();
			buf.put(b);
			buf.flip();
			// A partial write keeps the unsent remainder of b for the next call.
			ret = channel.write(buf);
			if (buf.hasRemaining()) {
				rest = new byte[buf.remaining()];
				buf.get(rest);
			}
			// Writers waiting in waitTo are woken once the queue drops below 166 entries (256 -
			// 90).
			if (waitFlag.get() && RESTART_QUEUE_LENGTH > queue.size()) {
				blocking.freeAll();
			}
			return ret;
		}
		if (b == LAST_BYTE) {
			ret = Integer.MAX_VALUE;
		}
		return ret;
	}

	/**
	 * キューサイズが最大サイズ以上の場合は待つ.
	 */
	private void waitTo() throws IOException {
		// キューの最大値を超えた場合は、waitTimeミリ秒間waitを掛ける.
		if (queue.size() > MAX_QUEUE) {
			waitFlag.set(true);
			try {
				while (true) {
					blocking.waitTo(WAIT_TIME);
					// 再開可能な場合は抜ける.
					if (queue.size() <= RESTART_QUEUE_LENGTH) {
						return;
					} else if (!useConnectFlag.get() || lastFlag.get()) {
						throw new NioException("オブジェクトは既にクローズしています");
					}
				}
			} finally {
				waitFlag.set(false);
			}
		}
	}

	/**
	 * 送信情報を格納.
	 * 
	 * @param buf
	 *            ByteBufferが設定されます.
	 * @return boolean
	 *         [true]の場合、ByteBufferのdataはコピーされ、送信待ちの状態です.
	 *         [false]の場合、ByteBufferのdataは何も無い状態です.
	 */
	public boolean write(final ByteBuffer buf) throws IOException {
		if (!useConnectFlag.get() || lastFlag.get()) {
			throw new NioException("オブジェクトは既にクローズしています");
		}
		// キューサイズが最大サイズ以上の場合は待つ.
		waitTo();

		// データサイズを取得.
		if (buf.position() > 0) {
			buf.flip();
		}
		int len = (buf.limit() - buf.position());
		// Large data is split into 1024-byte chunks; e.g. 2500 bytes are queued as 1024, 1024 and
		// 452, and the loop ends on the first short chunk or when nothing is left.
		if (len > BUFFER) {
			byte[] bin;
			int bLen;
			while (true) {
				bLen = len;
				if (bLen > BUFFER) {
					bLen = BUFFER;
				}
				bin = new byte[bLen];
				buf.get(bin);
				queue.offer(bin);
				len -= bLen;
				if (bLen != BUFFER || len <= 0) {
					break;
				}
			}
			return true;
		} else if (len <= 0) {
			// Empty data queues nothing and returns false.
			return false;
		}
		byte[] bin = new byte[len];
		buf.get(bin);
		queue.offer(bin);
		return true;
	}

	/**
	 * 送信待ちのデータが残っているかチェック.
	 * 
	 * @return boolean
	 *         [true]の場合、送信待ちのデータがあります.
	 */
	public boolean isRead() {
		if (queue.size() > 0 || rest != null) {
			return true;
		}
		return false;
	}

	/**
	 * 使用済みチェック.
	 * 
	 * @return boolean [true]の場合、使用中です.
	 */
	public boolean isUse() {
		return useConnectFlag.get();
	}

	/**
	 * ラスト処理.
	 */
	public void last() {
		// lastFlag makes sure the sentinel is queued only once, and write rejects any data after
		// it.
		if (!lastFlag.get()) {
			lastFlag.set(true);
			queue.offer(LAST_BYTE);
		}
	}

	/**
	 * ラスト送信状態チェック.
	 * 
	 * @return boolean [true]の場合、lastが呼び出されました.
	 */
	public boolean lastFlag() {
		return lastFlag.get();
	}
}
