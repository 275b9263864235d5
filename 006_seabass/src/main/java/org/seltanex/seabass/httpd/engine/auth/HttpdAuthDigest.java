/*
 * Implements HTTP Digest authentication with nonces that need no server-side store: getSendAuth
 * builds the challenge, and isAuth checks the client's Authorization header. A nonce is its issue
 * time in hex followed by the MD5 of that time, the realm and SECRET, a value chosen once when the
 * class loads. issued can therefore verify and date a nonce by recomputing that digest, and nonces
 * from before a restart fail. check joins the header values, parses them with analysis, verifies
 * realm, user, uri and nonce, then recomputes the expected response for each password the user
 * store returns. getSendAuth runs check itself, so that a correct response with an expired nonce
 * gets stale=true.
 */
package org.seltanex.seabass.httpd.engine.auth;

import java.security.SecureRandom;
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

	// nonceの有効期間(5分). 過ぎたnonceには stale=true で新しいnonceを返す.
	private static final long NONCE_TIMEOUT = 300000L;

	// nonceの署名に使う、起動毎の秘密値.
	private static final String SECRET = Long.toHexString(new SecureRandom().nextLong())
			+ Long.toHexString(new SecureRandom().nextLong());

	/**
	 * Authorizationヘッダの認証が成功しているかチェック.
	 */
	public static final boolean isAuth(HttpdRequest request, HttpdAuthElement element, HttpdAuthUsers users,
			HttpdHeaders header) throws Exception {
		return check(request, element, users, header) == 1;
	}

	// 1: 成功, 0: 失敗, -1: 応答は正しいがnonceの有効期間切れ.
	private static final int check(HttpdRequest request, HttpdAuthElement element, HttpdAuthUsers users,
			HttpdHeaders header) throws Exception {
		// With no Authorization value, or no user store, the check fails before anything is
		// parsed.
		int len = header.size(HttpdDef.VALUE_AUTH);
		if (len <= 0 || users == null) {
			return 0;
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
		// The scheme name is matched without regard to case, and everything after it is the
		// parameter list.
		if (!s.regionMatches(true, 0, HttpdDef.AUTH_TYPE_DIGEST, 0, HttpdDef.AUTH_TYPE_DIGEST.length())) {
			return 0;
		}
		Map<String, String> p = analysis(s.substring(HttpdDef.AUTH_TYPE_DIGEST.length()));
		String user = p.get("username");
		String response = p.get("response");
		String nonce = p.get("nonce");
		String uri = p.get("uri");
		// The uri must be this request's, and the nonce one that this server issued.
		long issued;
		// Cheap checks come before any hash. The realm must equal the element's and the user must
		// be admitted by the element. issued is assigned only when every earlier condition has
		// passed, thanks to short-circuit evaluation.
		if (user == null || response == null || nonce == null || uri == null
				|| !element.getRealm().equals(p.get("realm")) || !element.isUser(user)
				|| !uri.equals(request.getClientAccessURL()) || (issued = issued(element, nonce)) < 0L) {
			return 0;
		}
		// A user may have several passwords. Each is tried, and the first one that reproduces the
		// response decides the result.
		String[] pw = users.getPassword(user);
		if (pw == null) {
			return 0;
		}
		String qop = p.get("qop");
		String ha2 = md5(request.getMethod() + ":" + uri);
		for (String passwd : pw) {
			String ha1 = md5(user + ":" + element.getRealm() + ":" + passwd);
			// For MD5-sess, HA1 is hashed again together with the nonce and the client's cnonce.
			if (HttpdDef.AUTH_DIGEST_MD5_SESS.equalsIgnoreCase(p.get("algorithm"))) {
				ha1 = md5(ha1 + ":" + nonce + ":" + p.get("cnonce"));
			}
			String r;
			// Without qop the response covers only HA1, nonce and HA2. With qop it also covers nc,
			// cnonce and qop, all taken as sent.
			if (qop == null) {
				r = md5(ha1 + ":" + nonce + ":" + ha2);
			} else {
				r = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
			}
			if (r.equalsIgnoreCase(response)) {
				// A correct response counts as full success only while the nonce is at most
				// NONCE_TIMEOUT ms old. Otherwise -1 lets getSendAuth mark the new challenge
				// stale.
				return (System.currentTimeMillis() - issued <= NONCE_TIMEOUT) ? 1 : -1;
			}
		}
		// No password reproduced the response.
		return 0;
	}

	/**
	 * WWW-Authenticateヘッダの内容.
	 */
	public static final String getSendAuth(HttpdRequest request, HttpdAuthElement element, HttpdAuthUsers users,
			HttpdHeaders header) throws Exception {
		// The hex time comes first so issued can split it off. For example, a time of 255 ms gives
		// the nonce "ff" followed by the digest.
		String time = Long.toHexString(System.currentTimeMillis());
		String nonce = time + md5(time + ":" + element.getRealm() + ":" + SECRET);
		return HttpdDef.AUTH_TYPE_DIGEST + " realm=\"" + element.getRealm() + "\", qop=\""
				+ HttpdDef.AUTH_DIGEST_OPTION + "\", algorithm=" + HttpdDef.AUTH_DIGEST_MD5 + ", nonce=\"" + nonce
				+ "\"" + (check(request, element, users, header) == -1 ? ", stale=true" : "");
	}

	// nonceの発行時刻(ミリ秒). このサーバが発行したものでない場合は -1.
	private static final long issued(HttpdAuthElement element, String nonce) throws Exception {
		// The last 32 characters are taken as the MD5 hex and the rest as the time. A nonce of 32
		// characters or fewer has no time part and is refused.
		int p = nonce.length() - 32;
		if (p <= 0 || !nonce.substring(p).equalsIgnoreCase(
				md5(nonce.substring(0, p) + ":" + element.getRealm() + ":" + SECRET))) {
			return -1L;
		}
		// The time is parsed only after the digest matches, so only nonces issued by this process
		// for this realm are dated.
		return Long.parseLong(nonce.substring(0, p), 16);
	}

	private static final String md5(String s) throws Exception {
		return Digest.convert("MD5", s.getBytes("UTF8"));
	}

	// key=value, key="value" の一覧を解析.
	private static final Map<String, String> analysis(String s) {
		Map<String, String> ret = new HashMap<String, String>();
		int len = s.length();
		int i = 0;
		while (i < len) {
			// Skips separators between pairs, including the comma that check appends after each
			// header value.
			while (i < len && (s.charAt(i) == ',' || s.charAt(i) == ' ')) {
				i++;
			}
			int eq = s.indexOf('=', i);
			if (eq == -1) {
				break;
			}
			// Keys are lowercased, so USERNAME and username meet in one entry. A repeated key
			// keeps its last value.
			String key = s.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			String value;
			// A quoted value runs to the next quote, so it may contain commas. An unclosed quote
			// takes the rest of the string.
			if (i < len && s.charAt(i) == '"') {
				int e = s.indexOf('"', i + 1);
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
				i = e;
			}
			ret.put(key, value);
		}
		return ret;
	}
}
