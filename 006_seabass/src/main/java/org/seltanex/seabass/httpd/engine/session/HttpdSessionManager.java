package org.seltanex.seabass.httpd.engine.session;

import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.seabass.session.client.PSessionManager;
import org.seltanex.util.BaseRandom;

/**
 * HTTPDでのセッション制御マネージャ.
 * 
 */
public class HttpdSessionManager {
	
	/** セッションIdの文字長. **/
	public static final int SESSION_ID_LENGTH = 63;
	
	/** セッションマネージャ. **/
	private PSessionManager manager = null;
	
	/**
	 * コンストラクタ.
	 */
	private HttpdSessionManager() {}
	
	/**
	 * コンストラクタ.
	 */
	public HttpdSessionManager(PSessionManager manager) {
		this.manager = manager;
	}
	
	/**
	 * 新しくセッションオブジェクトを生成.
	 * 
	 * @param random
	 * @param keyValue
	 * @return
	 * @throws Exception
	 */
	public HttpdSession getNewSession(BaseRandom random, BdbKeyValue keyValue) throws Exception {
		// Each call wraps the session from the manager in a new PHttpdSessionImpl; no wrapper is
		// cached here.
		return new PHttpdSessionImpl(manager.getSession(random, keyValue));
	}
	
	/**
	 * セッションオブジェクトを取得.
	 * 
	 * @param random
	 * @param keyValue
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public HttpdSession getSession(BaseRandom random, BdbKeyValue keyValue, String id) throws Exception {
		return new PHttpdSessionImpl(manager.getSession(random, keyValue, id));
	}
	
	
	/**
	 * セッション存在チェック.
	 * 
	 * @param keyValue
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public boolean isSession(BdbKeyValue keyValue, String id) throws Exception {
		return manager.isSession(keyValue, id);
	}
	
	/**
	 * セッションを削除.
	 * 
	 * @param keyValue
	 * @param id
	 * @throws Exception
	 */
	public void removeSession(BdbKeyValue keyValue, String id) throws Exception {
		manager.reomveSession(keyValue, id);
	}
	
	/**
	 * セッション削除を行う定義時間をミリ秒で取得.
	 * 
	 * @return
	 */
	public long getDeleteTime() {
		// If the manager throws, the current time is returned instead of an error, so callers
		// always get a usable millisecond value.
		long ret = -1L;
		try {
			ret = manager.getDeleteSessionTime();
		} catch(Exception e) {
			ret = System.currentTimeMillis();
		}
		return ret;
	}
}
