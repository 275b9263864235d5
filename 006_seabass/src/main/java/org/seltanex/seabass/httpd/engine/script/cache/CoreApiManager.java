/*
 * When built, evaluates a fixed, ordered list of core JavaScript resources in one script context
 * and stores what they define as ApiManager's core map. Each source is also kept under its
 * "*"-prefixed name for getSrcScript and for error listings. Before any script runs, it creates
 * the master data cache, the validate cache, the shared memory, the lock map and a ReentrantLock,
 * and registers them in GlobalManager. Loading calls
 * CacheScriptManager.getInstance().insertPackage, so it needs that instance to be assigned first,
 * which CacheScriptManager.init does before building this class.
 */
package org.seltanex.seabass.httpd.engine.script.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.SeaBassException;
import org.seltanex.seabass.SeaBassScriptEngine;
import org.seltanex.seabass.SeaBassStackContext;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.SrcScript;
import org.seltanex.seabass.httpd.engine.script.dao.MasterCache;
import org.seltanex.seabass.httpd.engine.script.validate.ServerValidateCache;

/**
 * コアAPI処理管理.
 *
 *
 */
class CoreApiManager {

	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(CoreApiManager.class);

	/** ScriptEngineName. **/
	protected static final String ENGINE_NAME = "js";

	/** コアスクリプトリスト. **/
	private static final String[] LIST = new String[] { "org/seltanex/seabass/httpd/engine/script/js/default.js",
			"org/seltanex/seabass/httpd/engine/script/js/log.js",
			"org/seltanex/seabass/httpd/engine/script/js/io.js",
			"org/seltanex/seabass/httpd/engine/script/js/file_list.js",
			"org/seltanex/seabass/httpd/engine/script/js/utils.js",
			"org/seltanex/seabass/httpd/engine/script/js/html.js",
			"org/seltanex/seabass/httpd/engine/script/js/cacheJson.js",
			"org/seltanex/seabass/httpd/engine/script/js/validate.js",
			"org/seltanex/seabass/httpd/engine/script/js/tag.js",
			"org/seltanex/seabass/httpd/engine/script/js/validate_tag.js",
			"org/seltanex/seabass/httpd/engine/script/js/validate_lite.js",
			"org/seltanex/seabass/httpd/engine/script/js/master.js",
			"org/seltanex/seabass/httpd/engine/script/js/search.js",
			"org/seltanex/seabass/httpd/engine/script/js/input.js",
			"org/seltanex/seabass/httpd/engine/script/js/view.js",
			"org/seltanex/seabass/httpd/engine/script/js/record.js",
			"org/seltanex/seabass/httpd/engine/script/js/base_model.js",
			"org/seltanex/seabass/httpd/engine/script/js/dbm.js",
			"org/seltanex/seabass/httpd/engine/script/js/http_client.js",
			"org/seltanex/seabass/httpd/engine/script/js/mail.js",
			"org/seltanex/seabass/httpd/engine/script/js/template.js",
			"org/seltanex/seabass/httpd/engine/script/js/report.js",
			"org/seltanex/seabass/httpd/engine/script/js/rpc.js",
			"org/seltanex/seabass/httpd/engine/script/js/comet.js",
			"org/seltanex/seabass/httpd/engine/script/js/mttml.js",
			"org/seltanex/seabass/httpd/engine/script/js/startup.js", };

	/** コアスクリプト名リスト. **/
	private static final String[] LIST_NAME = new String[] { "*base_script", "*log", "*io", "*file_list", "*utils",
			"*html", "*cacheJSON", "*validate", "*tag", "*validate_tag", "*validate_lite", "*master", "*search",
			"*input", "*view", "*record", "*base_model", "*dbm", "*http_client", "*mail", "*template", "*report",
			"*rpc", "*comet", "*mttml", "*startup", };

	/** コアAPI名のヘッダー. **/
	private static final String HEAD = "*";

	/** APIソース.  **/
	private final Map<String, SrcScript> srcScripts = new ConcurrentHashMap<String, SrcScript>();

	/**
	 * コンストラクタ.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public CoreApiManager() throws Exception {
		// A load failure is logged and thrown again, so CacheScriptManager.init fails instead of
		// going on without a core API.
		try {
			loadScripts();
		} catch (Exception e) {
			LOG.error("## [coreApi] loadScriptError", e);
			throw e;
		}
	}

	/**
	 * ソースを取得.
	 *
	 * @param path
	 *            対象のソースパスを設定します.
	 * @return SrcScript スクリプトソースが返されます.
	 */
	public SrcScript getSrcScript(final String path) {
		// Paths without the "*" prefix return null without a lookup. A "*" name that was never
		// loaded also returns null, because the map has no entry for it.
		if (!isCache(path)) {
			return null;
		}
		return srcScripts.get(path);
	}

