/*
 * Builds Set-Cookie header values, parses a Cookie request header into a name-to-value map, and
 * adds or reads those headers on response and request objects. The three-argument createCookie
 * passes Long.MIN_VALUE, which means no expires attribute is written. The output looks like
 * "sid=abc; path=/; expires=...;", and every attribute ends with ';'.
 */
package org.seltanex.seabass.httpd.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.seltanex.seabass.httpd.HttpdHeaders;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.util.StringUtil;

/**
 * Cookie情報の設定・取得.
 *
 */
public class HttpdCookie {

	/** Cookie取得キー. **/
	public static final String GET_COOKIE = "Cookie";

	/** Cookie設定キー. **/
	public static final String SET_COOKIE = "Set-Cookie";

	/**
	 * Cookie作成.
	 *
	 * @param key
	 *            key情報を設定します.
	 * @param value
	 *            value情報を設定します.
	 * @param parmPath
	 *            このCookieが適用されるURLパラメータを設定します. 例えば"/"とした場合、WEB上の全ての URLパスにおいて、このCookieが適用されます.
	 *            "/root/path/"とした場合、適用される範囲が限定されます.
	 *            このパラメータを省略した場合、Cookie情報が存在しているJavascriptで参照可能なURLパスだけが、適用されます. 例えば、Cookie情報が、"/aaa/bbb/ccc.html"から
	 *            発生した場合、"/aaa/bbb/ccc.xxx"などのURLパスでのみ、Cookie情報が送信されます.
	 * @return String Cookie文字が返されます.
	 * @throws Exception
	 */
	public final static String createCookie(String key, String value, String parmPath) throws Exception {
		return createCookie(key, value, parmPath, Long.MIN_VALUE);
	}

	/**
	 * Cookie作成.
	 *
	 * @param key
	 *            key情報を設定します.
	 * @param value
	 *            value情報を設定します.
	 * @param parmPath
	 *            このCookieが適用されるURLパラメータを設定します. 例えば"/"とした場合、WEB上の全ての URLパスにおいて、このCookieが適用されます.
	 *            "/root/path/"とした場合、適用される範囲が限定されます.
	 *            このパラメータを省略した場合、Cookie情報が存在しているJavascriptで参照可能なURLパスだけが、適用されます. 例えば、Cookie情報が、"/aaa/bbb/ccc.html"から
	 *            発生した場合、"/aaa/bbb/ccc.xxx"などのURLパスでのみ、Cookie情報が送信されます.
	 * @param timeout
	 *            Cookieの保持期限を設定します. Long.MIN_VALUEの場合は、保持期限なしとなります. timeoutを数字で設定した場合、その時間を
	 *            基準に有効期限となります. 期限時間が経過した場合はCookie自体が無くなります.
	 * @return String Cookie文字が返されます.
	 * @throws Exception
	 */
	public final static String createCookie(String key, String value, String parmPath, long timeout) throws Exception {
		// Key and value are trimmed before use and must not be empty after trimming. The key may
		// not contain '=' because analysisCookie splits each pair at its first '='. The value may
		// contain '=', so parsing "a=x=y" keeps "x=y" as the value.
		if (key == null || (key = key.trim()).length() <= 0 || value == null || (value = value.trim()).length() <= 0)
			throw new IllegalArgumentException("key及びvalueは必須条件です");
		else if (key.indexOf("=") != -1)
			throw new IllegalArgumentException("key名[" + key + "]には不正な文字が格納されています");
		StringBuilder buf = new StringBuilder();
		buf.append(key).append("=").append(value).append(";");
		// A null or blank path leaves out the path attribute entirely, because this branch is
		// empty.
		if (parmPath == null || (parmPath = parmPath.trim()).length() <= 0) {
		} else {
			buf.append(" path=").append(parmPath).append(";");
		}
		if (timeout != Long.MIN_VALUE) {
			// The date text comes from HttpdTimestamp.getTimestamp(true, timeout), so how timeout
			// is read is decided by that method.
			buf.append(" expires=").append(HttpdTimestamp.getTimestamp(true, timeout)).append(";");
		}
		return buf.toString();
	}

	/**
	 * クッキー情報のパース.
	 *
	 * @param cookie
	 *            クッキー情報を設定します.
	 * @return Map<String,String> 解析されたクッキー情報が返されます.
	 * @throws Exception
	 */
	public final static Map<String, String> analysisCookie(String cookie) throws Exception {
		int p;
		// A null or blank header throws instead of returning an empty map.
		if (cookie == null || (cookie = cookie.trim()).length() <= 0)
			throw new IllegalArgumentException("Cookie情報は不正です");
		// The header is split on ';' and each part is trimmed. For example, "a=1; b=x=y; c" gives
		// {a="1", b="x=y", c=""}. A repeated name keeps the value that appears last, because each
		// put replaces the earlier one.
		List<String> lst = StringUtil.cutString(true, false, cookie, ";");
		if (lst == null || lst.size() <= 0)
			return null;
		Map<String, String> ret = new HashMap<String, String>();
		int len = lst.size();
		String key;
		String value;
		String s;
		for (int i = 0; i < len; i++) {
			s = lst.get(i).trim();
			if ((p = s.indexOf("=")) != -1) {
				key = s.substring(0, p);
				value = s.substring(p + 1);
			} else {
				key = s;
				value = "";
			}
			ret.put(key, value);
		}
		return ret;
	}

	/**
	 * クッキー情報をレスポンスヘッダに設定.
	 *
	 * @param res
	 *            対象のレスポンスオブジェクトを設定します.
	 * @param cookie
	 *            対象のクッキー情報を設定します.
	 */
	public final static void putCookie(HttpdResponse res, String cookie) {
		// A null response or a blank cookie is silently ignored.
		if (res == null || cookie == null || (cookie = cookie.trim()).length() <= 0)
			return;
		HttpdHeaders header = res.getHeader();
		// addHeader is used, so each call adds another Set-Cookie line, and several cookies can be
		// sent in one response.
		header.addHeader(HttpdCookie.SET_COOKIE, cookie);
	}

	/**
	 * クッキーの取得.
	 *
	 * @param req
	 *            リクエスト情報を設定します.
	 * @return String クッキー情報が取得されます.
	 */
	public final static String getCookie(HttpdRequest req) {
		HttpdHeaders header = req.getHeader();
		// Returns the Cookie header value as it is, without parsing; pass it to analysisCookie to
		// get the map.
		return header.getHeader(HttpdCookie.GET_COOKIE);
	}

}
