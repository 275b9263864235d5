/*
 * Adapts a connection's receive buffer to InputStream. create binds the stream to an element's
 * ReceiveBuffer and a timeout, and the read methods pull byte-array chunks from that buffer with
 * get(timeout), serving bytes from the current chunk until it is used up. currentBinary and
 * position hold the chunk in progress and are shared by both read methods, available and
 * readCurrent. close resets the receive buffer and drops the binding, so create must run again
 * before reading; create closes first itself, so one instance can be rebound to another element.
 */
package org.seltanex.seabass.net.nio;

import java.io.IOException;
import java.io.InputStream;

/**
 * リソースクローズ対応取得用Input.
 */
final class NioInputStream extends InputStream {
	/** バッファ長. **/
	protected static final int BUFFER_LENGTH = 4096;
	
	/** デフォルトタイムアウト値. **/
	private static final long TIMEOUT = 5000L;
	/** 最小タイムアウト値. **/
	private static final long MIN_TIMEOUT = 500L;
	
	/** 受信バッファ.  **/
	private ReceiveBuffer recvBuffer = null;
	/** タイムアウト. **/
	private long timeout = -1L;
	
	/** 現在受診中のバイナリ.  **/
	private byte[] currentBinary = null;
	/** 現在受診中のバイナリ位置.  **/
	private int position = 0;
	
	/**
	 * コンストラクタ.
	 */
	public NioInputStream() {
	}
	
	/**
	 * 定義.
	 * 
	 * @param element NIOエレメントが渡されます.
	 * @return NioInputStreamが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public InputStream create(NioElement element) throws Exception {
		return create(element, TIMEOUT);
	}
	
	/**
	 * 定義.
	 * 
	 * @param element NIOエレメントが渡されます.
	 * @param timeout
	 *            設定したいタイムアウト値を設定します(ミリ秒). タイムアウト値は 500 以降を指定します.
	 * @return NioInputStreamが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public InputStream create(NioElement element, long timeout) throws Exception {
		// Rejects a missing or unusable element before close runs, so a failed create leaves the
		// previous binding untouched.
		if(element == null || !element.isUse()) {
			throw new IOException("コネクションは既に破棄されています");
		}
		// Closing first resets any previously bound receive buffer and drops the leftover chunk,
		// so bytes from an earlier binding are not served after rebinding.
		this.close();
		this.recvBuffer = element.getReceiveBuffer();
		// Clamps the timeout up to MIN_TIMEOUT: 100 becomes 500, 500 stays 500, and 8000 stays
		// 8000.
		this.timeout = timeout <= MIN_TIMEOUT ? MIN_TIMEOUT : timeout;
		return this;
	}
	
	/**
	 * ファイナライズ.
	 */
	protected void finalize() throws Exception {
		try {
			close();
		} catch(Exception e) {
		}
	}
	
	/**
	 * クローズ.
	 */
	@Override
	public void close() {
		if(recvBuffer != null) {
			recvBuffer.reset();
		}
		this.recvBuffer = null;
		this.currentBinary = null;
		this.position = 0;
	}
	
	/**
	 * 現在受診バイナリ要素が更新されたかチェック.
	 * 
	 * @return boolean [true]の場合、更新されました.
	 * @throws IOException
	 *             I/O例外.
	 */
	private boolean readCurrent() throws IOException {
		// A new chunk is fetched only when there is none or position has reached its end, e.g.
		// length 10 and position 10. If get returns null, the old chunk and position are kept and
		// false is returned.
		if(this.currentBinary == null ||
			(this.currentBinary != null && this.currentBinary.length <= this.position)) {
			byte[] b = this.recvBuffer.get(timeout);
			if(b != null) {
				this.currentBinary = b;
				this.position = 0;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 読み込み可能なデータが存在するかを返します.
	 * 
	 * @return データが存在する場合は1、存在しない場合は0.
	 */
	@Override
	public int available() throws IOException {
		if(!isUse()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// Returns 1 when the receive buffer has data or the current chunk still has unread bytes,
		// and 0 only when both are empty; it is a flag, not a byte count.
		return (!recvBuffer.isData() &&
			(this.currentBinary == null ||
				(this.currentBinary != null && this.currentBinary.length <= this.position)
			)) ? 0 : 1;
	}

	/**
	 * 次のデータバイトを読み取ります。
	 * 
	 * @return 読み取りデータ.
	 * @exception IOException
	 *                入力/出力例外.
	 */
	@Override
	public int read() throws IOException {
		if(!isUse()) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// 必要なデータをまずは取得.
		readCurrent();
		// バイトサイズで返す.
		final int ret = currentBinary[position] & 0x000000ff;
		position++;
		return ret;
	}

	/**
	 * 入力ストリームから読み取り、バイテイトの配列に読み取ります。 実際に読み取られるバイト数は返却されます。<br>
	 * 
	 * @param b
	 *            読み取られたデータを格納するバッファ.
	 * @param off
	 *            配列のオフセットデータ開始位置.
	 * @param len
	 *            読み取る最大バイト数.
	 * @return 読み取られた合計バイト数、<br>
	 *         読み取り可能なデータがない場合は 0 が戻されます。
	 * @exception IOException
	 *                例外.
	 * @exception IndexOutOfBoundsException
	 *                インデックス例外.
	 */
	@Override
	public int read(byte[] b, int off, final int len) throws IOException {
		if(!isUse()) {
			throw new IOException("オブジェクトは既にクローズしています");
		} else if (b == null) {
			throw new NullPointerException("引数は不正です");
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException("範囲指定が不正です");
		} else if (len == 0) {
			return 0;
		}
		int cLen;
		// 必要なデータをまずは取得.
		readCurrent();
		// Bytes left in the current chunk; zero or less means readCurrent got no new chunk, and 0
		// is returned instead of -1.
		cLen = currentBinary.length - position;
		if(cLen <= 0) {
			return 0;
		} else if(cLen > len) {
			System.arraycopy(currentBinary, position, b, off, len);
			this.position += len;
			return len;
		}
		// 必要なサイズ取得できない場合は、ループでデータ取得.
		int ret = 0;
		int nLen = len;
		System.arraycopy(currentBinary, position, b, off, cLen);
		ret += cLen;
		position += cLen;
		// Keeps pulling chunks only while the buffer reports data, so only already queued chunks
		// are read. Trace: len 50 with 20 left copies 20; a next chunk of 40 exceeds nLen 30, so
		// 30 are copied, position becomes 30 and 50 is returned.
		while(this.recvBuffer.isData()) {
			currentBinary = this.recvBuffer.get(timeout);
			position = 0;
			cLen = currentBinary.length;
			nLen = len - ret;
			if(cLen > nLen) {
				System.arraycopy(currentBinary, position, b, off + ret,
					nLen);
				position += nLen;
				return len;
			}
			System.arraycopy(currentBinary, position, b, off + ret,
				cLen);
			ret += cLen;
			// The whole chunk was copied, so position equals its length and the next read fetches
			// a fresh chunk.
			position = cLen;
		}
		return ret;
	}
	
	/**
	 * マーク指定がサポートされているか.
	 */
	@Override
	public boolean markSupported() {
		return false;
	}
	
	/**
	 * 利用可能かチェック.
	 * 
	 * @return boolean [true]の場合、利用可能です.
	 */
	private boolean isUse() {
		// Usable only while bound and while the receive buffer itself reports it is in use.
		if(recvBuffer != null &&
			recvBuffer.isUse()) {
			return true;
		}
		return false;
	}

}
