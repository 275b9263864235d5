/*
 * Contract for an incoming request: method, a reassignable URL path, the resolved full path,
 * headers and query parameters. It also exposes connection data (remote address and port, SSL
 * flag, keep-alive limits), a session lookup that may throw, a random source and a settable gzip
 * flag.
 */
package org.seltanex.seabass.httpd;

import org.seltanex.seabass.httpd.engine.session.HttpdSession;
import org.seltanex.seabass.net.nio.ConnectionInfo;
import org.seltanex.util.BaseRandom;

/**
 * HTTPリクエスト.
 */
public interface HttpdRequest {

	public String getMethod();

	public String getUrlPath();

	public void setUrlPath(String url);

	public String getClientAccessURL();

	public String getFullPath();

	public HttpdHeaders getHeader();

	public HttpdParams getQuery();

	public long getKeepAliveTimeout();

	public int getKeepAliveCount();

	public ConnectionInfo getConnectionInfo();

	public String getRemoteAddress();

	public int getRemotePort();

	public HttpdSession getSession() throws Exception;

	public BaseRandom getRandom();

	public boolean isSsl();

	public boolean isGzip();

	public void setGzip(boolean gzip);
}
