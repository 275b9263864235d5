/*
 * init wraps a local session driver, connected through the shared BdbService instance, in a new
 * HttpdSessionManager; destroy does nothing.
 */
package org.seltanex.seabass.httpd.engine.session;

import org.seltanex.seabass.dbm.BdbService;
import org.seltanex.seabass.session.client.local.PSessionLocalDriver;

/**
 * セッションサービス.
 * 
 */
public class SessionService {
	
	public static final HttpdSessionManager init() throws Exception {
		return new HttpdSessionManager(PSessionLocalDriver
			.getConnection(BdbService.getInstance().get()));
	}
	
	public static final void destroy() throws Exception {
	}
}
