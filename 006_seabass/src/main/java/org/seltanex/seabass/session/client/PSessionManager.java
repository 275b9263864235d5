package org.seltanex.seabass.session.client;

import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.util.BaseRandom;

/**
 * Sessionマネージャ.
 */
public interface PSessionManager {
	
	/**
	 * 新しいSessionIdを作成し、そのIdに対する新しいSessionを登録.
	 * 
	 * @param r
	 * @param keyValue
	 * @return
	 * @throws Exception
	 */
	public String createSession(BaseRandom r, BdbKeyValue keyValue)
		throws Exception;
	
	/**
	 * SessionIdに対するSession情報を取得.
	 * 
	 * @param r
	 * @param keyValue
	 * @param sessionId
	 * @return
	 * @throws Exception
	 */
	public PSession getSession(BaseRandom r, BdbKeyValue keyValue,
		String sessionId)
		throws Exception;
	
	/**
	 * 新しいSessionIdに対する新しいSessionを取得.
	 * 
	 * @param r
	 * @param keyValue
	 * @return
	 * @throws Exception
	 */
	public PSession getSession(BaseRandom r, BdbKeyValue keyValue)
		throws Exception;
	
	/**
	 * SessionIdに対するSessionを削除.
	 * 
	 * @param keyValue
	 * @param sessionId
	 * @throws Exception
	 */
	public void reomveSession(BdbKeyValue keyValue, String sessionId)
		throws Exception;
	
	/**
	 * 引数のSessionIdがデータベース内に存在するかチェック.
	 * 
	 * @param keyValue
	 * @param sessionId
	 * @return boolean データが存在する場合はtrueが返されます.
	 * @throws Exception
	 */
	public boolean isSession(BdbKeyValue keyValue, String sessionId)
		throws Exception;
	
	/**
	 * このSession情報が削除される時間[ms]情報を取得.
	 * 
	 * @return long [ms]単位で時間が返されます.
	 * @throws Exception
	 */
	public long getDeleteSessionTime()
		throws Exception;
	
}
