/*
 * Takes each parsed HTTP request from a connection, routes it, and makes sure a response or error
 * page is written. execution first rewrites encrypted query data and normalises the path. It then
 * logs the request and sets the gzip flag. pushUrl resolves the path or answers with a redirect,
 * and the visibility, access-mask and server-state checks follow. Built-in /@js/ URLs are answered
 * next, and GET/POST pass through authentication and the I/O filters into executionTargetURL,
 * while other methods go to HEAD, OPTIONS or 501 handling. Failures funnel into outputBaseError,
 * which maps exception types to status codes. The access config opened in the constructor and the
 * lazily cached filter manager are shared by all calls on one instance.
 */
package org.seltanex.seabass.httpd.engine;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.dao.OptimisticLockException;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.SeaBassDef;
import org.seltanex.seabass.State;
import org.seltanex.seabass.conf.HttpdAccessConfig;
import org.seltanex.seabass.conf.IniFile;
import org.seltanex.seabass.conf.Seabass32Key;
import org.seltanex.seabass.httpd.HttpdExecutionManager;
import org.seltanex.seabass.httpd.HttpdHeaders;
import org.seltanex.seabass.httpd.HttpdParams;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.httpd.engine.auth.HttpdAuthBasic;
import org.seltanex.seabass.httpd.engine.auth.HttpdAuthDigest;
import org.seltanex.seabass.httpd.engine.auth.HttpdAuthElement;
import org.seltanex.seabass.httpd.engine.auth.HttpdAuthManager;
import org.seltanex.seabass.httpd.engine.auth.HttpdAuthUsers;
import org.seltanex.seabass.httpd.engine.filter.HttpdIOFilterManager;
import org.seltanex.seabass.httpd.engine.script.BaseScriptException;
import org.seltanex.seabass.httpd.engine.script.scripts.ValidateScript;
import org.seltanex.seabass.httpd.engine.script.validate.ServerValidateCache;
import org.seltanex.seabass.net.HttpReceiveCallback;
import org.seltanex.seabass.net.HttpdHeadersImpl;
import org.seltanex.seabass.net.HttpdRequestImpl;
import org.seltanex.seabass.net.NioNotConnectException;
import org.seltanex.seabass.net.nio.ConnectionInfo;
import org.seltanex.util.Digest;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;
import org.seltanex.util.URLDecode;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * One instance serves many requests, so its two fields are the only state carried between calls.
 */
class HttpdExecutionReceive implements HttpReceiveCallback {

	/** ロガー. */
	private static final Log LOG = LogFactory
			.getLog(HttpdExecutionReceive.class);

	/**
	 * Opened once in the constructor and then only read by isMask, which decides per URL and
	 * remote address whether access is allowed.
	 */
	private HttpdAccessConfig accessControll = null;
	/**
	 * Empty until the first GET or POST fills it from the global manager. If two calls race, each
	 * looks the value up and sets it, and later calls reuse the stored value.
	 */
	private final AtomicOBJECT<HttpdIOFilterManager> filterMan = new AtomicOBJECT<HttpdIOFilterManager>();

	/**
	 * 実行処理
	 */
	public HttpdExecutionReceive() throws Exception {
		// If open fails, the error is logged and rethrown, so no instance exists with an unopened
		// access config.
		accessControll = new HttpdAccessConfig();
		try {
			accessControll.open();
		} catch (Exception e) {
			LOG.error("アクセスコンフィグオープンエラー", e);
			throw e;
		}
	}

