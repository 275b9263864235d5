package org.seltanex.seabass.session.client;

/**
 * Sessionオブジェクト.
 */
public interface PSession {
	
	/**
	 * オブジェクトを登録.
	 * 
	 * @param key
	 * @param obj
	 * @throws Exception
	 */
	public void put(String key, Object obj)
		throws Exception;
	
	/**
	 * 指定のオブジェクトを削除.
	 * 
	 * @param key
	 * @throws Exception
	 */
	public void remove(String key)
		throws Exception;
	
	/**
	 * オブジェクトを取得します.
	 * 
	 * @param key
	 * @throws Exception
	 */
	public Object get(String key)
		throws Exception;
	
	/**
	 * このオブジェクトのセッションIDを取得.
	 * 
	 * @return String セッションIDが返されます.
	 * @throws Exception
	 */
	public String getSessionId()
		throws Exception;
	
	/**
	 * 最終更新時間を取得.
	 * 
	 * @return long 最終更新時間がmsとして取得されます.
	 * @throws Exception
	 */
	public long getUpdateTime()
		throws Exception;
	
}
