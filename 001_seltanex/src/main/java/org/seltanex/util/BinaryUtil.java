package org.seltanex.util;

import java.io.IOException;

/**
 * バイナリユーティリティ.
 *
 */
public final class BinaryUtil {
	private BinaryUtil() {
	}

	/**
	 * バイナリ内のバイナリ位置を検索.
	 * @param src 検索元のバイナリ.
	 * @param pattern 検索するバイナリ.
	 * @param from 検索開始位置.
	 * @return int 見つかった位置. 存在しない場合は -1.
	 */
	public static final int binaryIndexOf(byte[] src, byte[] pattern, int from) {
		int len = pattern.length;
		// Last start where the pattern still fits. An empty pattern matches at from (or 0), and
		// one longer than src never matches.
		int end = src.length - len;
		for (int i = (from < 0) ? 0 : from; i <= end; i++) {
			int j = 0;
			while (j < len && src[i + j] == pattern[j]) {
				j++;
			}
			if (j == len) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * バイナリを16進ダンプ文字列に変換(16バイト単位で改行).
	 * @param binary 対象のバイナリ.
	 * @param off 開始位置.
	 * @param len 長さ.
	 * @return String 16進ダンプ文字列.
	 * @exception IOException 例外.
	 */
	public static final String toString(byte[] binary, int off, int len) throws IOException {
		StringBuilder buf = new StringBuilder(len * 3 + len / 16 + 1);
		for (int i = 0; i < len; i++) {
			// The mask gives 0 to 255, so a negative byte prints as two digits, e.g. -1 gives
			// "ff".
			int b = binary[off + i] & 0x000000ff;
			buf.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0x0f, 16));
			// A newline follows every 16th byte and the last one, e.g. three bytes give "01 02
			// 03\n".
			buf.append(((i & 15) == 15 || i + 1 == len) ? "\n" : " ");
		}
		return buf.toString();
	}
}
