/*
 * Writes a complete error response and closes it. The page comes from the ERROR_PAGE_MANAGER in
 * GlobalManager, falling back to that manager's default page when it throws, or to plain "state
 * reason" text when no page is produced. The page is sent as UTF-8 HTML with an exact
 * Content-Length.
 */
package org.seltanex.seabass.httpd.engine;

import java.io.OutputStream;

import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.httpd.HttpdErrorDef;
import org.seltanex.seabass.httpd.HttpdHeaders;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.httpd.engine.errors.HttpdErrorPageManager;

/**
 * エラーレスポンスの出力.
 */
public class WriteError {

	private WriteError() {
	}

	/**
	 * エラーページを出力.
	 * 
	 * @param header 追加ヘッダ(null可).
	 * @param state HTTPステータス.
	 * @param message 詳細メッセージ(null可).
	 */
	public static final void output(HttpdRequest request, HttpdResponse response, HttpdHeaders header,
			int state, String message) throws Exception {
		if (request == null || response == null) {
			return;
		}
		// 既に出力中の場合はエラーページを出力できない.
		if (response.isOutputStream()) {
			response.flushAndClose();
			return;
		}
		String url = request.getUrlPath();
		// A missing or relative URL path becomes "/", so the page manager and create always get an
		// absolute path.
		if (url == null || !url.startsWith("/")) {
			url = "/";
		}
		HttpdErrorPageManager man = (HttpdErrorPageManager) GlobalManager.getValue("ERROR_PAGE_MANAGER");
		String reason = HttpdErrorDef.convertErrorMessage(state);
		String page = null;
		if (man != null) {
			try {
				page = man.getErrorPage(url, state, reason, message);
			} catch (Exception e) {
				// If the default page also throws, the exception propagates to the caller.
				page = man.getDefaultErrorPage(url, state, reason, message);
			}
		}
		if (page == null) {
			// E.g. state 404 with no page yields the body "404 Not Found".
			page = state + " " + reason;
		}
		// Content-Length uses the encoded byte count, not the character count, so non-ASCII text
		// is sized correctly.
		byte[] b = page.getBytes("UTF8");
		response.create(request, url, state, request.getKeepAliveTimeout(), request.getKeepAliveCount());
		response.setHttpCache(false);
		// Gzip is off so the bytes written match the Content-Length set below.
		response.setGzip(false);
		response.getHeader().setHeader("Content-Type", "text/html; charset=utf-8");
		response.getHeader().setHeader("Content-Length", String.valueOf(b.length));
		if (header != null) {
			// Caller-supplied headers are merged in after the fixed ones.
			response.getHeader().add(header);
		}
		OutputStream out = response.getOutput();
		out.write(b);
		response.flushAndClose();
	}
}
