package org.seltanex.seabass.net;

import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.net.nio.ConnectionInfo;

/**
 * HTTP受信時のコールバック処理.
 *
 */
public interface HttpReceiveCallback {
	/**
	 * コールバック処理メイン.
	 * 
	 * @param channelId
	 * @param ipPort
	 * @param regist
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void execution(byte[] channelId, ConnectionInfo ipPort,
		int regist, HttpdRequest request, HttpdResponse response) throws Exception;
}