	/**
	 * パスがAPIキャッシュかチェック.
	 *
	 * @param path
	 *            対象のソースパスを設定します.
	 * @return boolean [true]スクリプトキャッシュです.
	 */
	public boolean isCache(String path) {
		if (path == null || (path = path.trim()).length() <= 0) {
			return false;
		} else if (path.startsWith(HEAD)) {
			return true;
		}
		return false;
	}

	/**
	 * スクリプト読み込み.
	 *
	 * @throws Exception
	 *             例外.
	 */
	private void loadScripts() throws Exception {
		// スクリプトコンテキスト.
		SeaBassContext context = null;
		// スクリプト数.
		int len = LIST.length;
		// 現在のスクリプトソース.
		SrcScript currentSrcScript = null;
		try {
			// マスターデータキャッシュを生成.
			final MasterCache masterCache = new MasterCache();
			// サーバーバリデータキャッシュを生成.
			final ServerValidateCache validateCache = new ServerValidateCache();
			// シェアメモリを生成.
			final Map<String, Object> shared = new ConcurrentHashMap<String, Object>();
			// ロック処理用共有メモリ.
			final Map<String, Object> lockShared = new ConcurrentHashMap<String, Object>();
			// システム用ロックオブジェクトを生成.
			final Lock lock = new ReentrantLock();
			// グローバルマネージャに設定.
			GlobalManager.getInstance().put("MASTER_DB_CACHE_MANAGER", masterCache);
			// These registrations happen before any script is evaluated, so a script that reaches
			// GlobalManager through "_$$seabass_manager" can already find them under these keys.
			GlobalManager.getInstance().put("VALIDATE_CACHE_MANAGER", validateCache);
			GlobalManager.getInstance().put("SHARED_MEMORY_MANAGER", shared);
			GlobalManager.getInstance().put("SYSTEM_LOCK_MANAGER", lock);
			GlobalManager.getInstance().put("LOCK_MANAGER", lockShared);
			// グローバルマネージャに設定したマスター情報をコンテキストに設定.

			context = SeaBassStackContext.getInstance().getContext(null);
			context.put("_$$seabass_manager", GlobalManager.getInstance());
			// マスターキャッシュ・シェアメモリをコンテキストに設定.
			context.put("_$cachedb$params", masterCache);
			context.put("_$shared$params", shared);
			// スクリプトエンジン.
			final SeaBassScriptEngine engine = ApiManager.getInstance().getScriptEngine();
			// スクリプトコンテキストからスクリプトAPIをキャッシュする.
			srcScripts.clear();
			// LIST[i] is paired with LIST_NAME[i] by index, and the loop is bounded by
			// LIST.length, so both arrays must keep the same length and order. All scripts run in
			// one context in list order, so each script sees what the earlier ones defined there.
			for (int i = 0; i < len; i++) {
				// スクリプト名を取得.
				String currentScriptName = LIST_NAME[i];
				if (LOG.isDebugEnabled()) {
					LOG.debug(">read[coreApi] - " + currentScriptName);
				}
				// スクリプトを取得.
				String script = ScriptDef.getScriptByResource(LIST[i]);
				// パッケージ情報を追加.
				script = CacheScriptManager.getInstance().insertPackage(script);
				// スクリプトソースを設定.
				currentSrcScript = new SrcScript(script);
				// The source is stored before eval, so a script that fails is still in srcScripts
				// and is currentSrcScript when the exception is caught below.
				srcScripts.put(currentScriptName, currentSrcScript);
				// 現在のスクリプト名を設定.
				context.setName(currentScriptName);
				// スクリプトを評価.
				engine.eval(script, context);
			}
			// スクリプトコンテキストから作成した情報を取得.
			Map<String, Object> coreApi = context.getMemory().getMap();
			// スクリプトコンテキストを初期化.
			context.getMemory().recreate();
			// コアAPIマップに設定.
			ApiManager.getInstance().setCoreApiMap(coreApi);
			// 正常に読み込み終了.
			if (LOG.isDebugEnabled()) {
				LOG.debug("** coreApi-cacheを読み込み");
			}
		} catch (SeaBassException se) {
			// 例外情報を出力して投げる.
			if (currentSrcScript != null) {
				CacheScriptManager.viewParseException(LOG, se, currentSrcScript);
			}
			throw se;
		} catch (Exception e) {
			throw e;
		} finally {
			// The context goes back to SeaBassStackContext after both success and failure, because
			// the finally block always runs.
			SeaBassStackContext.getInstance().releaseContext(context);
		}
	}
}
