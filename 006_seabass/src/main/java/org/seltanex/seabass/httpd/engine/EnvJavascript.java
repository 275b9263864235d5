/*
 * Replaces fixed placeholder tokens in a string with values taken from the current request: base
 * URLs for http and https built from the Host header and the configured ports, the query
 * parameters, the session id, and the value returned by the Seabass32Key manager. The static
 * initializer reads the ports once from the config manager held by GlobalManager, so that manager
 * must be registered before this class is first loaded. The default ports 80 and 443 are stored as
 * -1, which tells getURL to leave the port out of the URL.
 */
package org.seltanex.seabass.httpd.engine;

import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.IniFile;
import org.seltanex.seabass.conf.Seabass32Key;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.engine.session.HttpdSession;
import org.seltanex.util.StringUtil;

/**
 * 環境情報に対しての変換処理.
 *
 */
public class EnvJavascript {

	/** HTTPプロトコル. **/
	private static final String HTTP_PROTOCOL = "http://";

	/** HTTPSプロトコル. **/
	private static final String HTTPS_PROTOCOL = "https://";

	/** HTTPポート番号. **/
	private static final int HTTP_PORT;

	/** HTTPSポート番号. **/
	private static final int HTTPS_PORT;

	// 初期設定.
	static {

		// iniFileオブジェクトを取得.
		IniFile conf = (IniFile) GlobalManager.getInstance().get("CONFIG_MANAGER");
		int port;

		// HTTPポート番号を取得.
		port = conf.getNumber("net", "server-port", 0);
		if (port == 80)
			port = -1;
		HTTP_PORT = port;

		// HTTPSポート番号を取得.
		port = conf.getNumber("ssl", "port", 0);
		if (port == 443)
			port = -1;
		HTTPS_PORT = port;
	}

	/**
	 * 変換情報に基づいて、ユニバーサル参照系を解析して変換をおこなう.
	 *
	 * @param req
	 *            リクエスト情報が渡されます.
	 * @param string
	 *            変換対象の文字列を設定します.
	 * @return String 変換された文字が返されます.
	 * @throws Exception
	 */
	public final static String convert(HttpdRequest req, String string) throws Exception {
		// A null or empty input gives "" rather than null.
		if (string == null || string.length() <= 0)
			return "";
		// Both URLs are cached so that each is built at most once, even when several URL tokens
		// appear in the same string.
		String http = null;
		String https = null;
		// URL変換.
		if (string.indexOf("$@@URL@@") != -1) {
			// Both URLs are built here even though only one is substituted, so that later HTTP_URL
			// or HTTPS_URL tokens reuse them. An invalid Host header throws
			// IllegalArgumentException out of convert.
			http = getURL(req, false);
			https = getURL(req, true);
			string = StringUtil.changeString(string, "$@@URL@@", ((req.isSsl()) ? https : http));
		}
		// 非SSL用URL変換.
		if (string.indexOf("$@@HTTP_URL@@") != -1) {
			if (http == null)
				http = getURL(req, false);
			string = StringUtil.changeString(string, "$@@HTTP_URL@@", http);
		}
		// SSL用URL変換.
		if (string.indexOf("$@@HTTPS_URL@@") != -1) {
			if (https == null)
				https = getURL(req, true);
			string = StringUtil.changeString(string, "$@@HTTPS_URL@@", https);
		}
		// ロケーションの条件パラメータ変換.
		if (string.indexOf("$@@LOCATION_PARAMS@@") != -1) {
			string = StringUtil.changeString(string, "$@@LOCATION_PARAMS@@", req.getQuery().getUrlParams());
		}
		// セッションIDの変換.
		if (string.indexOf("$@@SESSION_ID@@") != -1) {
			HttpdSession sess = req.getSession();
			// When there is no session or no session id, the token is left in the string
			// unchanged.
			if (sess != null && sess.getSessionId() != null)
				string = StringUtil.changeString(string, "$@@SESSION_ID@@", sess.getSessionId());
		}
		// SEABASS32のキー・シード設定情報の設定変換.
		if (string.indexOf("$@@S32_KY@@") != -1) {
			string = StringUtil.changeString(string, "$@@S32_KY@@",
					((Seabass32Key) GlobalManager.getInstance().get("MANAGER_BY_SEABASS32")).getSeabass32());
		}
		return string;
	}

	/**
	 * URL文字列を取得.
	 *
	 * @param mode
	 *            trueの場合、httpsのURLを取得します.
	 * @return String URL文字が返されます.
	 */
	private final static String getURL(HttpdRequest req, boolean mode) {
		int port;
		String protocol;
		if (mode) {
			port = HTTPS_PORT;
			protocol = HTTPS_PROTOCOL;
		} else {
			port = HTTP_PORT;
			protocol = HTTP_PROTOCOL;
		}
		// Only the first Host header value is used, and everything from the first colon onward is
		// dropped. For example, "example.com:8443" becomes "example.com", and then the configured
		// port is appended instead.
		String host = req.getHeader().getHeader(HttpdDef.VALUE_HOST, 0);
		int p = host.indexOf(":");
		if (p >= 0)
			host = host.substring(0, p);
		if (!isHostName(host))
			throw new IllegalArgumentException("Hostヘッダの内容は不正です");
		final StringBuilder buf = new StringBuilder();
		buf.append(protocol).append(host);
		// -1 stands for the protocol's default port, so no ":port" suffix is written.
		if (port != -1) {
			buf.append(":").append(port);
		}
		return buf.toString();
	}

	/**
	 * ホスト名として利用可能な文字のみで構成されているかチェック.
	 *
	 * @param host
	 *            対象のホスト名を設定します.
	 * @return boolean [true]の場合、ホスト名として利用可能です.
	 */
	private final static boolean isHostName(String host) {
		int len = host.length();
		if (len <= 0)
			return false;
		char c;
		for (int i = 0; i < len; i++) {
			c = host.charAt(i);
			// Only ASCII letters, digits, '.', '-', '_' and '~' are accepted. Any other character,
			// including a space, '%' or a bracket, makes the host invalid.
			if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '.'
					|| c == '-' || c == '_' || c == '~'))
				return false;
		}
		return true;
	}
}
