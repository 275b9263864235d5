/*
 * Performs one HTTP exchange with HttpURLConnection. connection sends parameters as a form body
 * for POST or in the query for GET, while connectionByInputBody always POSTs a raw body with
 * parameters in the URL, and both funnel into access. access never follows redirects and reports a
 * 3xx with Location as an HttpRedirectUrlException carrying the absolute target. Otherwise it
 * returns the status, all named response headers and the body bytes, gunzipped when the content
 * encoding is gzip.
 */
package org.seltanex.seabass.service.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Http接続処理.
 * chunked転送はjava.netで処理し、リダイレクトは[HttpRedirectUrlException]で通知します.
 */
class HttpClientAccess {
	
	// タイムアウト(ミリ秒).
	private static final int TIMEOUT = 30000;
	
	// デフォルト文字コード.
	private static final String DEFAULT_CHARSET = "UTF-8";
	
	/**
	 * パラメータ送信でHttpアクセス.
	 * 
	 * @param post [true]の場合POST、[false]の場合GETで送信します.
	 * @param url
	 * @param charset パラメータの文字コード([null]の場合UTF-8).
	 * @param h
	 * @param param
	 * @param userAgent
	 * @return HttpResult
	 * @throws Exception
	 */
	static final HttpResult connection(boolean post, String url, String charset,
		HttpHeader h, Map<String, Object> param, String userAgent)
		throws Exception {
		if(charset == null) {
			charset = DEFAULT_CHARSET;
		}
		String query = toQuery(param, charset);
		if(post) {
			// A POST with no parameters still sends an empty body, which access sends with a fixed
			// length of zero.
			return access("POST", url, (query == null ? "" : query).getBytes(charset),
				"application/x-www-form-urlencoded; charset=" + charset, h, userAgent);
		}
		return access("GET", appendQuery(url, query), null, null, h, userAgent);
	}
	
	/**
	 * Body送信でHttpアクセス(パラメータはURLに付加).
	 * 
	 * @param url
	 * @param charset パラメータの文字コード([null]の場合UTF-8).
	 * @param body
	 * @param bodyType
	 * @param h
	 * @param param
	 * @param userAgent
	 * @return HttpResult
	 * @throws Exception
	 */
	static final HttpResult connectionByInputBody(String url, String charset,
		byte[] body, String bodyType, HttpHeader h, Map<String, Object> param,
		String userAgent)
		throws Exception {
		if(charset == null) {
			charset = DEFAULT_CHARSET;
		}
		return access("POST", appendQuery(url, toQuery(param, charset)),
			(body == null) ? new byte[0] : body,
			(bodyType == null) ? "application/octet-stream" : bodyType, h, userAgent);
	}
	
	// パラメータをURLエンコードして連結.
	private static final String toQuery(Map<String, Object> param, String charset)
		throws Exception {
		// Null or empty maps give null, which callers treat as "no query" rather than as an empty
		// string.
		if(param == null || param.size() <= 0) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		Iterator<String> it = param.keySet().iterator();
		while(it.hasNext()) {
			String k = it.next();
			Object o = param.get(k);
			if(buf.length() > 0) {
				buf.append("&");
			}
			// Names and values are URL-encoded in the chosen charset, a null value becomes empty,
			// and the order follows the map's iteration. For example, q mapped to "a b" gives
			// q=a+b.
			buf.append(URLEncoder.encode(k, charset)).append("=").append(
				URLEncoder.encode((o == null) ? "" : o.toString(), charset));
		}
		return buf.toString();
	}
	
	// URLにパラメータを付加.
	private static final String appendQuery(String url, String query) {
		if(query == null) {
			return url;
		}
		// For example, "/p?x=1" with "q=2" gives "/p?x=1&q=2", while "/p" gives "/p?q=2".
		return new StringBuilder(url).append((url.indexOf("?") >= 0) ? "&" : "?")
			.append(query).toString();
	}
	
	// 接続処理.
	private static final HttpResult access(String method, String url, byte[] body,
		String bodyType, HttpHeader h, String userAgent)
		throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		try {
			c.setInstanceFollowRedirects(false);
			c.setUseCaches(false);
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setRequestMethod(method);
			c.setRequestProperty("User-Agent", userAgent);
			if(h != null) {
				Iterator<String> it = h.names();
				while(it.hasNext()) {
					String k = it.next();
					// addRequestProperty appends rather than replaces, so every value returned for
					// a name is sent.
					for(String v : h.getAll(k)) {
						c.addRequestProperty(k, v);
					}
				}
			}
			if(body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", bodyType);
				// Fixed-length streaming sends Content-Length up front instead of buffering the
				// whole body in the connection.
				c.setFixedLengthStreamingMode(body.length);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			int state = c.getResponseCode();
			
			// リダイレクト.
			String location = c.getHeaderField("Location");
			if(state >= 300 && state < 400 && location != null) {
				// A relative Location is resolved against the request URL, so "/next" becomes the
				// same host's /next path.
				throw new HttpRedirectUrlException(new URL(new URL(url), location).toString());
			}
			
			// レスポンスヘッダー.
			HttpHeader rh = new HttpHeader();
			for(Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
				// The null key holds the status line, which is skipped.
				if(e.getKey() != null) {
					for(String v : e.getValue()) {
						rh.add(e.getKey(), v);
					}
				}
			}
			
			// レスポンスボディ.
			InputStream in = (state >= 400) ? c.getErrorStream() : c.getInputStream();
			byte[] b = new byte[0];
			if(in != null) {
				try {
					if("gzip".equalsIgnoreCase(c.getContentEncoding())) {
						in = new GZIPInputStream(in);
					}
					b = in.readAllBytes();
				} finally {
					in.close();
				}
			}
			return new HttpResult(state, rh, b);
		} finally {
			c.disconnect();
		}
	}
}
