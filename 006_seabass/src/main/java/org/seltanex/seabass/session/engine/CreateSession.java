/*
 * Issues new session ids and records each one with its creation time in a concurrent map, so an id
 * counts as existing before any data is stored under it. A CreateSessionMonThread shares that map
 * and drops entries older than TIMEOUT (30 seconds); destroy stops the thread and releases the map
 * and cache reference.
 */
package org.seltanex.seabass.session.engine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.util.BaseRandom;
import org.seltanex.util.RandomId;

/**
 * 生成セッション項目管理.
 */
class CreateSession {

	/** セッション生成タイムアウト. **/
	private static final long TIMEOUT = (1000L * 30);

	/** セッション管理. **/
	private Map<String, Long> map = null;

	/** セッションキャッシュ. **/
	private SessionCache cacheSession = null;

	/** 監視スレッド. **/
	private CreateSessionMonThread thread = null;

	@SuppressWarnings("unused")
	private CreateSession() {
	}

	/**
	 * コンストラクタ.
	 */
	protected CreateSession(final SessionCache cacheSession) throws Exception {
		// The cache must already be usable, since new ids are checked against it.
		if (cacheSession == null || cacheSession.isUse() == false) {
			throw new IllegalArgumentException("SessionCacheは不正です");
		}
		try {
			// セッションキャッシュ設定.
			this.cacheSession = cacheSession;

			// 生成セッション初期化.
			this.map = new ConcurrentHashMap<String, Long>();

			// 生成セッション監視スレッド起動.
			this.thread = new CreateSessionMonThread(this.map, TIMEOUT);

		} catch (final Exception e) {
			// On failure, destroy stops any thread already started and clears the fields before
			// the exception is rethrown.
			this.destroy();
			throw e;
		}
	}

	@Override
	protected void finalize() throws Exception {
		this.destroy();
	}

	/**
	 * 終了.
	 */
	public void destroy() {
		// 監視スレッドを停止.
		if (this.thread != null) {
			this.thread.stopThread();
		}
		this.thread = null;

		// マップを破棄.
		if (this.map != null) {
			this.map.clear();
		}
		this.map = null;

		// セッションキャッシュをクリア.
		this.cacheSession = null;
	}

	/**
	 * セッション要素を生成.
	 * 
	 * @param keyValue
	 *            セッション項目を設定します.
	 * @param random
	 *            Random情報を設定します.
	 * @return String セッションキーが返されます.
	 */
	public String createSessionKey(final BdbKeyValue keyValue, final BaseRandom random) throws Exception {
		if (this.isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		String ret = null;
		while (true) {
			// Retries with a 5 ms pause until a 63-character random id is found in neither the
			// pending map nor the session cache; the number of attempts has no upper bound.
			ret = RandomId.get(PersistenceDefine.SESSION_KEY_LENGTH, random);
			if (this.map.containsKey(ret) || this.cacheSession.containsKey(keyValue, ret)) {
				try {
					Thread.sleep(5L);
				} catch (final Exception e) {
				}
				continue;
			}
			break;
		}
		// キーを設定.
		this.map.put(ret, new Long(System.currentTimeMillis()));
		// The id has just been stored with the current time, which starts its 30-second pending
		// window.
		return ret;
	}

	/**
	 * キーの存在を取得.
	 * 
	 * @param sessionId
	 *            セッションIDを設定します.
	 * @return boolean trueの場合、存在します.
	 */
	public boolean containsKey(String sessionId) {
		// A hit stores the current time again, so each lookup extends the pending window by
		// another 30 seconds.
		if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceDefine.SESSION_KEY_LENGTH) {
			return false;
		} else if (this.map.containsKey(sessionId)) {
			// タイムアウト延期.
			this.map.put(sessionId, new Long(System.currentTimeMillis()));
			return true;
		}
		return false;
	}

	/**
	 * 有効かチェック.
	 * 
	 * @return
	 */
	public boolean isUse() {
		// Usable only while all three fields are set; destroy clears them.
		return this.map != null && this.cacheSession != null && this.thread != null;
	}

}