	public void execution(byte[] binary, ConnectionInfo conn, int seqId,
			HttpdRequest request, HttpdResponse response) throws Exception {
		// A missing or no-longer-used connection is dropped silently, with no response written and
		// no error raised.
		if (conn == null || conn.isUse() == false) {
			return;
		}
		// Every Exception and Error below is caught and sent to outputBaseError, so the client
		// gets a status page instead of the failure leaving this callback.
		try {

			// seabass32モードで受け取った内容の変換処理.
			convertSeabass32(request);

			// 送信されたURL（パス）を取得する.
			String url = request.getUrlPath();

			// windowsの場合のディレクトリ処理.
			requestURLByWindowDirector(request);

			((HttpdRequestImpl) request).setRemote(conn.getInetAddress()
					.getHostAddress(), conn.getPort());

			// 間隔アクセス時のログ出力処理.
			if (LOG.isInfoEnabled()) {
				// Logged after setRemote so the address and port are filled in. The format is
				// id:<seqId>[<addr>:<port>]-(<method>)-url:<url> [<User-Agent>], and url here is
				// the value read before any trailing slash was added.
				LOG.info(new StringBuilder().append("id:").append(seqId)
						.append("[").append(request.getRemoteAddress())
						.append(":").append(request.getRemotePort())
						.append("]-").append("(").append(request.getMethod())
						.append(")-url:").append(url).append(" [")
						.append(request.getHeader().getHeader("User-Agent"))
						.append("]").toString());
			}

			// gzip対応しているかチェック.
			putGzip(request);

			// パスをプッシュする.
			url = pushUrl(seqId, request, response, url);
			// null means pushUrl has already answered with a 303 redirect, so nothing more may be
			// written.
			if (url == null) {
				return;
			}

			// 見えるURLのみ選択する.
			if (HttpdDef.isSeePath(url) == false) {
				// アクセス禁止を通知.
				throw new HttpdStateException(403, "指定URLは不正です");
			}

			// アクセスマスク処理.
			if (!accessControll.isMask(url, request.getRemoteAddress())) {
				// アクセス禁止を通知.
				LOG.warn("id:" + seqId + "アクセス違反を検知");
				// isMask returning false means this URL is not permitted for this remote address,
				// and the client gets a 403.
				throw new HttpdStateException(403, "許可されていないURLです");
			}

			// 現在のseabass32の状態を取得する.
			int nowState = State.getInstance().state();
			// Per the case comments, 1 is normal operation and 3 is maintenance. During
			// maintenance only the seabass page, images, scripts and stylesheets pass, and
			// everything else gets 503.
			switch (nowState) {
			// 運用中.
			case 1:
				// 処理を実行させる.
				break;
			// メンテナンス中.
			case 3:
				// メンテナンスページ、js、cssは許可する.
				if (url.startsWith("/~seabass/") || url.startsWith("/img/")
						|| url.startsWith("/js/") || url.startsWith("/css/")
						|| url.endsWith(".js") || url.endsWith(".css")) {
					// 処理を実行させる.
					break;
				}
				// アクセス禁止を通知.
				throw new HttpdStateException(503, "ただいま、メンテナンス中です");
				// 処理無しは、処理をロスト状態にさせる.
			default:
				// Any other state returns without writing a response, leaving the request
				// unanswered.
				return;
			}

			// 特別なクライアントソースの対応.
			if (url.startsWith("/@js/")) {
				// validate用のjavascriptコード取得Url.
				if (url.startsWith("/@js/validate/") && url.endsWith(".js")) {
					// バリデータ管理マネージャを取得.
					ServerValidateCache validateCache = (ServerValidateCache) ((GlobalManager
							.getInstance()).get("VALIDATE_CACHE_MANAGER"));
					// The key keeps its leading slash: "/@js/validate/form1.js" becomes "/form1"
					// after dropping 13 leading characters and the 3-character ".js" suffix.
					ValidateScript script = validateCache.get(url.substring(
							"/@js/validate".length(),
							url.length() - ".js".length()));
					// An unknown validator name is answered with 404.
					if (script == null) {
						// 指定ValidateJavascriptは存在しません.
						throw new HttpdStateException(404,
								"指定ValidateJavascriptは存在しません");
					}
					// キャッシュ出力しない.
					response.setHttpCache(false);
					// Uses the script's creation time as Last-Modified, and the early return keeps
					// the request away from the page managers.
					sendTo(script.toJavascript(), script.getCreateTime(),
							"text/javascript", request, response);
					return;
				}
				// 参照url.
				else if (url.equals("/@js/ref")) {
					// /@js/ref echoes the ref parameter back as the response body, with the
					// optional mime parameter as its Content-Type.
					String s = request.getQuery().getParam("ref");
					String m = request.getQuery().getParam("mime");
					if (s == null) {
						// パラメータ[ref]が存在しません.
						throw new HttpdStateException(403,
								"パラメータ[ref]が存在しません");
					}
					// A missing or empty mime defaults to application/octet-stream.
					if (m == null || m.length() <= 0) {
						m = "application/octet-stream";
					}
					// 文書として解釈されるmimeはテキスト扱いとする.
					String lm = m.toLowerCase();
					// Any type containing html or xml, such as application/xhtml+xml, is
					// downgraded to text/plain, so the echoed text is sent as plain text.
					if (lm.indexOf("html") != -1 || lm.indexOf("xml") != -1) {
						m = "text/plain";
					}
					// After trimming, a blank ref gets an empty 200 response from sendZero instead
					// of a body.
					if ((s = s.trim()).length() <= 0) {
						sendZero(request, response, m);
					} else {
						// キャッシュ出力しない.
						response.setHttpCache(false);
						// Encoded as UTF-8, with the current time as Last-Modified, because the
						// content is produced per request.
						sendTo(s.getBytes("utf8"), System.currentTimeMillis(),
								m, request, response);
					}
					// Other /@js/ paths fall through to normal method handling below.
					return;
				}
			}

			// メソッドのexecutionを行う.
			String method = request.getMethod();
			// Only GET and POST go through isAuth and the I/O filters. HEAD runs its own
			// authentication check in executionHead.
			if ("GET".equals(method) || "POST".equals(method)) {
				// 認証されていない場合は401を返して終了.
				if (isAuth(request, response)) {
					// isAuth returns true only after it has already written a 401 challenge.
					return;
				}
				// IOフィルタ関連を取得する.
				HttpdIOFilterManager fman;
				if ((fman = filterMan.get()) == null) {
					fman = (HttpdIOFilterManager) (GlobalManager.getInstance())
							.get("IO_FILTER_MANAGER");
					filterMan.set(fman);
				}

				// フィルタ数が0以下の場合は.
				if (fman.size() <= 0) {
					// With no filters registered, the page is written straight into the real
					// response.
					executionTargetURL(binary, method, request, response, seqId);
				} else {
					// IOフィルタを用いたexecution処理.
					HttpdResponse dummy = response;
					// The before-filter may return a different response object. The page is then
					// written into that object instead of the real response.
					dummy = fman.executionBeforeFilter(request, dummy);
					executionTargetURL(binary, method, request, dummy, seqId);
					if (dummy == response) {
						// When no substitute was returned, the end filter receives null as its
						// third argument rather than the real response a second time.
						dummy = null;
					}
					fman.executionEndFilter(request, response, dummy);
				}
			} else {
				// HEAD, OPTIONS and unknown methods reach here without the filters.
				execNotPostAndGet(method, request, response);
			}
		} catch (Exception e) {
			// エラー出力.
			outputBaseError(request, response, seqId, e);
		} catch (Error er) {
			// エラー出力.
			outputBaseError(request, response, seqId, er);
		}
	}

