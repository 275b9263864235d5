package org.seltanex.util;

import java.io.ByteArrayOutputStream;

/**
 * バイナリを連結するバッファ.
 *
 */
public class ArrayBinary {
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

	/**
	 * バイナリを追加.
	 * @param binary 対象のバイナリ.
	 */
	public void write(byte[] binary) {
		// A null array throws here. The bytes are copied into the buffer at once.
		buf.write(binary, 0, binary.length);
	}

	/**
	 * 連結されたバイナリを取得.
	 * @return byte[] バイナリ.
	 */
	public byte[] getBinary() {
		// Returns a new copy on each call.
		return buf.toByteArray();
	}
}
