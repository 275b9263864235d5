/*
 * Builds one NetService around a fresh HttpdExecutionReceive, passing through the SSL option, both
 * size limits, the port and the bind address; destroy tears it down.
 */
package org.seltanex.seabass.httpd.engine;

import java.net.InetAddress;

import org.seltanex.seabass.net.NetService;
import org.seltanex.seabass.net.ssl.SslOption;

/**
 * Httpdエンジン. 受信処理(HttpdExecutionReceive)とネットワーク(NetService)を生成します.
 */
public class HttpdEngine {

	private NetService netService = null;

	public HttpdEngine(SslOption sslOpt, int max, int pool, int port, InetAddress addr) throws Exception {
		netService = new NetService(new HttpdExecutionReceive(), sslOpt, max, pool, port, addr);
	}

	public NetService getNetService() {
		return netService;
	}

	/**
	 * 停止.
	 */
	public void destroy() {
		if (netService != null) {
			netService.destroy();
		}
		// Clearing the field makes a second destroy a no-op, and getNetService returns null
		// afterwards.
		netService = null;
	}
}
