/*
 * Checks Digest and Basic authorization against a fixed user store and one element for /a/ in
 * realm r that admits a single user. The Digest test takes its nonce from a real challenge made by
 * getSendAuth. It then builds client headers with the qop=auth response formula. Each refused case
 * changes one input (password, user, nonce or uri) from the accepted one.
 */
package org.seltanex.seabass.httpd.engine.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.seltanex.seabass.net.HttpdHeadersImpl;
import org.seltanex.seabass.net.HttpdRequestImpl;
import org.seltanex.util.Digest;

public class HttpdAuthTest {

	/**
	 * The store knows two users, both with password pw. The element admits only one of them, so
	 * the other is refused at the element check despite a correct hash.
	 */
	private static final HttpdAuthUsers USERS = new HttpdAuthUsers() {
		public String[] getPassword(String user) {
			return "alice".equals(user) || "bob".equals(user) ? new String[] { "pw" } : null;
		}

		public boolean isUser(String user) {
			return getPassword(user) != null;
		}
	};

	private static final HttpdAuthElement ELEMENT = new HttpdAuthElement("/a/", HttpdAuthElement.TYPE_DIGEST, "r",
			Collections.singleton("alice"));

	private static String md5(String s) throws Exception {
		return Digest.convert("MD5", s.getBytes("UTF8"));
	}

	// The parser splits the header at commas and at the first blank, as CreateHttpdRequest does.
	private static HttpdHeadersImpl digest(String user, String passwd, String nonce, String uri) throws Exception {
		// The response is MD5(HA1:nonce:nc:cnonce:qop:HA2), with nc 00000001, cnonce c1 and HA2 =
		// MD5(GET:uri).
		String ha1 = md5(user + ":r:" + passwd);
		String resp = md5(ha1 + ":" + nonce + ":00000001:c1:auth:" + md5("GET:" + uri));
		HttpdHeadersImpl h = new HttpdHeadersImpl();
		// The header is added as Digest alone, then one value per parameter. HttpdAuthDigest joins
		// the values back together with commas.
		h.addHeader("authorization", "Digest");
		for (String v : new String[] { "username=\"" + user + "\"", "realm=\"r\"", "nonce=\"" + nonce + "\"",
				"uri=\"" + uri + "\"", "qop=auth", "nc=00000001", "cnonce=\"c1\"", "response=\"" + resp + "\"" }) {
			h.addHeader("authorization", v);
		}
		return h;
	}

	@Test
	public void digestChecksResponseUserUriAndNonce() throws Exception {
		HttpdRequestImpl req = new HttpdRequestImpl();
		req.setMethod("GET");
		req.setUrlPath("/a/x");
		String sent = HttpdAuthDigest.getSendAuth(req, ELEMENT, USERS, new HttpdHeadersImpl());
		assertTrue(sent.startsWith("Digest realm=\"r\", qop=\"auth\""));
		// With no stale flag, the nonce is the last quoted value and ends right before the final
		// quote.
		String nonce = sent.substring(sent.indexOf("nonce=\"") + 7, sent.length() - 1);
		assertTrue(HttpdAuthDigest.isAuth(req, ELEMENT, USERS, digest("alice", "pw", nonce, "/a/x")));
		assertFalse(HttpdAuthDigest.isAuth(req, ELEMENT, USERS, digest("alice", "bad", nonce, "/a/x")));
		assertFalse(HttpdAuthDigest.isAuth(req, ELEMENT, USERS, digest("bob", "pw", nonce, "/a/x")));
		// a nonce that this server did not issue, and a header made for another path, are refused.
		assertFalse(HttpdAuthDigest.isAuth(req, ELEMENT, USERS, digest("alice", "pw", "n1", "/a/x")));
		// /a/y differs from the request's /a/x, so the header is refused even though its hash is
		// right.
		assertFalse(HttpdAuthDigest.isAuth(req, ELEMENT, USERS, digest("alice", "pw", nonce, "/a/y")));
	}

	@Test
	public void basicRefusesUserOutsideTheList() throws Exception {
		HttpdHeadersImpl h = new HttpdHeadersImpl();
		h.addHeader("Authorization", "Basic Ym9iOnB3");
		assertFalse(HttpdAuthBasic.isAuth(null, ELEMENT, USERS, h));
		h.setHeader("Authorization", "Basic YWxpY2U6cHc=");
		assertTrue(HttpdAuthBasic.isAuth(null, ELEMENT, USERS, h));
	}
}
