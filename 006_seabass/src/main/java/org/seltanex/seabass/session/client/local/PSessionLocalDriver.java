/*
 * Hands out in-process session managers: each call makes sure the shared PersistenceService holds
 * an engine, then wraps that engine in a new PSessionLocalManagerImpl.
 */
package org.seltanex.seabass.session.client.local;

import org.seltanex.bdb.BdbManager;
import org.seltanex.seabass.session.client.PSessionManager;
import org.seltanex.seabass.session.engine.PersistenceEngine;
import org.seltanex.seabass.session.engine.PersistenceService;

/**
 * ローカルのセッションドライバ.
 */
public class PSessionLocalDriver {

	/**
	 * ローカルセッションマネージャを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public static final PSessionManager getConnection() throws Exception {
		// Passing null works only when the service already holds an engine; otherwise init rejects
		// the null manager with IllegalArgumentException.
		return getConnection(null);
	}

	/**
	 * ローカルセッションマネージャを取得.
	 * 
	 * @param io
	 * @return
	 * @throws Exception
	 */
	public static final PSessionManager getConnection(final BdbManager io) throws Exception {
		// 永続化サービスが起動されていない場合.
		PersistenceService.getInstance().init(io);
		// 永続化エンジンを取得.
		final PersistenceEngine engine = PersistenceService.getInstance().getEngine();
		return new PSessionLocalManagerImpl(engine);
	}

}
