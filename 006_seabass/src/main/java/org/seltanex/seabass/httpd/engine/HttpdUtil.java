/*
 * Static request helpers: split a URL at its first "?", decode a key=value&... query into an
 * HttpdParams, and decide whether If-Modified-Since lets the client keep its cached copy.
 */
package org.seltanex.seabass.httpd.engine;

import java.net.URLDecoder;

import org.seltanex.seabass.httpd.HttpdHeaders;
import org.seltanex.seabass.httpd.HttpdParams;

/**
 * Httpdユーティリティ.
 */
public class HttpdUtil {

	private HttpdUtil() {
	}

	/**
	 * URLの「?」以降を取得(存在しない場合はnull).
	 */
	public static final String getQueryValue(String url) {
		int p;
		if (url == null || (p = url.indexOf("?")) == -1) {
			return null;
		}
		return url.substring(p + 1);
	}

	/**
	 * URLの「?」より前を取得.
	 */
	public static final String getReadName(String url) {
		int p;
		if (url == null || (p = url.indexOf("?")) == -1) {
			return url;
		}
		return url.substring(0, p);
	}

	/**
	 * key=value&amp;...形式の内容をパラメータに追加.
	 */
	public static final void convertQueryByParams(HttpdParams out, String query, String charset) {
		if (out == null || query == null || query.length() <= 0) {
			return;
		}
		int b = 0;
		int len = query.length();
		// The <= bound lets the segment after the last "&" be read. E.g. "a=1&&b" yields a="1",
		// skips the empty middle segment, then gives b="".
		while (b <= len) {
			int e = query.indexOf("&", b);
			if (e == -1) {
				e = len;
			}
			String one = query.substring(b, e);
			b = e + 1;
			if (one.length() <= 0) {
				continue;
			}
			// The split is at the first "=", so "k=a=b" gives the value "a=b"; keys that decode to
			// empty, such as in "=x", are dropped.
			int p = one.indexOf("=");
			String key = (p == -1) ? one : one.substring(0, p);
			String value = (p == -1) ? "" : one.substring(p + 1);
			key = decode(key, charset);
			if (key.length() > 0) {
				out.addParam(key, decode(value, charset));
			}
		}
	}

	private static final String decode(String s, String charset) {
		try {
			// A null charset falls back to UTF8; on a decode error the raw text is returned
			// undecoded.
			return URLDecoder.decode(s, (charset == null) ? "UTF8" : charset);
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * クライアントキャッシュ(If-Modified-Since)が有効かチェック.
	 */
	public static final boolean isClientCache(HttpdHeaders header, long lastModified) {
		String s;
		if (header == null || lastModified <= 0L || (s = header.getHeader("If-Modified-Since")) == null) {
			return false;
		}
		// Anything from ";" onward is ignored before parsing.
		int p = s.indexOf(";");
		long t = HttpdTimestamp.parseTimestamp((p == -1) ? s : s.substring(0, p));
		// Both times are cut to whole seconds, because the header carries second precision. E.g.
		// lastModified 1500 ms against a header of 1000 ms gives 1 <= 1, so the cache counts as
		// valid.
		return t != -1L && (lastModified / 1000L) <= (t / 1000L);
	}
}
