/*
 * Decodes percent escapes in a URL path as UTF-8, copying every other character through as its own
 * UTF-8 bytes, so '+' and malformed '%' sequences survive unchanged.
 */
package org.seltanex.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * URLパスのデコード.
 * 「%xx」をUTF-8としてデコードします. パスのため「+」はそのまま残します.
 * 不正な「%」はそのまま残します.
 *
 */
public final class URLDecode {
	private URLDecode() {
	}

	/**
	 * URLパスをデコード.
	 * @param path 対象のパス.
	 * @return String デコードされたパス.
	 */
	public static final String convert(String path) {
		// Text without '%' needs no decoding and is returned as is.
		if (path == null || path.indexOf('%') == -1) {
			return path;
		}
		final int len = path.length();
		ByteArrayOutputStream buf = new ByteArrayOutputStream(len);
		for (int i = 0; i < len; i++) {
			char c = path.charAt(i);
			int h, l;
			// Both following characters must be hex digits; '%zz' or a '%' too near the end is
			// copied literally.
			if (c == '%' && i + 2 < len && (h = Character.digit(path.charAt(i + 1), 16)) != -1
					&& (l = Character.digit(path.charAt(i + 2), 16)) != -1) {
				buf.write((h << 4) | l);
				i += 2;
			} else {
				// A high surrogate is encoded together with the next char, so a supplementary
				// character yields its proper UTF-8 bytes.
				int e = (Character.isHighSurrogate(c) && i + 1 < len) ? i + 2 : i + 1;
				byte[] b = path.substring(i, e).getBytes(StandardCharsets.UTF_8);
				buf.write(b, 0, b.length);
				i = e - 1;
			}
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}
