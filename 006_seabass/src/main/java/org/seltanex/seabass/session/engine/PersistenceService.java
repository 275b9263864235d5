/*
 * Process-wide holder of the single session engine. init builds a PersistenceEngineImpl once from
 * the given BdbManager and the optional ./conf/session.conf, and later calls return at once;
 * destroy tears the engine down and clears it so init can build a new one. init, destroy and
 * getEngine are synchronized on the one instance.
 */
package org.seltanex.seabass.session.engine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.bdb.BdbManager;
import org.seltanex.conf.Config;
import org.seltanex.conf.ReadConfigUtil;

/**
 * セッション機能有効化サービス.
 */
public class PersistenceService {

	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(PersistenceService.class);

	/** セッション詳細定義ファイル. **/
	private static final String SESSION_CONF = "./conf/session.conf";

	/** セクション定義情報. **/
	private static final String SESSION_SECTION = "session-def";

	/** セッション機能サービス. **/
	private static final PersistenceService SNGL = new PersistenceService();

	/** セッションエンジン. **/
	private PersistenceEngineImpl engine = null;

	/**
	 * コンストラクタ.
	 */
	private PersistenceService() {
	}

	/**
	 * インスタンスを取得.
	 * 
	 * @return
	 */
	public static final PersistenceService getInstance() {
		return SNGL;
	}

	/**
	 * セッションサービスの初期化.
	 * 
	 * @param io
	 *            対象のBDB入出力オブジェクトを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public synchronized void init(final BdbManager io) throws Exception {
		// Once an engine exists the argument is ignored, even a null or destroyed manager.
		if (this.engine != null) {
			return;
		}
		LOG.info("## PersistenceService - 生成.");
		// BdbManagerの必須チェック.
		if (io == null || io.isDestroy() == true) {
			throw new IllegalArgumentException("指定BDB管理オブジェクトは不正です");
		}
		try {
			// Without the file or its "session-def" section both timeouts are passed as -1;
			// otherwise cacheTime and sessionTime are read from the section with 0 given as the
			// default argument.
			final Config conf = new Config();
			// セッション細かい設定ファイルを取得.
			if (ReadConfigUtil.readConfig(conf, SESSION_CONF) == false ||
					conf.isSection(SESSION_SECTION) == false) {
				// セクションが無い場合は、デフォルト値.
				this.engine = new PersistenceEngineImpl(io, -1, -1);
			} else {
				// セクションがある場合は、読み込み.
				this.engine = new PersistenceEngineImpl(io,
						conf.getInt(SESSION_SECTION, "cacheTime", 0),
						conf.getInt(SESSION_SECTION, "sessionTime", 0));
			}
		} catch (final Exception e) {
			// エラーの場合.
			this.engine = null;
			// The field is reset to null so a later init can try again.
			throw e;
		}
	}

	/**
	 * セッションサービスの破棄.
	 * 
	 */
	public synchronized void destroy() {
		if (this.engine != null) {
			LOG.info("## PersistenceService - 破棄.");
			// Errors from the engine's destroy are swallowed so the field below is still cleared.
			try {
				this.engine.destroy();
			} catch (final Exception e) {
			}
		}
		this.engine = null;
	}

	/**
	 * セッションエンジンを取得.
	 * 
	 * @return PersistenceEngine セッションエンジンが返されます.
	 */
	public synchronized PersistenceEngine getEngine() {
		return this.engine;
	}

}
