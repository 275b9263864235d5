/*
 * Writes HTTP/1.1 chunked transfer coding to an underlying stream. Bytes collect in a 1024-byte
 * buffer, and each time the buffer fills or flush is called, its bytes go out as one chunk: a hex
 * size line, the data, then CRLF. finish writes the zero-size last chunk once, and close flushes,
 * finishes and closes the underlying stream. create and clear reset all state so one instance can
 * be reused for another stream. The no-argument constructor leaves the stream null, and isChunked
 * only reports whether a stream is attached.
 */
package org.seltanex.seabass.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * クランク処理用のに出力ストリーム.
 */
class ChunkedOutputStream extends OutputStream {

	/** バッファ長. **/
	private static final int DEFAULT_BUF = 1024;

	/** 行の改行. **/
	private static final byte[] ENTER = { '\r', '\n' };

	/** チャンククローズヘッダ. **/
	private static final byte[] CLOSE_CHUNKED = { '0', '\r', '\n' };

	// キャッシュ.
	private final byte[] cache = new byte[DEFAULT_BUF];

	// 出力ストリーム.
	private OutputStream stream = null;

	// キャッシュの書き込み位置.
	private int cachePosition = 0;

	// 最後のチャンクデータを書き込みを行っているかチェック.
	private boolean wroteLastChunk = false;

	// クローズしたかチェック.
	private boolean isCloseFlag = false;

	/**
	 * コンストラクタ.
	 */
	public ChunkedOutputStream() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param stream
	 * @throws IOException
	 */
	public ChunkedOutputStream(OutputStream stream) throws IOException {
		create(stream);
	}

	/**
	 * 出力ストリームを生成.
	 * 
	 * @param stream
	 * @return this
	 * @throws IOException
	 */
	public OutputStream create(OutputStream stream) throws IOException {
		// Clearing first keeps a reused instance from carrying buffered bytes or last-chunk and
		// closed flags over from its previous stream.
		clear();
		this.stream = stream;
		return this;
	}

	/**
	 * クリアされた状態で及はじめる.
	 */
	public void clear() {
		stream = null;
		cachePosition = 0;
		wroteLastChunk = false;
		isCloseFlag = false;
	}

	/**
	 * クランク処理で対応しているかチェック.
	 * 
	 * @return
	 */
	public boolean isChunked() {
		if (stream != null) {
			return true;
		}
		return false;
	}

	/**
	 * キャッシュを出力ストリームに流す.
	 * 
	 * @throws IOException
	 */
	protected void flushCache() throws IOException {
		if (cachePosition > 0) {
			// Example: with 300 bytes buffered, this writes "12C\r\n", then the 300 bytes, then
			// "\r\n".
			chunedHead(cachePosition);
			stream.write(cache, 0, cachePosition);
			stream.write(ENTER, 0, ENTER.length);
			stream.flush();
			cachePosition = 0;
		}
	}

	/**
	 * クランク処理を終了.
	 * 
	 * @throws IOException
	 */
	public void finish() throws IOException {
		flushCache();
		if (wroteLastChunk == false) {
			// CLOSE_CHUNKED followed by ENTER gives "0\r\n\r\n", a last chunk with no trailers.
			// The flag keeps it from being written twice when finish is called and close calls
			// finish again.
			stream.write(CLOSE_CHUNKED, 0, CLOSE_CHUNKED.length);
			stream.write(ENTER, 0, ENTER.length);
			stream.flush();
			wroteLastChunk = true;
		}
	}

	/**
	 * チャンク処理で1バイトデータを流す.
	 */
	@Override
	public void write(int b) throws IOException {
		cache[cachePosition] = (byte) b;
		cachePosition++;
		// Flushing as soon as the buffer reaches 1024 keeps cachePosition inside the array, and
		// makes every full chunk exactly 1024 bytes (size line "400").
		if (cachePosition >= DEFAULT_BUF) {
			flushCache();
		}
	}

	/**
	 * チャンク処理でデータを流す.
	 */
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * チャンク処理でデータを流す.
	 */
	@Override
	public void write(byte[] src, int off, int len) throws IOException {
		// 通常のwriteは使わず、自分で制御.
		int mLen = off + len;
		// Each byte passes through write(int), so a large array is split into 1024-byte chunks
		// rather than sent as one chunk.
		for (int i = off; i < mLen; i++) {
			write(src[i]);
		}
	}

	/**
	 * チャンクを強制的に流す.
	 * 
	 * @param bufferToAppend
	 * @param off
	 * @param len
	 * @throws IOException
	 */
	protected void flushCacheWithAppend(byte[] bufferToAppend, int off, int len) throws IOException {
		if (cachePosition > 0) {
			// The size line counts both the buffered bytes and the appended bytes, so both go out
			// as a single chunk whose declared length matches.
			chunedHead(cachePosition + len);
			stream.write(cache, 0, cachePosition);
			stream.write(bufferToAppend, off, len);
			stream.write(ENTER, 0, ENTER.length);
			stream.flush();
			cachePosition = 0;
		} else {
			chunedHead(len);
			stream.write(bufferToAppend, off, len);
			stream.write(ENTER, 0, ENTER.length);
			stream.flush();
		}
	}

	/**
	 * キャッシュデータを実データとして流す.
	 */
	@Override
	public void flush() throws IOException {
		flushCache();
	}

	/**
	 * チャンク終了と同時に、実際のクローズを行う.
	 */
	@Override
	public void close() throws IOException {
		IOException io = null;
		// Each step is caught on its own, so the underlying stream is still closed when flushing
		// or finishing fails. Only the last exception caught is rethrown, and isCloseFlag stays
		// false in that case, so a later close runs every step again.
		if (isCloseFlag == false) {
			try {
				flushCache();
			} catch (IOException e) {
				io = e;
			}
			try {
				finish();
			} catch (IOException e) {
				io = e;
			}
			try {
				stream.close();
			} catch (IOException e) {
				io = e;
			}
			if (io != null) {
				throw io;
			}
			isCloseFlag = true;
		}
	}

	/**
	 * チャンクデータヘッダ書き込み.
	 * 
	 * @param value
	 * @throws IOException
	 */
	private void chunedHead(int value) throws IOException {
		// 上位桁から16進数で出力(先頭の0は省略).
		long mask = 0xf0000000L;
		long shift = 28L;
		for (boolean first = false;;) {
			// Reads one 4-bit digit at a time, from bits 28 to 31 down to bits 0 to 3, and skips
			// leading zeros. Example: 1024 is 0x400, which writes "400". A value of 0 writes no
			// digit.
			int digit = (int) ((value & mask) >> ((int) shift));
			if (first || digit != 0) {
				stream.write(HEX_LIST[digit]);
				first = true;
			}
			if (shift == 0L) {
				break;
			}
			shift -= 4L;
			mask >>= 4;
		}
		stream.write(ENTER);
	}

	// 16進数リスト情報.
	private static final byte[] HEX_LIST = {'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
}
