/*
 * Contract for an outgoing response: create prepares it for a request and URL, optionally with a
 * status, and then headers and flags are set before the body is written and flushAndClose ends it.
 * WriteError and ScriptManager treat a true isOutputStream as too late for an error page.
 */
package org.seltanex.seabass.httpd;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * HTTPレスポンス.
 */
public interface HttpdResponse {

	public HttpdResponse create(HttpdRequest request, String url, long timeout, int count) throws Exception;

	public HttpdResponse create(HttpdRequest request, String url, int state, long timeout, int count)
			throws Exception;

	public HttpdHeaders getHeader();

	public void setCookieSession(HttpdRequest request) throws Exception;

	public void setHttpCache(boolean cache);

	public void setHttpClose(boolean close);

	public boolean getGzip();

	public void setGzip(boolean gzip);

	public OutputStream getOutput() throws Exception;

	public PrintWriter getPrint() throws Exception;

	public boolean isOutputStream();

	public void flush() throws Exception;

	public boolean flushAndClose() throws Exception;
}