	// 基本送信がGETとPOST以外のexecution.
	private void execNotPostAndGet(String method, HttpdRequest request,
			HttpdResponse response) throws Exception {
		// Unrecognised methods are answered with 501.
		if ("HEAD".equals(method)) {
			executionHead(request, response);
		} else if ("OPTIONS".equals(method)) {
			executionOptions(request, response);
		} else {
			executionNoSupprtMethd(request, response);
		}
	}

	// HEAD:
	private void executionHead(HttpdRequest request, HttpdResponse response)
			throws Exception {
		// -1 means no status decided yet. A failed authentication sets 401 here, and the resource
		// lookup below is then skipped.
		int state = -1;
		String authHeader = null;

		// 認証が必要な場合.
		HttpdAuthManager auth = (HttpdAuthManager) GlobalManager
				.getValue("AUTH_MANAGER");
		HttpdAuthElement emt = null;
		// No auth manager, or no auth element for this path, means the path needs no
		// authentication.
		if (auth != null && (emt = auth.getElement(request.getUrlPath())) != null) {

			// ユーザ管理をロード.
			HttpdAuthUsers users = (HttpdAuthUsers) GlobalManager
					.getValue("USERS_MANAGER");

			// Type 0 is Basic and type 1 is Digest. Any other type sends no challenge, and the
			// request goes on as if authenticated.
			if (emt.getAuthType() == 0) {
				// BASIC認証が成功しているかチェック.
				if (HttpdAuthBasic.isAuth(request, emt, users, request
						.getHeader()) == false) {
					authHeader = HttpdAuthBasic.getSendAuth(emt);
					state = 401;
				}
			} else if (emt.getAuthType() == 1) {
				// DIGEST認証が成功しているか確認.
				if (HttpdAuthDigest.isAuth(request, emt, users, request
						.getHeader()) == false) {
					authHeader = HttpdAuthDigest.getSendAuth(request, emt, users, request.getHeader());
					state = 401;
				}
			}
		}

		// Stays -1 on an auth failure, so returnHeader writes a Date built from timestamp 0.
		long last = -1;

		// 認証が成功した場合.
		if (state == -1) {
			// 許可されたリソースの場合は処理実行.
			boolean pub = false;
			boolean sc = false;
			HttpdExecutionManager pubMan = (HttpdExecutionManager) GlobalManager
					.getValue("PUBLIC_PAGE_MANAGER");
			HttpdExecutionManager scMan = (HttpdExecutionManager) GlobalManager
					.getValue("APPLICATION_PAGE_MANAGER");

			// リソースの更新日を取得.
			last = pubMan.getFileTime(request.getUrlPath());
			// The public manager is asked first. pub and sc record which manager knows the file,
			// so isRead is asked of that same manager.
			if (last == -1) {
				last = scMan.getFileTime(request.getUrlPath());
				if (last != -1) {
					sc = true;
				}
			} else {
				pub = true;
			}

			// リソースが存在しない場合.
			if (last == -1) {
				// Neither manager has a file time for the path, so the answer is 404.
				state = 404;
			}
			// 許可されていない場合.
			else if ((pub && !pubMan.isRead(request.getUrlPath()))
					|| (sc && !scMan.isRead(request.getUrlPath()))) {
				state = 403;
			} else {
				// 200 unless the client's cached copy is still current, in which case 304, decided
				// from the request headers and the resource time.
				state = 200;
				// クライアントキャッシュの場合.
				if (HttpdUtil.isClientCache(request.getHeader(), last)) {
					state = 304;
				}
			}
		}

		// ヘッダー送信.
		HttpdHeaders header = null;
		// A WWW-Authenticate header is added only when a 401 challenge was produced.
		if (authHeader != null) {
			// authヘッダがある場合は、セットする.
			header = new HttpdHeadersImpl();
			header.addHeader("WWW-Authenticate", authHeader);
		}
		// HEAD always gets headers only, with Content-Length 0, whatever the status.
		returnHeader(request, response, state, last, -1, -1, header);
	}

