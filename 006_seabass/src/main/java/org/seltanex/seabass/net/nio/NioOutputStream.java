/*
 * Collects written bytes in a fixed 1024-byte ByteBuffer and hands them to a connection when full,
 * on flush, or on close. create binds the stream to an element and its SendBuffer. flushTo passes
 * the buffer to the element's SslElement when one exists, otherwise to the SendBuffer, then calls
 * update and restartWrite so the element moves on to sending. close does the same and also marks
 * the SendBuffer with last() before unbinding, while cometClear unbinds without either step.
 */
package org.seltanex.seabass.net.nio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.seltanex.seabass.net.NetUtil;
import org.seltanex.seabass.net.ssl.SslElement;

/**
 * Output.
 */
class NioOutputStream extends OutputStream {
	/** 定義されているバッファ長. **/
	protected static final int BUFFER_LENGTH = 1024;

	/** バッファタイムアウト値. **/
	protected static final long BUFFER_TIMEOUT = 10000L;

	/** バッファ. **/
	private final ByteBuffer buf = NetUtil.byteBuffer(BUFFER_LENGTH);

	/** nio要素. **/
	private NioElement element = null;

	/** writeバッファ. **/
	private SendBuffer wBuf = null;

	/**
	 * コンストラクタ.
	 */
	public NioOutputStream() {
	}

	/**
	 * nio要素を定義.
	 * 
	 * @param element
	 *            nio要素を設定します.
	 * @return NioOutputStreamが返されます.
	 */
	public NioOutputStream create(NioElement element) throws Exception {
		if (element == null || element.isUse() == false) {
			throw new IOException("コネクションは既に破棄されています");
		}
		this.element = element;
		this.wBuf = element.getWriteBuffer();
		// 動的待ち受け処理.
		this.element.update();
		// バッファクリア.
		this.buf.clear();

		return this;
	}

	/**
	 * ファイナライズ.
	 */
	protected void finalize() throws Exception {
		clear();
	}

	/**
	 * クリア.
	 */
	protected void clear() {
		try {
			close();
		} catch (Exception e) {
		}
	}

	/**
	 * コメットクリア. ここでクリア処理を行った場合は、それ以降クローズ処理ができなくなります.
	 */
	protected void cometClear() {
		// Drops the references without sending or calling last(), so a later close returns at its
		// first check and sends nothing.
		element = null;
		wBuf = null;
	}

	/**
	 * Nioエレメントを取得.
	 */
	protected NioElement getNioElement() {
		return element;
	}

	/**
	 * クローズ.
	 */
	public void close() throws IOException {
		// With no usable element the references are simply dropped; any buffered bytes are
		// discarded, not sent.
		if (element == null || element.isUse() == false) {
			element = null;
			wBuf = null;
			return;
		}
		try {
			// 最後のデータを返す.
			if (buf.position() > 0) {
				// sslの場合.
				SslElement sem = element.getSslElement();
				if (sem != null) {
					// The buffer is flipped to reading mode only before the SSL write; wBuf.write
					// receives it unflipped.
					buf.flip();
					sem.write(buf);
				}
				// 通常.
				else {
					wBuf.write(buf);
				}
				buf.clear();
				wBuf.last();
				// 動的待ち受け処理, 及び最後のデータを送信待ちに進ませる.
				element.update();
				element.restartWrite();
			}
			// バッファの最後の参照にフラグを立てる.
			else if (wBuf.lastFlag() == false) {
				// With nothing buffered, the end mark is still set, but only when lastFlag shows
				// it is not set yet.
				wBuf.last();
				element.update();
				element.restartWrite();
			}
		} catch (IOException e) {
			throw e;
		} finally {
			// The binding is released whether or not sending threw, so the stream must go through
			// create again before reuse.
			element = null;
			wBuf = null;
		}
	}

	/**
	 * フラッシュ.
	 */
	public void flush() throws IOException {
		flushTo();
	}

	/**
	 * フラッシュ処理.
	 * 
	 * @return boolean [true]の場合、実際に処理が行われました.
	 */
	private boolean flushTo() throws IOException {
		// バッファのデータを送る.
		if (element != null && element.isUse()) {
			if (buf.position() > 0) {
				// sslの場合.
				SslElement sem = element.getSslElement();
				if (sem != null) {
					buf.flip();
					sem.write(buf);
				}
				// 通常.
				else {
					wBuf.write(buf);
				}
				buf.clear();
				// 動的待ち受け処理, 及びデータを送信待ちに進ませる.
				element.update();
				element.restartWrite();
				// True only when bytes were actually handed on; an empty buffer returns false
				// without calling update or restartWrite.
				return true;
			}
		} else {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		return false;
	}

	/**
	 * バイトを出力します。byteは、4 バイトのintデータです。 上位の24ビットは無視されます。<br>
	 * @param b
	 *            書き込まれるバイト.
	 */
	public void write(final int b) throws IOException {
		// Flushes only once the buffer is already full, so the 1025th byte first sends the 1024
		// buffered bytes.
		if(buf.position() >= BUFFER_LENGTH) {
			flushTo();
		}
		buf.put((byte) b);
	}
	
	/**
	 * バイトの配列からこの出力ストリームにデータを書き込みます。
	 * @param b
	 *            データ.
	 * @throws IOException
	 *             例外.
	 */
	public void write(final byte b[]) throws IOException {
		write(b, 0, b.length);
	}

    /**
     * バイトの配列から、指定されたオフセットから始まり、指定された<br>
     *  バイトの長さでこの出力ストリームにバイトを書き込みます。
     * @param b
     *            データ.
     * @param off
     *            配列のオフセット.
     * @param len
     *            書き込むバイトの数.
     * @throws IOException
     *             例外.
     */
	public void write(byte[] b, int off, int len) throws IOException {
		element.update();
		int cnt;
		int wLen;
		while(true) {
			cnt = buf.position();
			// 書き込めばオーバー.
			if(cnt + len >= BUFFER_LENGTH) {
				// 書き込み可能な限界長を設定.
				wLen = BUFFER_LENGTH - cnt;
				// レングスサイズ変更なしのデータを設定.
				buf.put(b, off, wLen);
				// 現在の設定したデータを送り出し.
				flushTo();
				// データ引数変更.
				len -= wLen;
				off += wLen;
			} else {
				// データ追加で完了.
				buf.put(b, off, len);
				break;
			}
		}
	}
	
	/**
	 * データの有無を取得.
	 * 
	 * @return boolean [true]の場合、データは有ります.
	 */
	public boolean isData() {
		if(buf.position() > 0) {
			return true;
		}
		return false;
	}
}
