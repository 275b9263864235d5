package org.seltanex.util;

import java.io.IOException;

/**
 * Base64変換(標準アルファベット).
 *
 */
public final class Base64 {
	private Base64() {
	}

	/**
	 * バイナリをBase64文字列に変換.
	 * @param binary 対象のバイナリ.
	 * @return String Base64文字列.
	 * @exception IOException 例外.
	 */
	public static final String encode(byte[] binary) throws IOException {
		// The output is padded and has no line breaks.
		return java.util.Base64.getEncoder().encodeToString(binary);
	}

	/**
	 * Base64文字列をバイナリに変換.
	 * @param string 対象のBase64文字列.
	 * @return byte[] バイナリ.
	 * @exception IOException 不正な文字列の場合.
	 */
	public static final byte[] decode(String string) throws IOException {
		try {
			// The MIME decoder skips line breaks and other non-alphabet characters, so wrapped
			// input also decodes.
			return java.util.Base64.getMimeDecoder().decode(string);
		} catch (IllegalArgumentException e) {
			throw new IOException("Base64変換に失敗しました", e);
		}
	}
}
