/*
 * Collects every written byte in memory and, on finish, encodes the whole content with Seabass32
 * for the given host and session id, then writes the result to the wrapped stream as UTF-8. close
 * finishes first if that has not happened, then closes the wrapped stream. printWriter makes
 * finish treat the buffered bytes as UTF-8 text and use encToString instead of enc.
 */
package org.seltanex.seabass.net;

import java.io.IOException;
import java.io.OutputStream;

import org.seltanex.seabass.httpd.engine.Seabass32;
import org.seltanex.util.BinaryBuffer;

/**
 * Seabass32Encで出力可能なOutputStream.
 */
class Seabass32OutputStream extends OutputStream {
	private OutputStream base = null;
	private String host = null;
	private String sessionId = null;
	private boolean isFinishFlag = false;
	private BinaryBuffer buf = null;
	private boolean printWriterMode = false;

	@SuppressWarnings("unused")
	private Seabass32OutputStream() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param base
	 * @param host
	 * @param sessionId
	 * @throws Exception
	 */
	public Seabass32OutputStream(OutputStream base, String host, String sessionId) throws Exception {
		if (base == null || host == null || host.length() <= 0 || sessionId == null || sessionId.length() <= 0) {
			throw new IllegalArgumentException("引数が足りません");
		}
		this.base = base;
		this.host = host;
		this.sessionId = sessionId;
		this.buf = new BinaryBuffer();
		this.isFinishFlag = false;
	}

	@Override
	protected void finalize() throws Exception {
		close();
	}

	@Override
	public void close() throws IOException {
		if (!isFinishFlag) {
			finish();
		}
		base.close();
	}

	/**
	 * Does nothing, because no output exists until finish encodes the full buffer.
	 */
	@Override
	public void flush() throws IOException {
	}

	/**
	 * 終了.
	 * 
	 * @throws IOException
	 */
	public void finish() throws IOException {
		// A second finish is rejected, so the encoded block is written to the wrapped stream at
		// most once.
		if (isFinishFlag) {
			throw new IOException("不正はfinish処理を呼び出しました");
		}
		String s = null;
		if(printWriterMode) {
			// printWriterモードの場合.
			s = Seabass32.encToString(new String(buf.getBinary(), "UTF8"), host, sessionId);
		} else {
			// OutputStreamモードの場合.
			s = Seabass32.enc(buf.getBinary(), host, sessionId);
		}
		// The buffer is dropped here, so write is only usable before finish, and printWriter only
		// matters if called before it.
		buf = null;
		base.write(s.getBytes("UTF8"));
		base.flush();
		isFinishFlag = true;
	}

	@Override
	public void write(int b) throws IOException {
		buf.write(b);
	}

	/**
	 * 終了フラグを取得.
	 * 
	 * @return boolean [true]の場合、終了しています.
	 */
	public boolean isFinishd() {
		return isFinishFlag;
	}
	
	/**
	 * printWriterモードをON.
	 *
	 */
	public void printWriter() {
		printWriterMode = true;
	}
}
