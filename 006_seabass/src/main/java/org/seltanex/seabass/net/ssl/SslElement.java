/*
 * Runs TLS over one non-blocking channel by pairing an NioElement with an SSLEngine. The
 * constructor starts the engine handshake and sizes the buffers, and doHandshake is then called on
 * each selector event until it returns true. After that, read decrypts channel bytes into the
 * element's receive buffer, and write encrypts caller data into the element's send buffer.
 * Received ciphertext stays in inNetBB and outgoing ciphertext in outNetBB across calls, while
 * setOpMode switches the key's write interest. shutdown queues close_notify, and destroy marks the
 * object closed so later calls fail or report end of stream.
 */
package org.seltanex.seabass.net.ssl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.seltanex.seabass.net.nio.NioElement;
import org.seltanex.seabass.net.nio.SendBuffer;
import org.seltanex.util.atomic.AtomicBOOL;

/**
 * ssl要素.
 */
public class SslElement {
	// ノンブロッキングエレメント.
	private NioElement element = null;

	// SSLエンジン.
	private SSLEngine sslEngine = null;

	// 入力バッファリングリソース.
	// 良くわからないのですが、BufferOverflow対応用バッファになります.
	protected ByteBuffer requestBB;
	/**
	 * Free space that resizeRequestBB demands in requestBB before each unwrap; it is refreshed
	 * from the session on BUFFER_OVERFLOW during the handshake.
	 */
	private int appBBSize;

	// 入力ネットリソース.
	private int netBBSize;
	/**
	 * Received ciphertext, kept in fill mode between calls, so its position is the count of bytes
	 * still waiting to be unwrapped.
	 */
	private ByteBuffer inNetBB = null;
	/**
	 * Ciphertext waiting to be sent, kept flipped so that position to limit is the unsent part.
	 */
	private ByteBuffer outNetBB = null;

	// 実際のbyteBuffer.
	private static ByteBuffer emptyBB = ByteBuffer.allocate(0);
	// 解体先ステータス.
	private SSLEngineResult.HandshakeStatus initialHSStatus;
	// 解体済みフラグ.
	private boolean initialHSComplete = false;
	// シャットダウンフラグ.
	private final AtomicBOOL shutdownFlag = new AtomicBOOL(false);
	/**
	 * True from construction until destroy; while false, doHandshake, write, shutdown and
	 * isHandshake throw, and read returns -1.
	 */
	private final AtomicBOOL openFlag = new AtomicBOOL(false);

