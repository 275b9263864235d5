/*
 * Engine behind the session API: it opens the "_sessions_" database from the BdbManager, builds a
 * SessionCache over it, and pairs the cache with a CreateSession tracker for newly issued ids.
 * Data operations go to the cache, id creation goes to the tracker, and containsKey asks the cache
 * first and then the tracker. Each data method checks isUse first and throws IOException once
 * destroy has cleared the fields.
 */
package org.seltanex.seabass.session.engine;

import java.io.IOException;

import org.seltanex.bdb.Bdb;
import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.bdb.BdbManager;
import org.seltanex.util.BaseRandom;

/**
 * 永続化エンジン実装.
 */
class PersistenceEngineImpl implements PersistenceEngine {

	/** 待機ループ数. **/
	private static final int WAIT_LOOP = 25;

	/** 待機時間. **/
	private static final int WAIT_TIME = 100;

	/** セッションキャッシュ. **/
	private SessionCache sessionCache = null;

	/** セッション生成部分. **/
	private CreateSession createSession = null;

	@SuppressWarnings("unused")
	private PersistenceEngineImpl() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param manager
	 *            BdbManagerを設定します.
	 * @param cacheTimeout
	 *            キャッシュ期限を設定します.
	 * @param sessionTimeout
	 *            セッション期限を設定します.
	 * @throws Exception
	 */
	public PersistenceEngineImpl(final BdbManager manager, final int cacheTimeout, final int sessionTimeout)
			throws Exception {
		// BDBのセッションファイルを開く.
		final Bdb bdb = manager.get("_sessions_");
		// セッション管理インスタンス生成.
		final SessionCache sessionCache = new SessionCache(bdb, cacheTimeout, sessionTimeout);

		// If the new cache is not yet usable, it is polled up to 25 times at 100 ms intervals,
		// about 2.5 seconds in total, before failing with IOException.
		if (sessionCache.isUse() == false) {
			boolean flg = false;
			for (int i = 0; i < WAIT_LOOP; i++) {
				if (sessionCache.isUse() == true) {
					flg = true;
					break;
				}
				try {
					Thread.sleep(WAIT_TIME);
				} catch (final Exception e) {
				}
			}
			if (flg == false) {
				throw new IOException("生成に失敗しました");
			}
		}
		// CreateSession rejects a cache that is not usable, so it is built only after the wait
		// above.
		final CreateSession createSession = new CreateSession(sessionCache);

		// 設定.
		this.sessionCache = sessionCache;
		this.createSession = createSession;
	}

	@Override
	protected void finalize() throws Exception {
		this.destroy();
	}

	/**
	 * 終了.
	 */
	public void destroy() {
		// セッション生成管理を破棄.
		if (this.createSession != null) {
			// The tracker is destroyed first, stopping its monitor thread, then the cache it
			// refers to.
			this.createSession.destroy();
		}
		this.createSession = null;

		// セッションキャッシュを破棄.
		if (this.sessionCache != null) {
			this.sessionCache.destroy();
		}
		this.sessionCache = null;
	}

	@Override
	public String createSessionId(final BdbKeyValue keyValue, final BaseRandom baseRandom) throws Exception {
		if (this.isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		return this.createSession.createSessionKey(keyValue, baseRandom);
	}

	@Override
	public void put(final BdbKeyValue keyValue, final String sessionId, final String key, final byte[] value)
			throws Exception {
		if (this.isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		this.sessionCache.put(keyValue, sessionId, key, value);
	}

	@Override
	public void remove(final BdbKeyValue keyValue, final String sessionId) throws Exception {
		if (this.isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		this.sessionCache.remove(keyValue, sessionId);
	}

	@Override
	public void remove(final BdbKeyValue keyValue, final String sessionId, final String key) throws Exception {
		if (this.isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		this.sessionCache.remove(keyValue, sessionId, key);
	}

	@Override
	public byte[] get(final BdbKeyValue keyValue, final String sessionId, final String key) throws Exception {
		if (this.isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		return this.sessionCache.get(keyValue, sessionId, key);
	}

	@Override
	public long getLastUpdateTime(final BdbKeyValue keyValue, final String sessionId) throws Exception {
		if (this.isUse() == false) {
			throw new IOException("オブジェクトは無効な状態です");
		}
		return this.sessionCache.getLastUpdateTime(keyValue, sessionId);
	}

	@Override
	public boolean containsKey(final BdbKeyValue keyValue, final String sessionId) {
		if (this.isUse() == false) {
			return false;
		}
		boolean ret = false;
		// A session counts as existing if the cache holds it or if its id was issued within the
		// tracker's pending window, which lets a fresh id pass before any data is stored.
		if ((ret = this.sessionCache.containsKey(keyValue, sessionId)) == false) {
			return this.createSession.containsKey(sessionId);
		}
		return ret;
	}

	@Override
	public Bdb getBdb() {
		return this.sessionCache.io();
	}

	@Override
	public long getDeleteSessionTime() {
		// Returns -1 when unusable; PSessionLocalManagerImpl does not cache that value.
		if (this.isUse() == false) {
			return -1L;
		}
		return this.sessionCache.getDeleteSessionTime();
	}

	@Override
	public boolean isUse() {
		// The tracker's own isUse must hold too, since its destroy clears its fields.
		return this.sessionCache != null && this.createSession != null && this.createSession.isUse() == true;
	}

}
