package org.seltanex.seabass.session.engine;

import org.seltanex.bdb.Bdb;
import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.util.BaseRandom;

/**
 * 永続化エンジン.
 */
public interface PersistenceEngine {

	/** セッションキー長. **/
	public static final int SESSION_KEY_LENGTH = PersistenceDefine.SESSION_KEY_LENGTH;

	/**
	 * セッションIDを生成.
	 * 
	 * @param keyValue
	 *            対象のセッション項目を設定します.
	 * @param baseRandom
	 *            Random情報を設定します.
	 * @return String セッションIDが返されます.
	 */
	public String createSessionId(BdbKeyValue keyValue, BaseRandom baseRandom) throws Exception;

	/**
	 * セッションIDを設定.
	 * 
	 * @param keyValue
	 *            対象のセッション項目を設定します.
	 * @param sessionId
	 *            対象のセッションIDを設定します.
	 * @param key
	 *            対象の要素キーを設定します.
	 * @param value
	 *            対象の値を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void put(BdbKeyValue keyValue, String sessionId, String key, byte[] value) throws Exception;

	/**
	 * セッションの削除.
	 * 
	 * @param keyValue
	 *            対象のセッション項目を設定します.
	 * @param sessionId
	 *            対象のセッションIDを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void remove(BdbKeyValue keyValue, String sessionId) throws Exception;

	/**
	 * セッションIDの指定要素の削除.
	 * 
	 * @param keyValue
	 *            対象のセッション項目を設定します.
	 * @param sessionId
	 *            対象のセッションIDを設定します.
	 * @param key
	 *            対象の要素キーを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void remove(BdbKeyValue keyValue, String sessionId, String key) throws Exception;

	/**
	 * セッションIDを参照.
	 * 
	 * @param keyValue
	 *            対象のセッション項目を設定します.
	 * @param sessionId
	 *            対象のセッションIDを設定します.
	 * @param key
	 *            対象の要素キーを設定します.
	 * @return byte[] 対象のデータが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] get(BdbKeyValue keyValue, String sessionId, String key) throws Exception;

	/**
	 * セッションIDの最終更新時間を取得.
	 * 
	 * @param keyValue
	 *            対象のセッション項目を設定します.
	 * @param sessionId
	 *            対象のセッションIDを設定します.
	 * @return long 最終更新時間が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public long getLastUpdateTime(BdbKeyValue keyValue, String sessionId) throws Exception;

	/**
	 * セッションキーの存在チェック.
	 * 
	 * @param keyValue
	 *            対象のセッション項目を設定します.
	 * @param sessionId
	 *            対象のセッションIDを設定します.
	 * @return boolean true[存在します].
	 */
	public boolean containsKey(BdbKeyValue keyValue, String sessionId);

	/**
	 * Bdb情報を取得.
	 * 
	 * @return
	 */
	public Bdb getBdb();

	/**
	 * セッション削除時間.
	 * 
	 * @return long セッション削除時間が返されます.
	 */
	public long getDeleteSessionTime();

	/**
	 * オブジェクトの使用状況をチェック.
	 * 
	 * @return [true]の場合は、使用可能となります.
	 */
	public boolean isUse();

}
