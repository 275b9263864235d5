/*
 * Session manager bound to one PersistenceEngine. It issues ids, returns PSessionLocalImpl views
 * on existing or newly created sessions, deletes sessions and checks their existence, passing the
 * caller's keyValue to the engine each time. The session delete time is fetched from the engine
 * and cached in a field.
 */
package org.seltanex.seabass.session.client.local;

import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.seabass.session.client.PSession;
import org.seltanex.seabass.session.client.PSessionManager;
import org.seltanex.seabass.session.engine.PersistenceDefine;
import org.seltanex.seabass.session.engine.PersistenceEngine;
import org.seltanex.util.BaseRandom;

/**
 * PersistenceServerセッション用マネージャ.
 */
class PSessionLocalManagerImpl implements PSessionManager {

	/** PersistenceServerエンジン. **/
	private PersistenceEngine engine = null;

	@SuppressWarnings("unused")
	private PSessionLocalManagerImpl() {
	}

	/** セッション削除時間. **/
	private long deleteTime = -1L;

	/**
	 * コンストラクタ.
	 */
	public PSessionLocalManagerImpl(final PersistenceEngine engine) throws Exception {
		if (engine == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.engine = engine;
	}

	@Override
	public String createSession(final BaseRandom baseRandom, final BdbKeyValue keyValue) throws Exception {
		return this.engine.createSessionId(keyValue, baseRandom);
	}

	@Override
	public PSession getSession(final BaseRandom baseRandom, final BdbKeyValue keyValue) throws Exception {
		return getSession(baseRandom, keyValue, null);
	}

	@Override
	public PSession getSession(final BaseRandom baseRandom, final BdbKeyValue keyValue, String sessionId)
			throws Exception {
		// A null id, or one whose trimmed length is not 63, is replaced by a new id; the
		// two-argument overload passes null and so always gets a new session.
		if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceDefine.SESSION_KEY_LENGTH) {
			// セッションIDが存在しない場合は生成.
			sessionId = this.engine.createSessionId(keyValue, baseRandom);
		}
		// A well-formed id the engine does not know is also replaced, so callers must read
		// getSessionId from the result instead of assuming their id was kept; a just-created id
		// passes because the engine's containsKey also checks recently issued ids.
		if (this.engine.containsKey(keyValue, sessionId) == false) {
			sessionId = this.engine.createSessionId(keyValue, baseRandom);
		}
		return new PSessionLocalImpl(sessionId, keyValue, engine);
	}

	@Override
	public void reomveSession(final BdbKeyValue keyValue, String sessionId) throws Exception {
		if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceDefine.SESSION_KEY_LENGTH) {
			throw new IllegalArgumentException("指定セッションIDは不正です");
		}
		this.engine.remove(keyValue, sessionId);
	}

	@Override
	public boolean isSession(final BdbKeyValue keyValue, String sessionId) throws Exception {
		if (sessionId == null || (sessionId = sessionId.trim()).length() != PersistenceDefine.SESSION_KEY_LENGTH) {
			return false;
		}
		return this.engine.containsKey(keyValue, sessionId);
	}

	@Override
	public long getDeleteSessionTime() throws Exception {
		// Only a positive value is cached; if the engine returns zero or a negative value, such as
		// -1 when unusable, it is asked again on the next call.
		if (deleteTime > 0L) {
			return this.deleteTime;
		}
		this.deleteTime = this.engine.getDeleteSessionTime();
		return this.deleteTime;
	}

}
