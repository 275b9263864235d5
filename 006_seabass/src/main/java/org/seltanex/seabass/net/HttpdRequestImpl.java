/*
 * Holds the parsed state of one HTTP request in an object reused across requests. Setters fill it
 * during parsing, and create() resets every field before the next use, clearing the header and
 * query containers in place. Session lookup is lazy and cached: the first getSession resolves an
 * id from the cookie, else the session query parameter, asks the globally registered session
 * manager, and keeps the result until create().
 */
package org.seltanex.seabass.net;

import java.util.Map;

import org.seltanex.bdb.BdbManager;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.httpd.HttpdHeaders;
import org.seltanex.seabass.httpd.HttpdParams;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.engine.HttpdCookie;
import org.seltanex.seabass.httpd.engine.HttpdDef;
import org.seltanex.seabass.httpd.engine.session.HttpdSession;
import org.seltanex.seabass.httpd.engine.session.HttpdSessionManager;
import org.seltanex.seabass.net.nio.ConnectionInfo;
import org.seltanex.util.BaseRandom;
import org.seltanex.util.Drand48Random;

/**
 * HTTPリクエスト. プールスレッド単位で再利用されます.
 */
public class HttpdRequestImpl implements HttpdRequest {

	private final HttpdHeadersImpl header = new HttpdHeadersImpl();
	private final HttpdParamsImpl query = new HttpdParamsImpl();
	/**
	 * Seeded once and not reset by create(), so the sequence continues across requests and is
	 * passed to the session manager on each lookup.
	 */
	private final BaseRandom random = new Drand48Random(System.nanoTime());
	private String method = null;
	private String urlPath = null;
	private String clientAccessURL = null;
	private String httpVersion = null;
	private String fullPath = null;
	private ConnectionInfo conn = null;
	private String remoteAddress = null;
	/**
	 * -1 marks that no remote endpoint has been set.
	 */
	private int remotePort = -1;
	private boolean gzip = false;
	private boolean directory = false;
	private boolean seabass32 = false;
	private String seabass32Key = null;
	private String seabass32SecKey = null;
	private HttpdSession session = null;
	private String cookieSessionId = null;

	public HttpdRequestImpl() {
	}

	/**
	 * 再利用のため内容をクリア.
	 */
	public void create() {
		header.clear();
		query.clear();
		method = null;
		urlPath = null;
		clientAccessURL = null;
		httpVersion = null;
		fullPath = null;
		conn = null;
		remoteAddress = null;
		remotePort = -1;
		gzip = false;
		directory = false;
		seabass32 = false;
		seabass32Key = null;
		seabass32SecKey = null;
		session = null;
		cookieSessionId = null;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getUrlPath() {
		return urlPath;
	}

	@Override
	public void setUrlPath(String url) {
		// 最初に設定されたURLはクライアントが送信したままの値.
		if (clientAccessURL == null) {
			// Because create() nulls clientAccessURL, only the first call per request sets it, and
			// later rewrites change urlPath alone.
			clientAccessURL = url;
		}
		this.urlPath = url;
	}

	@Override
	public String getClientAccessURL() {
		return clientAccessURL;
	}

	public void setHttpVersion(String version) {
		this.httpVersion = version;
	}

	/**
	 * HTTPバージョン("HTTP/1.1"形式).
	 */
	public String getHttpVersion() {
		return httpVersion;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	@Override
	public String getFullPath() {
		return fullPath;
	}

	@Override
	public HttpdHeaders getHeader() {
		return header;
	}

	@Override
	public HttpdParams getQuery() {
		return query;
	}

	public void setConnectionInfo(ConnectionInfo conn) {
		this.conn = conn;
	}

	@Override
	public ConnectionInfo getConnectionInfo() {
		return conn;
	}

	@Override
	public long getKeepAliveTimeout() {
		return conn.getTimeout();
	}

	@Override
	public int getKeepAliveCount() {
		return conn.getCount();
	}

	public void setRemote(String address, int port) {
		this.remoteAddress = address;
		this.remotePort = port;
	}

	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	public int getRemotePort() {
		return remotePort;
	}

	@Override
	public boolean isSsl() {
		// Reports false until a connection is attached.
		return conn != null && conn.getElement().isSSL();
	}

	@Override
	public boolean isGzip() {
		return gzip;
	}

	@Override
	public void setGzip(boolean gzip) {
		// クライアントがgzipを受け付ける場合のみ有効.
		boolean accept = false;
		// Every Accept-Encoding line is scanned case-insensitively for the substring gzip. For
		// example, "deflate, GZIP" allows it, while a request with no such header forces false
		// even when true is passed.
		int len = header.size("Accept-Encoding");
		for (int i = 0; i < len; i++) {
			String s = header.getHeader("Accept-Encoding", i);
			if (s != null && s.toLowerCase().indexOf("gzip") != -1) {
				accept = true;
				break;
			}
		}
		this.gzip = gzip && accept;
	}

	/**
	 * URLがディレクトリ指定であることを設定.
	 */
	public void toDirectory() {
		this.directory = true;
	}

	public void setSeabass32(boolean mode, String key, String secKey) {
		this.seabass32 = mode;
		this.seabass32Key = key;
		this.seabass32SecKey = secKey;
	}

	public boolean isSeabass32() {
		return seabass32;
	}

	public String getSeabass32Key() {
		return seabass32Key;
	}

	public String getSeabass32SecKey() {
		return seabass32SecKey;
	}

	@Override
	public BaseRandom getRandom() {
		return random;
	}

	/**
	 * セッションを取得. クッキー[seltanex-session]またはパラメータ[_seltanex-session]のIDで取得し、 存在しない場合は新しく生成します.
	 */
	@Override
	public HttpdSession getSession() throws Exception {
		if (session != null) {
			return session;
		}
		// A missing manager returns null without caching, so a later call tries again.
		HttpdSessionManager man = (HttpdSessionManager) GlobalManager.getValue("SESSION_MANAGER");
		if (man == null) {
			return null;
		}
		String id = getCookieSessionId();
		// The cookie id takes priority, and the query parameter is read only when no non-empty
		// cookie id was sent.
		if (id == null && query.isKey(HttpdDef.SESSION_PARAM)) {
			id = query.getParam(HttpdDef.SESSION_PARAM);
		}
		// id is still null when neither source supplied one and is passed through unchanged,
		// together with this request's random generator.
		session = man.getSession(random, BdbManager.getBdbKeyValue(), id);
		return session;
	}

	/**
	 * このリクエストで取得済みのセッション(未取得の場合null).
	 */
	public HttpdSession getLoadSession() {
		return session;
	}

	/**
	 * クッキーで送信されたセッションID.
	 */
	public String getCookieSessionId() throws Exception {
		// The empty string marks "parsed, nothing found", so the cookie header is parsed at most
		// once per request.
		if (cookieSessionId == null) {
			String c = HttpdCookie.getCookie(this);
			Map<String, String> m;
			if (c != null && c.trim().length() > 0 && (m = HttpdCookie.analysisCookie(c)) != null) {
				cookieSessionId = m.get(HttpdSession.SESSION_NAME);
			}
			if (cookieSessionId == null) {
				cookieSessionId = "";
			}
		}
		// Callers see null for both a missing and an empty cookie value.
		return cookieSessionId.length() <= 0 ? null : cookieSessionId;
	}
}
