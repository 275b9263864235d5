package org.seltanex.seabass.httpd.engine.auth;

import java.util.HashMap;
import java.util.Map;

import org.seltanex.seabass.httpd.HttpdHeaders;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.engine.HttpdDef;
import org.seltanex.util.Digest;

/**
 * DIGEST認証(RFC2617, MD5, qop=auth).
 */
public class HttpdAuthDigest {

	private HttpdAuthDigest() {
	}

	/**
	 * Authorizationヘッダの認証が成功しているかチェック.
	 */
	public static final boolean isAuth(HttpdRequest request, HttpdAuthElement element, HttpdAuthUsers users,
			HttpdHeaders header) throws Exception {
		// Every Authorization value is collected, since the header may arrive split into several
		// values.
		int len = header.size(HttpdDef.VALUE_AUTH);
		if (len <= 0 || users == null) {
			return false;
		}
		// パーサはカンマ及び先頭の空白で値を分割するので連結して解析する.
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < len; i++) {
			String s = header.getHeader(HttpdDef.VALUE_AUTH, i);
			if (s != null) {
				buf.append(s).append(",");
			}
		}
		String s = buf.toString().trim();
		if (!s.regionMatches(true, 0, HttpdDef.AUTH_TYPE_DIGEST, 0, HttpdDef.AUTH_TYPE_DIGEST.length())) {
			return false;
		}
		// For example, "username=\"bob\", nc=00000001" parses to {username=bob, nc=00000001}.
		Map<String, String> p = analysis(s.substring(HttpdDef.AUTH_TYPE_DIGEST.length()));
		String user = p.get("username");
		String response = p.get("response");
		String nonce = p.get("nonce");
		String uri = p.get("uri");
		// The realm must match exactly, and element must allow the user, before any password
		// lookup.
		if (user == null || response == null || nonce == null || uri == null
				|| !element.getRealm().equals(p.get("realm")) || !element.isUser(user)) {
			return false;
		}
		String[] pw = users.getPassword(user);
		if (pw == null) {
			return false;
		}
		String qop = p.get("qop");
		// HA2 = MD5(method:uri); it does not depend on the password, so it is computed once.
		String ha2 = md5(request.getMethod() + ":" + uri);
		for (String passwd : pw) {
			String ha1 = md5(user + ":" + element.getRealm() + ":" + passwd);
			// For MD5-sess, HA1 is hashed again with nonce and cnonce.
			if (HttpdDef.AUTH_DIGEST_MD5_SESS.equalsIgnoreCase(p.get("algorithm"))) {
				ha1 = md5(ha1 + ":" + nonce + ":" + p.get("cnonce"));
			}
			String r;
			// Without qop the expected value is MD5(HA1:nonce:HA2). With qop, nc, cnonce and qop
			// are included in the order RFC 2617 gives.
			if (qop == null) {
				r = md5(ha1 + ":" + nonce + ":" + ha2);
			} else {
				r = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
			}
			// Case is ignored when comparing against the client's response.
			if (r.equalsIgnoreCase(response)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * WWW-Authenticateヘッダの内容.
	 */
	public static final String getSendAuth(HttpdAuthElement element) throws Exception {
		// The nonce is derived from the nanosecond clock and the realm.
		String nonce = md5(System.nanoTime() + ":" + element.getRealm());
		return HttpdDef.AUTH_TYPE_DIGEST + " realm=\"" + element.getRealm() + "\", qop=\""
				+ HttpdDef.AUTH_DIGEST_OPTION + "\", algorithm=" + HttpdDef.AUTH_DIGEST_MD5 + ", nonce=\"" + nonce
				+ "\"";
	}

	private static final String md5(String s) throws Exception {
		// Hashes the UTF-8 bytes of s.
		return Digest.convert("MD5", s.getBytes("UTF8"));
	}

	// key=value, key="value" の一覧を解析.
	private static final Map<String, String> analysis(String s) {
		Map<String, String> ret = new HashMap<String, String>();
		int len = s.length();
		int i = 0;
		while (i < len) {
			// Leading commas and spaces are skipped, which also absorbs the comma appended after
			// each joined header value.
			while (i < len && (s.charAt(i) == ',' || s.charAt(i) == ' ')) {
				i++;
			}
			int eq = s.indexOf('=', i);
			if (eq == -1) {
				break;
			}
			// Keys are lower-cased so "Username" and "username" match.
			String key = s.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			String value;
			if (i < len && s.charAt(i) == '"') {
				int e = s.indexOf('"', i + 1);
				// An unclosed quote takes the rest of the string as the value.
				if (e == -1) {
					e = len;
				}
				value = s.substring(i + 1, e);
				i = e + 1;
			} else {
				int e = s.indexOf(',', i);
				if (e == -1) {
					e = len;
				}
				value = s.substring(i, e).trim();
				// i stops on the comma, which the next pass skips.
				i = e;
			}
			ret.put(key, value);
		}
		return ret;
	}
}
