/*
 * Growable byte buffer that starts at 4096 bytes and doubles when full, so the 4097th write grows
 * it to 8192. reset keeps the grown capacity, and getRawBinary exposes the live array.
 */
package org.seltanex.seabass.net.nio;

/**
 * リクエスト解析用バッファ.
 */
public class RequestBuffer {
	private byte[] buf = new byte[4096];
	private int length = 0;

	public void reset() {
		length = 0;
	}

	public void write(int b) {
		if (length >= buf.length) {
			byte[] n = new byte[buf.length << 1];
			System.arraycopy(buf, 0, n, 0, length);
			buf = n;
		}
		buf[length++] = (byte) b;
	}

	public int getLength() {
		return length;
	}

	/** 内部配列(コピーなし). */
	public byte[] getRawBinary() {
		return buf;
	}

	public byte[] getBinary(int len) {
		byte[] ret = new byte[len];
		System.arraycopy(buf, 0, ret, 0, len);
		return ret;
	}
}
