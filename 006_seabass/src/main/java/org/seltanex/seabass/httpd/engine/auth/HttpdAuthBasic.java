/*
 * Checks Basic credentials in a request header against the allowed users of an HttpdAuthElement
 * and the passwords of an HttpdAuthUsers store. It also builds the challenge value for the
 * response.
 */
package org.seltanex.seabass.httpd.engine.auth;

import org.seltanex.seabass.httpd.HttpdHeaders;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.engine.HttpdDef;
import org.seltanex.util.Base64;

/**
 * BASIC認証.
 */
public class HttpdAuthBasic {

	private HttpdAuthBasic() {
	}

	/**
	 * Authorizationヘッダの認証が成功しているかチェック.
	 */
	public static final boolean isAuth(HttpdRequest request, HttpdAuthElement element, HttpdAuthUsers users,
			HttpdHeaders header) throws Exception {
		String s = header.getHeader(HttpdDef.VALUE_AUTH);
		// The scheme prefix is matched case-insensitively after trimming; a missing header or a
		// missing store means not authenticated.
		if (s == null || users == null || !(s = s.trim()).regionMatches(true, 0, HttpdDef.AUTH_TYPE_BASIC, 0,
				HttpdDef.AUTH_TYPE_BASIC.length())) {
			return false;
		}
		String v;
		try {
			// Bad Base64 or an encoding error counts as failed authentication rather than
			// propagating.
			v = new String(Base64.decode(s.substring(HttpdDef.AUTH_TYPE_BASIC.length()).trim()), "UTF8");
		} catch (Exception e) {
			return false;
		}
		// The first ":" splits the name from the password, so "user:pa:ss" gives the password
		// "pa:ss". p <= 0 rejects both a missing colon and an empty user name.
		int p = v.indexOf(":");
		if (p <= 0) {
			return false;
		}
		String user = v.substring(0, p);
		String passwd = v.substring(p + 1);
		if (!element.isUser(user)) {
			return false;
		}
		String[] pw = users.getPassword(user);
		if (pw != null) {
			// A user may have several passwords, and any exact match succeeds.
			for (String o : pw) {
				if (passwd.equals(o)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * WWW-Authenticateヘッダの内容.
	 */
	public static final String getSendAuth(HttpdAuthElement element) {
		return HttpdDef.AUTH_TYPE_BASIC + " realm=\"" + element.getRealm() + "\"";
	}
}
