/*
 * Filter contract with init and destroy around two per-request hooks; the first may return a
 * response and the second receives a base and a dummy response.
 */
package org.seltanex.seabass.httpd;

/**
 * URL単位の入出力フィルタ(conf/filter.conf).
 */
public interface HttpdIOFilter {

	public void init() throws Exception;

	public void destroy() throws Exception;

	public HttpdResponse beforePointContents(HttpdRequest request, HttpdResponse response) throws Exception;

	public void endPointContents(HttpdRequest request, HttpdResponse base, HttpdResponse dummy) throws Exception;
}
