package org.seltanex.seabass.httpd.engine.session;

import java.util.Date;

/**
 * HTTPDでのセッション制御.
 *
 */
public interface HttpdSession {
	
	/** セッション名. **/
	public static final String SESSION_NAME = "seltanex-session";

	/**
	 * セッション情報を設定.
	 * 
	 * @param key
	 * @param data
	 */
	public void setElement(String key, String data);
	
	/**
	 * セッション情報を削除.
	 * 
	 * @param key
	 */
	public void removeElement(String key);

	/**
	 * セッション情報を取得.
	 * 
	 * @param key
	 * @return
	 */
	public String getElement(String key);

	/**
	 * SessionIdを取得.
	 * 
	 * @return
	 */
	public String getSessionId();

	/**
	 * 最後に更新された時間.
	 * 
	 * @return
	 */
	public Date getUpdateDate();
}