	/**
	 * Hidden so every instance goes through the checking constructor.
	 */
	private SslElement() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param element
	 * @param engine
	 * @throws Exception
	 */
	public SslElement(final NioElement element, final SSLEngine engine) throws Exception {
		// An element whose isUse() is false is refused like a null one, before any engine call.
		if (element == null || element.isUse() == false || engine == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 初期化設定.
		init(engine);

		this.element = element;
		this.sslEngine = engine;

		openFlag.set(true);

		shutdownFlag.set(false);
	}

	@Override
	protected void finalize() throws Exception {
		// Only clears the open flag and buffer references; the engine is not closed here.
		destroy();
	}

	/**
	 * sslエンジンの初期化処理.
	 *
	 * @param engine
	 * @throws Exception
	 */
	protected void init(final SSLEngine engine) throws Exception {
		// ssl解体.
		engine.beginHandshake();

		// 初期ステータス.
		initialHSStatus = SSLEngineResult.HandshakeStatus.NEED_UNWRAP;

		// 入出ネットバッファ.
		netBBSize = engine.getSession().getPacketBufferSize();
		inNetBB = ByteBuffer.allocate(netBBSize);
		outNetBB = ByteBuffer.allocate(netBBSize);
		// An empty window (limit 0) means nothing is pending, so the first handshake flush queues
		// no bytes.
		outNetBB.position(0);
		outNetBB.limit(0);

		// applicationバッファを作成.
		appBBSize = engine.getSession().getApplicationBufferSize();
		// Unwrap target for decrypted bytes; resizeRequestBB may replace it with a larger copy, so
		// no other reference to it should be kept.
		requestBB = ByteBuffer.allocate(appBBSize);
	}

	/**
	 * 管理情報の破棄.
	 *
	 */
	public void destroy() {
		// requestBB and the engine stay referenced; later calls are stopped by the cleared flag.
		if (openFlag.get()) {
			openFlag.set(false);
		}
		inNetBB = null;
		outNetBB = null;

		initialHSStatus = null;
	}

	/**
	 * データ読み取り.
	 *
	 * @param buf
	 * @return
	 * @throws Exception
	 */
	private int nioRead(final ByteBuffer buf) throws Exception {
		// The element is updated before every attempt, and any channel exception becomes -1, so
		// callers treat a broken connection like end of stream.
		element.update();
		int ret = 0;
		try {
			ret = element.getChannel().read(buf);
		} catch (Exception e) {
			// 接続されていない場合.
			ret = -1;
		}
		return ret;
	}

	/**
	 * entim-hanshakeを開始.
	 *
	 * @throws Exception
	 */
	public void beginHandshake() throws Exception {

		initialHSStatus = SSLEngineResult.HandshakeStatus.NEED_UNWRAP;

		// Drops bytes from the earlier exchange so the restarted handshake starts from empty
		// buffers.
		inNetBB.clear();
		outNetBB.clear();

		requestBB.clear();

		// ハンドシェーク開始処理.
		sslEngine.beginHandshake();
		// Lets shutdown run again, since shutdown returns early once this flag is set.
		shutdownFlag.set(false);

	}

	/**
	 * NIOバッファを非ブロッキングで nioへ送信.
	 *
	 * @param tmp
	 * @param wBuf
	 * @param buf
	 * @return
	 * @throws Exception
	 */
	private int tryFlush(ByteBuffer tmp, final SendBuffer wBuf, final ByteBuffer buf) throws Exception {
		// Queues buf's remaining bytes into wBuf, then tries one channel write through tmp. It
		// returns 1 with element.opMode(4) when bytes went out and wBuf.isRead() is true, 0 when
		// bytes went out and it is false, and 2 with element.opMode(1) when nothing was written. A
		// -1 write or a null wBuf throws IOException.
		if (wBuf != null) {
			if (buf.hasRemaining()) {
				// buf情報を一旦セット.
				wBuf.write(buf);
			}
			// 内部バッファを出力.
			int result = wBuf.read(element.getChannel(), tmp);
			if (result > 0) {
				// 一旦出力.
				element.update();
				// 送信バッファの状態に応じて応答.
				if (wBuf.isRead()) {
					element.opMode(4);
					return 1;
				}
				return 0;
			} else if (result == -1) {
				throw new IOException("コネクションは切断されています");
			}
			element.opMode(1);
			return 2;
		}
		// エラーの場合は例外.
		throw new IOException("コネクションは切断されています");
	}

	/**
	 * Appends buf's unsent bytes to the element's send buffer, requests write mode and returns
	 * true; with nothing left, it clears buf and returns false. A missing send buffer throws.
	 */
	private boolean tryFlushByWBuf(final ByteBuffer buf) throws IOException {
		SendBuffer wBuf = element.getWriteBuffer();
		if (wBuf != null) {
			// デスティネーションバッファに転送出来る場合.
			if (buf.hasRemaining()) {
				wBuf.write(buf);
				element.opMode(4);
				element.update();
				return true;
			}
			buf.clear();
			return false;
		}
		throw new IOException("コネクションは切断されています");
	}

	/**
	 * 入力バッファリング用リサイズ.
	 */
	protected void resizeRequestBB() {
		resizeRequestBB(appBBSize);
	}

	/**
	 * 入力バッファリング用リサイズ.
	 *
	 * @param remaining 不足サイズ.
	 */
	protected void resizeRequestBB(int remaining) {
		// Doubles capacity and keeps the decrypted bytes when free space is short. Example:
		// capacity 16384 at position 10000 leaves 6384 free, which is below 16384, so a 32768
		// buffer holding the 10000 bytes replaces it with 22768 free.
		if (requestBB.remaining() < remaining) {
			ByteBuffer bb = ByteBuffer.allocate(requestBB.capacity() * 2);
			requestBB.flip();
			bb.put(requestBB);
			requestBB = bb;
		}
	}

	/**
	 * 入力ネットバッファリング用リサイズ.
	 */
	private void resizeResponseBB() {
		// netBBをnetBBSizeに拡大する.
		ByteBuffer bb = ByteBuffer.allocate(netBBSize);
		// Moves the pending partial record into a buffer of the session's new packet size so the
		// next read has room to complete it.
		inNetBB.flip();
		bb.put(inNetBB);
		inNetBB = bb;
	}

	/**
	 * ssl-handshaking実行処理.
	 *
	 * @param sk
	 * @param readMode
	 * @param writeMode
	 * @param writeTmpBuffer
	 * @param wBuf
	 * @return
	 * @throws Exception
	 */
	public boolean doHandshake(SelectionKey sk, final boolean readMode, final boolean writeMode,
			final ByteBuffer writeTmpBuffer, final SendBuffer wBuf) throws Exception {

		// オープンされていない場合は例外.
		if (!openFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}

		// Advances the handshake one step per selector event: writeMode flushes outNetBB first,
		// and readMode in NEED_UNWRAP reads and unwraps. A NEED_WRAP result then falls into the
		// wrap case, which builds the next flight. Completion is set only by an unwrap reporting
		// FINISHED, or by a flush returning 0 while the status is FINISHED.
		int res;
		SSLEngineResult result;

		if (initialHSComplete) {
			return true;
		}

		// ブロック要素がある場合.
		if (writeMode) {
			// 出力処理.
			res = tryFlush(writeTmpBuffer, wBuf, outNetBB);
			switch (res) {
			// Bytes remain queued, so the state machine waits for the next write event.
			case 1:
				return initialHSComplete;
			case 2:
				// 処理続行.
				break;
			case 0:
				// The final flight came from a wrap that reported FINISHED; once it is flushed,
				// the handshake is complete and the key returns to read interest.
				if (initialHSStatus == SSLEngineResult.HandshakeStatus.FINISHED) {
					// 完了状態.
					initialHSComplete = true;
					setOpMode(1);
				}
				return initialHSComplete;
			}
		}

		switch (initialHSStatus) {
		// 初期ステータス.
		case NEED_UNWRAP:
			if (readMode) {
				// End of stream or a failed read destroys the element and returns false.
				if (nioRead(inNetBB) == -1) {
					element.destroy();
					return initialHSComplete;
				}
				// 結果を処理.
				loop:
				while (initialHSStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
					// 入力アプリケーションバッファをリサイズ.
					resizeRequestBB();

					inNetBB.flip(); // 送信コピー.
					result = sslEngine.unwrap(inNetBB, requestBB);
					// compact keeps an unconsumed tail, such as a record split across reads, at
					// the front for the next unwrap.
					inNetBB.compact(); // バッファ再生成.

					// ステータス再取得.
					initialHSStatus = result.getHandshakeStatus();

					// 実行結果の処理.
					switch (result.getStatus()) {
					case OK:
						// OK系は処理続行.
						switch (initialHSStatus) {
						case FINISHED:
							// FINISHED: 完了状態.
							initialHSComplete = true;
							break;
						case NEED_TASK:
							// NEED_TASK: 処理続行.
							initialHSStatus = doTasks();
							break;
						case NOT_HANDSHAKING:
							throw new IOException("Not handshaking during initial handshake");
						case NEED_WRAP:
							// 以降の処理で次に.
						case NEED_UNWRAP:
							// 処理続行.
							break;
						}
						break;
					case BUFFER_UNDERFLOW:
						// ソケットから更にデータを読み込む
						netBBSize = sslEngine.getSession().getPacketBufferSize();
						if (netBBSize > inNetBB.capacity()) {
							resizeResponseBB();
						}
						// ループを抜けてnioからもう少しデータを読み込む
						setOpMode(1);
						break loop;
					case BUFFER_OVERFLOW:
						// バッファを増やし直す
						appBBSize = sslEngine.getSession().getApplicationBufferSize();
						break;
					default:
						throw new IOException("Received" + result.getStatus() + "during initial handshaking");
					}
				}

				// 実処理へ.
				if (initialHSStatus != SSLEngineResult.HandshakeStatus.NEED_WRAP) {
					// 次へ進む.
					break;
				}
			} else {
				// 読み込みfalseの場合..
				return initialHSComplete;
			}
		// 以下もう１ループ実行とかをする不要がある場合.
		case NEED_WRAP:
			// ssl解体(出力処理).
			outNetBB.clear();
			// No application data is sent during the handshake, so the shared empty buffer is the
			// wrap source.
			result = sslEngine.wrap(emptyBB, outNetBB);

			// 実行結果を処理.
			outNetBB.flip();
			initialHSStatus = result.getHandshakeStatus();

			// 実際の実行結果からの処理.
			switch (result.getStatus()) {
			case OK:
				if (initialHSStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
					initialHSStatus = doTasks();
				}
				// select条件を変更.
				if (sk != null) {
					// The sk argument is only checked for null; setOpMode uses the element's own
					// key.
					setOpMode(4);
				}
				break;
			default:
				// NG.
				throw new IOException("Received" + result.getStatus() + "during initial handshaking");
			}
			break;
		// エラー.
		default:
			// 無効.
			throw new IOException("Invalid Handshaking State" + initialHSStatus);
		}

		// 完了した場合..
		if (initialHSComplete) {
			setOpMode(1);
		}

		return initialHSComplete;
	}

	/**
	 * ssl-タスクの実行処理.
	 *
	 * @return
	 */
	private SSLEngineResult.HandshakeStatus doTasks() {
		// Runs each delegated task on the caller's thread until none remain, then returns the
		// engine's current status.
		Runnable runnable;
		while ((runnable = sslEngine.getDelegatedTask()) != null) {
			runnable.run();
		}
		return sslEngine.getHandshakeStatus();
	}

	/**
	 * ssl-データ読み取り.
	 *
	 * @param readMode
	 * @return
	 * @throws Exception
	 */
	public int read(final boolean readMode) throws Exception {
		if (!openFlag.get() || !initialHSComplete) {
			if (!openFlag.get()) {
				return -1;
			}
			throw new IllegalStateException("read処理はハンドシェイク実行中で呼び出せません");
		}

		// 読み込みの場合は、ソケットからデータを読み込む.
		if (readMode == false) {
			// ソケットから読み込み.
			requestBB.clear();
			// With readMode true, nothing is read from the channel; only bytes already in inNetBB
			// are unwrapped.
			if (nioRead(inNetBB) == -1) {
				return -1;
			}
		}

		// 何も設定がない場合.
		if (!requestBB.hasRemaining()) {
			return 0;
		}

		// 受信したデータをネットバッファからアプリバッファに読み取る.
		int readLen = 0;
		SSLEngineResult result;
		// Repeats until BUFFER_UNDERFLOW or an empty inNetBB. BUFFER_OVERFLOW ends the loop only
		// after some bytes were produced; otherwise it throws, like any status other than OK,
		// BUFFER_UNDERFLOW and CLOSED.
		do {
			// 入力アプリケーションバッファをリサイズ.
			resizeRequestBB();

			inNetBB.flip();
			result = sslEngine.unwrap(inNetBB, requestBB);
			inNetBB.compact();
			// 実行結果を処理.
			if (result.getStatus() == SSLEngineResult.Status.OK
					|| result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
				readLen += result.bytesProduced();

				if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
					doTasks();
				}
			} else if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW && readLen > 0) {
				// 蓄積された値を出力.
				break;
			} else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
				return -1;
			} else {
				throw new IOException("sslEngine error during data read: " + result.getStatus());
			}
		} while ((result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) == false
				&& inNetBB.position() != 0);

		// Example: records decrypting to 100 and 60 bytes leave position 160, so 160 is returned;
		// requestBB then goes to the receive buffer and is cleared.
		int ret = requestBB.position();
		if (ret > 0) {
			// 結果を格納.
			element.getReceiveBuffer().put(requestBB);
			element.update();
			// 次の輸送用requestBB.
			requestBB.clear();
		}

		return ret;
	}

	/**
	 * ssl-データっ書き込み.
	 *
	 * @param src
	 * @return
	 * @throws IOException
	 */
	public int write(final ByteBuffer src) throws IOException {
		if (!openFlag.get() || !initialHSComplete) {
			if (!openFlag.get()) {
				throw new IOException("オブジェクトは既にクローズしています");
			}
			throw new IllegalStateException("write処理はハンドシェイク実行中で呼び出せません");
		}

		SSLEngineResult result;
		int retValue = 0;

		// Earlier ciphertext is queued first so records keep their order before outNetBB is
		// reused.
		if (outNetBB.hasRemaining()) {
			if (!tryFlushByWBuf(outNetBB)) {
				return retValue;
			}
		}

		outNetBB.clear();
		result = sslEngine.wrap(src, outNetBB);
		// Counts plaintext taken from src, not the encrypted size; src's position advances by the
		// same amount.
		retValue = result.bytesConsumed();
		outNetBB.flip();

		// 実行内容をチェック.
		switch (result.getStatus()) {
		// OK.
		case OK:
			// タスクが存在する場合.
			if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
				doTasks();
			}
			// ソケットへバッファを書き込みする.
			if (outNetBB.hasRemaining()) {
				tryFlushByWBuf(outNetBB);
			}
			break;
		default:
			throw new IOException("sslEngine error during data write: " + result.getStatus());
		}
		return retValue;
	}

	/**
	 * ssl-シャットダウン処理.
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean shutdown() throws Exception {
		if (!openFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		if (shutdownFlag.get()) {
			return true;
		}

		// Set before any output, so a repeated call returns true at once.
		shutdownFlag.set(true);

		// 出力系をクローズ.
		sslEngine.closeOutbound();

		// 現在出力バッファーが存在する場合は書き込み.
		// これはNIOエレメントの書き込みバッファへ出力.
		if (tryFlushByWBuf(outNetBB)) {
			// Earlier ciphertext was still pending and has just been queued, so close_notify is
			// not produced in this call.
			return false;
		}
		outNetBB.clear(); // バッファクリア.

		// 実際の実行結果.
		SSLEngineResult result = sslEngine.wrap(emptyBB, outNetBB);

		// 完了ステータスでない場合は例外.
		if (result.getStatus() != SSLEngineResult.Status.CLOSED) {
			// After closeOutbound, the wrap must report CLOSED.
			throw new SSLException("Improper close state:" + result.getStatus());
		}

		// natバッファーを送信.
		outNetBB.flip();

		if(outNetBB.hasRemaining()) {
			tryFlushByWBuf(outNetBB);
		}
		// Succeeds only when outNetBB is empty after queuing and the engine asks for no further
		// wrap.
		if (!outNetBB.hasRemaining() && result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP) {
			return true;
		}
		return false;
	}

	/**
	 * handshake判別.
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean isHandshake() throws Exception {
		if (!openFlag.get()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// No method here resets this flag once doHandshake sets it.
		return initialHSComplete;
	}

	/**
	 * shutdown判別.
	 *
	 * @return
	 */
	public boolean isShutdown() {
		return shutdownFlag.get();
	}

	/**
	 * opModeの変更.
	 *
	 * @param mode
	 */
	private void setOpMode(final int mode) {
		// 4 and 1 match SelectionKey.OP_WRITE and OP_READ. Mode 4 adds write interest; mode 1
		// drops write and adds read, so interestOps 5 becomes (5 & ~4) | 1 = 1; any other mode
		// only drops write.
		SelectionKey key = element.getKey();
		// 存在しない場合は実行しない.
		if (key == null) {
			return;
		}
		if ((mode & 4) != 0) { // 書き込み監視
			key.interestOps(key.interestOps() | 4);
			element.setOpWriteFlag(true);
		} else if ((mode & 1) != 0) { // 読み込み監視
			key.interestOps((key.interestOps() & (~4)) | 1);
			element.setOpWriteFlag(false);
		} else { // 書き込み監視を解除
			key.interestOps(key.interestOps() & (~4));
			element.setOpWriteFlag(false);
		}
	}
}
