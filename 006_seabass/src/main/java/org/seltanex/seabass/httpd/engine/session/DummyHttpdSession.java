package org.seltanex.seabass.httpd.engine.session;

import java.util.Date;

/**
 * ダミーのセッション.
 */
public class DummyHttpdSession
	implements HttpdSession {
	
	/**
	 * コンストラクタ.
	 */
	public DummyHttpdSession() {}
	
	/**
	 * セッション情報を設定.
	 * 
	 * @param key
	 * @param data
	 */
	public void setElement(String key, String data) {
	}
	
	/**
	 * セッション情報を削除.
	 * 
	 * @param key
	 */
	public void removeElement(String key) {
	}

	/**
	 * セッション情報を取得.
	 * 
	 * @param key
	 * @return
	 */
	public String getElement(String key) {
		// Every getter returns null, so callers must treat a null id, value or date as no session.
		return null;
	}
	
	/**
	 * SessionIdを取得.
	 * 
	 * @return
	 */
	public String getSessionId() {
		return null;
	}
	
	/**
	 * 最後に更新された時間.
	 * 
	 * @return
	 */
	public Date getUpdateDate() {
		return null;
	}
}