	// OPTIONS:
	private void executionOptions(HttpdRequest request, HttpdResponse response)
			throws Exception {
		// 標準レスポンス.
		HttpdResponse res = response.create(request, request.getUrlPath(),
				request.getKeepAliveTimeout(), request.getKeepAliveCount());
		// レスポンス送信処理.
		if (res.flushAndClose() == false) {
			// 送信済みの場合は、例外.
			throw new IOException("レスポンス返信処理に失敗しました");
		}
	}

	// 未サポートのメソッド.
	private void executionNoSupprtMethd(HttpdRequest request,
			HttpdResponse response) throws Exception {
		// 未サポート.
		WriteError.output(request, response, null, 501, null);
	}

	// 指定URL情報から対象のExecutionを取得し、実行する.
	private void executionTargetURL(byte[] binary, String method,
			HttpdRequest request, HttpdResponse response, int seqId)
			throws Exception {
		boolean errorFlag = false;
		try {
			HttpdExecutionManager pubMan = (HttpdExecutionManager) GlobalManager
					.getValue("PUBLIC_PAGE_MANAGER");
			HttpdExecutionManager scMan = (HttpdExecutionManager) GlobalManager
					.getValue("APPLICATION_PAGE_MANAGER");
			HttpdExecutionManager man = null;
			long last = -1;

			// シートベース情報取得.
			if (HttpdDef.isApplication(request)) {
				// Application requests are looked up only in the application manager. Other
				// requests try public first and fall back to application.
				last = scMan.checkToLastUpdateTime(request);
				if (last != -1) {
					man = scMan;
				}
			} else {
				last = pubMan.checkToLastUpdateTime(request);
				if (last == -1) {
					last = scMan.checkToLastUpdateTime(request);
					if (last != -1) {
						man = scMan;
					}
				} else {
					man = pubMan;
				}
			}
			// Neither manager has the path, so a 404 is thrown and then rendered by the catch
			// below through errorScript.
			if (man == null) {
				throw new HttpdStateException(404, new StringBuilder(
						"指定パス[").append(request.getUrlPath()).append(
						"]の内容は存在しません").toString());
			}

			// クライアントキャッシュの場合.
			if (HttpdUtil.isClientCache(request.getHeader(), last)) {
				// ヘッダー送信して(304更新無し)で返す.
				returnHeader(request, response, 304, last, request
						.getKeepAliveTimeout(), request.getKeepAliveCount(),
						null);
			} else {
				// リソースを取得して返す.
				man.get(binary, request, response);
			}
		} catch (Exception e) {
			// If errorScript itself fails, that error is only logged, so the finally block still
			// runs.
			errorFlag = true;
			try {
				errorScript(request, response, seqId, e);
			} catch (Exception ee) {

				LOG.error("output-error", ee);
			}
		} finally {
			// cometではない場合は、responseをフラッシュ.
			if (request.getConnectionInfo().isComet() == false) {
				// Non-comet responses are always flushed and closed here, including after an error
				// page. Comet responses stay open.
				response.flushAndClose();
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("## comet処理");
				}
			}
		}
	}

	// スクリプトエラー.
	private void errorScript(HttpdRequest request, HttpdResponse response,
			int seqId, Throwable e) throws Exception {

		// Script errors become a 500 page showing the message and, if present, the script error
		// details, separated by "<BR><BR>".
		if (e instanceof BaseScriptException) {
			// BaseScriptException例外処理.
			BaseScriptException se = (BaseScriptException) e;
			LOG.error("## error(id:" + seqId + ")-(url:" + request.getUrlPath()
					+ ")", se);
			StringBuilder buf = new StringBuilder();
			buf.append(se.getMessage()).append("<BR><BR>");
			if (se.getErrorScriptInfo() != null) {
				buf.append(se.getErrorScriptInfo());
			}
			String msg = buf.toString();
			buf = null;
			try {
				WriteError.output(request, response, null, 500,
						msg);
			} catch (Exception ee) {

				LOG.error("output-error", ee);
				// After logging, the error is rethrown so the caller knows the error page could
				// not be written.
				throw ee;
			}
		} else {
			// BaseScriptException以外の例外処理.
			outputBaseError(request, response, seqId, e);
		}
	}

	private void outputBaseError(HttpdRequest request, HttpdResponse response,
			int seqId, Throwable e) throws Exception {
		// This exception produces no log and no output.
		if (e instanceof NioNotConnectException) {
			return;
		}

		// HttpdStateException例外処理.
		if (e instanceof HttpdStateException) {
			HttpdStateException hs = (HttpdStateException) e;
			// Status 499 and below is logged as a warning without a stack trace, and 500 and above
			// as an error with one. In both cases the exception's own status and message are sent.
			if (hs.getState() <= 499) {
				// The null check guards only the log line. WriteError is still called with the
				// same request.
				if (request != null) {
					LOG.warn("## url:" + "(id:" + seqId + "):"
							+ request.getUrlPath() + " - status("
							+ hs.getState() + ") warning["
							+ hs.getErrorMessage() + "]");
				}
			} else {
				if (request != null) {
					LOG.error("## url:" + "(id:" + seqId + "):"
							+ request.getUrlPath() + " - status("
							+ hs.getState() + ") error", e);
				}
			}
			try {
				WriteError.output(request, response, null, hs.getState(), hs
						.getErrorMessage());
			} catch (Exception ee) {

				LOG.error("output-error", ee);
				throw ee;
			}
		} else if (e instanceof OptimisticLockException) {
			// データベース側の楽観的ロックエラーの場合.
			LOG.error(new StringBuilder("## error(id:").append(seqId)
					.append("):").toString(), e);
			try {
				// An optimistic-lock failure from the data layer is reported as 409 Conflict with
				// the exception message.
				WriteError.output(request, response, null, 409, e
						.getMessage());
			} catch (Exception ee) {

				LOG.error("output-error", ee);
				throw ee;
			}
		} else {
			// その他の例外.
			LOG.error(new StringBuilder("## error(id:").append(seqId)
					.append("):").toString(), e);
			try {
				// Any other exception becomes 500 with its message.
				WriteError.output(request, response, null, 500, e
						.getMessage());
			} catch (Exception ee) {

				LOG.error("output-error", ee);
				throw ee;
			}
		}
	}

	/**
	 * ヘッダー情報を返却.
	 */
	private void returnHeader(HttpdRequest request, HttpdResponse response,
			int state, long date, long timeout, int count, HttpdHeaders header)
			throws Exception {
		// Builds a header-only response with the given status. Keep-alive values come from the
		// request.
		HttpdResponse res = response.create(request, request.getUrlPath(),
				state, request.getKeepAliveTimeout(), request
						.getKeepAliveCount());
		// -1 means no resource time, so the Date header is built from timestamp 0.
		if (date == -1) {
			res.getHeader().setHeader("Date", HttpdTimestamp.getTimestamp(0L));
		} else {
			res.getHeader().setHeader("Date", HttpdTimestamp.getTimestamp(date));
		}
		// Content-Length 0 means no body follows, which is why HEAD, 303, 304 and empty 200
		// responses all share this method.
		res.getHeader().setHeader("Content-Length", "0");
		res.setHttpClose(false);

		// ヘッダーが登録されている場合.
		if (header != null) {
			// Extra headers such as Location or WWW-Authenticate are added after Date and
			// Content-Length.
			res.getHeader().add(header);
		}
		// レスポンス送信処理.
		if (res.flushAndClose() == false) {
			// 既に送信済みの場合は、例外.
			throw new IOException("レスポンス返信処理に失敗しました");
		}
	}

	/**
	 * 権限チェック.
	 */
    private boolean isAuth(HttpdRequest request, HttpdResponse response)
			throws Exception {

		// Stays null when authentication succeeds or is not required, and then isAuth returns
		// false.
		String authHeader = null;

		// 認証が必要な場合.
		HttpdAuthManager auth = (HttpdAuthManager) GlobalManager
				.getValue("AUTH_MANAGER");

		HttpdAuthElement emt = null;

		// The lookup and the type 0/1 dispatch match executionHead, but here a failure writes a
		// 401 page at once.
		if (auth != null && (emt = auth.getElement(request.getUrlPath())) != null) {

			// ユーザ管理をロード.
			HttpdAuthUsers users = (HttpdAuthUsers) GlobalManager
					.getValue("USERS_MANAGER");

			if (emt.getAuthType() == 0) {
				// BASIC認証が成功しているかチェック.
				if (HttpdAuthBasic.isAuth(request, emt, users, request
						.getHeader()) == false) {
					authHeader = HttpdAuthBasic.getSendAuth(emt);
				}
				// DIGEST認証が成功しているか確認.
			} else if (emt.getAuthType() == 1) {
				if (HttpdAuthDigest.isAuth(request, emt, users, request
						.getHeader()) == false) {
					authHeader = HttpdAuthDigest.getSendAuth(request, emt, users, request.getHeader());
				}
			}
		}

		// Sends 401 with the challenge header, and returns true so execution stops before any page
		// is run.
		if (authHeader != null) {

			HttpdHeaders addHeader = new HttpdHeadersImpl();
			addHeader.addHeader("WWW-Authenticate", authHeader);
			WriteError.output(request, response, addHeader, 401,
					null);
			return true;
		}

		return false;
	}

	/**
	 * gzipパラメータを設定
	 */
	private static final void putGzip(HttpdRequest req) {
		IniFile config = (IniFile) GlobalManager
				.getValue("CONFIG_MANAGER");
		// Reads server.gzip from the config on each request, with 0 as the default, and stores it
		// as a boolean on the request.
		boolean flag = ConvIniParam.getBoolean(config.get("server", "gzip", 0));
		req.setGzip(flag);
	}

	/**
	 * リクエストURLが、windows形式の場合.
	 */
	private void requestURLByWindowDirector(HttpdRequest request)
			throws Exception {
		String path = request.getUrlPath();

		// 既に「/」が設定されている場合. 修正なし.
		if (path.endsWith("/")) {
			// A path already ending in "/" is left as it is.
			return;
		}

		// ディレクトリの場合は、「/」を付加.
		HttpdExecutionManager man = (HttpdExecutionManager) GlobalManager
				.getValue("APPLICATION_PAGE_MANAGER");
		// The application manager is asked first, then the public one. Whichever reports a
		// directory gets "/" appended to the request path.
		if (man.isDirectory(path)) {
			request.setUrlPath(path + "/");
			return;
		}

		// ディレクトリの場合は、「/」を付加.
		man = (HttpdExecutionManager) GlobalManager
				.getValue("PUBLIC_PAGE_MANAGER");
		if (man.isDirectory(path)) {
			request.setUrlPath(path + "/");
			return;
		}
	}

	/**
	 * データを直接送信する.
	 */
	private void sendTo(byte[] data, long time, String mimeType,
			HttpdRequest request, HttpdResponse response) throws Exception {
		// null data writes nothing, not even headers.
		if (data != null) {
			// 標準レスポンス.
			response.create(request, request.getUrlPath(), request
					.getKeepAliveTimeout(), request.getKeepAliveCount());
			// クッキーセッションの設定.
			response.setCookieSession(request);
			// 最終更新日.
			response.getHeader().setHeader("Last-Modified",
					HttpdTimestamp.getTimestamp(time));

			// 出力情報などの設定.
			response.setHttpClose(false);
			// Without a mime type, no Content-Type header is set.
			if (mimeType != null && mimeType.length() > 0) {
				response.getHeader().setHeader("Content-Type", mimeType);
			}
			// gzip対象外(未対応または1024バイト未満)の場合は、Content-Lengthを設定.
			if (response.getGzip() && data.length >= 1024) {
			} else {
				// For example, with gzip on, a 1000-byte body has gzip turned off and
				// Content-Length 1000, while a 2048-byte body stays gzipped with no Content-Length
				// set.
				response.setGzip(false);
				response.getHeader().setHeader("Content-Length",
						String.valueOf(data.length));
			}

			// データ送信.
			OutputStream out = null;
			try {
				out = response.getOutput();
				out.write(data);
				out.flush();
				out.close();
				// Setting out to null after a normal close stops the finally block from closing it
				// a second time. The finally block closes it only if writing failed, and ignores
				// errors from that close.
				out = null;
				response.flushAndClose();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * パス(URL)をプッシュ.
	 */
	private final String pushUrl(int seqId, HttpdRequest request,
			HttpdResponse response, String path) throws Exception {
		// URLデコード.
		path = URLDecode.convert(path);
		// Drops the first character, the leading slash of the request path. Enclosing double or
		// single quotes are then removed, so "/%22a%22" decodes to "/\"a\"" and becomes "a".
		path = path.substring(1);
		if ((path.startsWith("\"") && path.endsWith("\""))
				|| (path.startsWith("'") && path.endsWith("'"))) {
			path = path.substring(1, path.length() - 1);
		}
		// 変換文字の問題.
		if (path.indexOf("\\") != -1) {
			// Backslashes become forward slashes before the path is checked.
			path = StringUtil.changeString(path, "\\", "/");
		}
		// 先頭が/でない場合は、付加する.
		String fPath = path;
		if (path.startsWith("/") == false) {
			fPath = new StringBuilder("/").append(path).toString();
		}
		// オブジェクトパス判別.
		if (fPath.startsWith(SeaBassDef.NOW_BASE_PATH)) {
			if (fPath.startsWith(SeaBassDef.NOW_APPLICATION_PATH)) {
				// アプリケーションPath.
				fPath = fPath.substring(SeaBassDef.NOW_APPLICATION_PATH
						.length() - 1);
			} else if (fPath.startsWith(SeaBassDef.NOW_PUBLIC_PATH)) {
				// パブリックPath.
				fPath = fPath.substring(SeaBassDef.NOW_PUBLIC_PATH.length() - 1);
			} else {
				// 指定URLは不正です.
				throw new HttpdStateException(403, "指定URLは不正です");
			}
			// リダイレクト.
			redirect(seqId, request, response, fPath);
			// 処理を終了.
			return null;
		} else {
			// オブジェクトパスではないので、顧客指定URLとして処理.
			fPath = null;

			// 元のパスを保持.
			String base = path;

			// フルパスを取得.
			path = FileUtil.getFullPath(path);
			// The resolved full path must start with NOW_FULL_PATH, or the request gets 403.
			// Exactly NOW_FULL_PATH maps to the root "/".
			if (path.startsWith(SeaBassDef.NOW_FULL_PATH) == false) {
				// 指定URLは不正です.
				throw new HttpdStateException(403, "指定URLは不正です");
			} else if (path.equals(SeaBassDef.NOW_FULL_PATH)) {
				request.setUrlPath("/");
				return "/";
			}

			// 変換済みのpathを存在するURLのみ選択する.
			boolean dirFlag = base.endsWith("/");
			// Keeps only the part after NOW_FULL_PATH as the request path.
			path = path.substring(SeaBassDef.NOW_FULL_PATH.length(), path
					.length());
			// 取得URLがディレクトリの場合はディレクトリを明示する.
			if (dirFlag == true) {
				path += "/";
				((HttpdRequestImpl) request).toDirectory();
			} else {
				// 指定パスがディレクトリの場合は、URL末尾に「/」を付与して返す.
				if (FileUtil.isDirExists(SeaBassDef.NOW_PUBLIC_PATH + base)
						|| FileUtil.isDirExists(SeaBassDef.NOW_APPLICATION_PATH
								+ base)) {
					// A directory requested without a trailing slash gets a 303 redirect to the
					// same path with "/" added, and null tells execution to stop.
					path += "/";
					redirect(seqId, request, response, path);
					return null;
				}
			}

			// Urlを変換して登録.
			request.setUrlPath(path);
			// The request path is updated too, so later code sees the same resolved value that
			// execution uses.
			return path;
		}
	}

	/**
	 * リダイレクト処理.
	 */
	private final void redirect(int seqId, HttpdRequest request,
			HttpdResponse response, String path) throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("## id:").append(seqId)
					.append(" url:").append(request.getUrlPath()).append(
							" message: パス ").append(path).append(" にリダイレクトします")
					.toString());
		}
		// レスポンスヘッダを変更.
		HttpdHeadersImpl header = new HttpdHeadersImpl();

		// 送信先をURL設定.
		header.addHeader("Location", path);

		// 303を返す.
		returnHeader(request, response, 303, -1, -1, -1, header);
	}

	/**
	 * 直接sendZeroを返す.
	 */
	private final void sendZero(HttpdRequest request, HttpdResponse response,
			String mime) throws Exception {

		// ヘッダーを生成.
		HttpdHeadersImpl header = new HttpdHeadersImpl();
		if (mime == null || mime.length() <= 0) {
			mime = "application/octet-stream";
		}
		// mimeを登録.
		header.setHeader("Content-Type", mime);

		// 200を返す.
		returnHeader(request, response, 200, -1, -1, -1, header);
	}

	/**
	 * seabass32モードかチェック.
	 */
	private static final void convertSeabass32(HttpdRequest req)
			throws Exception {
		// seabass32を使用してクライアントからデータを受け取った場合.
		HttpdParams p = req.getQuery();
		// Decoding runs only when the request has exactly one _seabass32 value starting with
		// "@sb32" and exactly one _sid. Otherwise the request is left unchanged.
		if (p.isKey("_seabass32") && p.size("_seabass32") == 1
				&& p.isKey("_sid") && p.size("_sid") == 1
				&& p.getParam("_seabass32", 0).startsWith("@sb32")) {
			// seabass32データを取得.
			String s = p.getParam("_seabass32", 0);

			// リクエストURLを取得.
			String reqURL = req.getClientAccessURL();
			// The query string is removed first, so the MD5 covers only the base URL. The _sid
			// value is then appended to form secKey.
			int pp = reqURL.indexOf("?");
			if (pp >= 0) {
				// リクエストURLの？以降は省く.
				reqURL = reqURL.substring(0, pp);
			}
			// 暗号化URLを取得.
			String secKey = new StringBuilder(String.valueOf(Digest.convert("MD5", reqURL
					.getBytes("UTF8")))).append(p.getParam("_sid")).toString();

			reqURL = null;

			// セキュリティkey.
			Seabass32Key seabass32Key = (Seabass32Key) ((GlobalManager
					.getInstance()).get("MANAGER_BY_SEABASS32"));

			// 特殊オペレーション(_key).
			String key;
			if (p.isKey("_key")) {
				// _keyが存在する場合.
				key = p.getParam("_key", 0);
				// "_" selects the stored default key, which is created if none exists yet. Any
				// other _key value is used as given.
				if ("_".equals(key)) {
					// _keyで_が指定されている場合.
					if ((key = seabass32Key.getDefaultKey()) == null) {
						// defaultKeyが登録されていない場合生成.
						key = seabass32Key.createDefaultKey();
					}
				}
				// セキュリティkey.
				int h = key.length() / 2;
				// Swaps the key's halves before hashing. "abcdef" (h=3) becomes "defabc", and
				// "abcde" (h=2) becomes "cdeab".
				key = Digest.convert("MD5", new StringBuilder(key.substring(h))
						.append(key.substring(0, h)).toString().getBytes("UTF8"));
			} else {
				// Without _key, the key comes from getSeabass32.
				key = seabass32Key.getSeabass32();
			}

			((HttpdRequestImpl) req).setSeabass32(true, key, secKey);

			// /seabass32データを変換.
			s = Seabass32.decToString(s, key, secKey);

			// 復元Queryを構築する.
			HttpdUtil.convertQueryByParams(req.getQuery(), s, "UTF8");

			// seabass32の情報を削除する.
			p.removeParam("_seabass32");
			// After the decoded pairs are merged into the query, _seabass32 and _sid are removed
			// so later handlers do not see them as ordinary parameters.
			p.removeParam("_sid");
		}
	}
}
