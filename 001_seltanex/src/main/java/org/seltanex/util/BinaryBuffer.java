package org.seltanex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 1バイト単位で書き込むバイナリバッファ.
 *
 */
public class BinaryBuffer {
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

	/**
	 * 1バイト書き込み.
	 * @param b 対象のバイト.
	 * @exception IOException 例外.
	 */
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are kept, so 256 is written as 0.
		buf.write(b);
	}

	/**
	 * 書き込まれたバイナリを取得.
	 * @return byte[] バイナリ.
	 * @exception IOException 例外.
	 */
	public byte[] getBinary() throws IOException {
		return buf.toByteArray();
	}
}
