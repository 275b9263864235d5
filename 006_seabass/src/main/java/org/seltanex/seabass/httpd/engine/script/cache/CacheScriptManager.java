package org.seltanex.seabass.httpd.engine.script.cache;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.SeaBassException;
import org.seltanex.seabass.SeaBassStackContext;
import org.seltanex.seabass.httpd.engine.script.SrcScript;
import org.seltanex.util.ObjectArray;

/**
 * スクリプトAPIマネージャ.
 *
 *
 */
public class CacheScriptManager {
	/** coreApiManager. **/
	private CoreApiManager coreApiManager = null;

	/** modelApiManager. **/
	private ModelApiManager modelApiManager = null;

	/** libApiManager. **/
	private LibApiManager libApiManager = null;

	/** APIコアキャッシュ. **/
	private static CacheScriptManager thisObject = null;

	/** エラーリスト数. **/
	private static final int ERROR_LIST_LENGTH = 15;

	/** エラーリストオフセット. **/
	private static final int ERROR_LIST_OFFSET = -5;

	/** エラーライン情報の初期位置作成用. **/
	private static final String ERROR_LINE = "0000";

	/**
	 * スクリプトAPIマネージャ初期化.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public static final void init() throws Exception {
		// thisObject must be set before the managers are built: CoreApiManager's constructor calls
		// getInstance().insertPackage() while loading.
		thisObject = new CacheScriptManager();
		thisObject.coreApiManager = new CoreApiManager();
		thisObject.modelApiManager = new ModelApiManager();
		thisObject.libApiManager = new LibApiManager();
		// Registered globally only after all three managers were built; a failure in any of them
		// leaves no global entry.
		GlobalManager.getInstance().put("SCRIPT_CACHE_MANAGER", thisObject);
	}

	/**
	 * このオブジェクトのインスタンス取得.
	 *
	 * @return CacheScriptManager このオブジェクトが返されます.
	 */
	public static final CacheScriptManager getInstance() {
		return thisObject;
	}

	/**
	 * コンストラクタ.
	 *
	 * @throws Exception
	 *             例外.
	 */
	private CacheScriptManager() throws Exception {
	}

	/** 処理の破棄. **/
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/** 処理の破棄. **/
	protected void destroy() {
		coreApiManager = null;
		modelApiManager = null;
		libApiManager = null;
	}

	/**
	 * 再アクセス処理.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public void reload() throws Exception {
		// modelApiの読み込み.
		modelApiManager.reload();
		// libApiの読み込み.
		libApiManager.reload();
	}

	/**
	 * 再アクセス処理.
	 *
	 * @param m
	 *            対象のモードを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void reload(String m) throws Exception {
		// Mode is trimmed and compared case-insensitively. Null, blank or unknown modes reload
		// both model and lib. The core API is never reloaded here.
		if (m == null || (m = m.trim()).length() <= 0) {
			reload();
		} else {
			m = m.toLowerCase();
			if ("model".equals(m)) {
				// modelApiの読み込み.
				modelApiManager.reload();
			} else if ("lib".equals(m)) {
				// libApiの読み込み.
				libApiManager.reload();
			} else {
				reload();
			}
		}
	}

	/**
	 * API関数の利用を開始します.
	 *
	 * @param name
	 *            スクリプト名を設定します. デバッグの場合はソース名などを登録できます. 任意の文字を指定することができます.
	 * @return SeaBassContext スクリプトコンテキストが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public SeaBassContext script(final String name) throws Exception {
		// コアAPIは初期起動読み込み固定.
		// other は、更新があるか調べて更新.
		modelApiManager.useScript();
		// Both managers' useScript run before the context is taken, so the context sees the maps
		// they last set.
		libApiManager.useScript();
		// スクリプトコンテキストを生成.
		SeaBassContext ret = SeaBassStackContext.getInstance().getContext(ApiManager.getInstance());
		if (name != null) {
			ret.setName(name);
		}
		return ret;
	}

	/**
	 * スクリプトにパッケージ情報を追加.
	 *
	 * @param script
	 *            対象のソースを設定します.
	 * @return String スクリプト文が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public String insertPackage(final String script) throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append(script);
		return buf.toString();
	}

	/**
	 * スクリプトコンテキストを解放.
	 *
	 * @param context
	 *            対象のコンテキストを設定します.
	 */
	public void exitScript(final SeaBassContext context) {
		SeaBassStackContext.getInstance().releaseContext(context);
	}

	/**
	 * スクリプトソースを取得.
	 *
	 * @param path
	 *            ソースパスを設定します.
	 * @return SrcScript スクリプトソースが返されます.
	 */
	public SrcScript getSrcScript(String path) {
		// Core paths are checked first, so any path starting with "*" never reaches the model or
		// lib managers.
		if (path == null || (path = path.trim()).length() <= 0) {
			return null;
		}
		// コアスクリプトの場合.
		if (coreApiManager.isCache(path)) {
			return coreApiManager.getSrcScript(path);
		}
		// モデルスクリプトの場合.
		else if (modelApiManager.isCache(path)) {
			modelApiManager.setReloadFlag(true);
			return modelApiManager.getSrcScript();
		}
		// ライブラリースクリプトの場合.
		else if (libApiManager.isCache(path)) {
			libApiManager.setReloadFlag(true);
			return libApiManager.getSrcScript();
		}
		return null;
	}

	/**
	 * パスがスクリプトキャッシュかチェック.
	 *
	 * @param path
	 *            対象のソースパスを設定します.
	 * @return boolean [true]スクリプトキャッシュです.
	 */
	public boolean isCache(String path) {
		if (path == null || (path = path.trim()).length() <= 0) {
			return false;
		}
		// コアスクリプト.
		if (coreApiManager.isCache(path)) {
			return true;
		}
		// モデルスクリプト.
		else if (modelApiManager.isCache(path)) {
			return true;
		}
		// ライブラリースクリプト.
		else if (libApiManager.isCache(path)) {
			return true;
		}
		return false;
	}

	/**
	 * 読み込みスクリプトのディレクトリを取得.
	 *
	 * @param path
	 *            対象のスクリプトパスを設定します.
	 * @return String ディレクトリが返されます.
	 */
	public String getDirectory(String path) {
		if (path == null || (path = path.trim()).length() <= 0) {
			return "";
		}
		// コアAPI.
		if (coreApiManager.isCache(path)) {
			// Core scripts are class-path resources, so they have no directory.
			return "";
		}
		// モデルAPI.
		else if (modelApiManager.isCache(path)) {
			return modelApiManager.getDirectory();
		}
		// ライブラリーAPI.
		else if (libApiManager.isCache(path)) {
			return libApiManager.getDirectory();
		}
		return "";
	}

	/**
	 * コンテキストのメモリ上のキー名を取得し、ストリングソートされた一覧を取得.
	 *
	 * @param context
	 *            対象のコンテキストを設定します.
	 * @return String[] 対象の文字リストが返されます. 存在しない場合は null が返されます.
	 */
	public String[] getNames(SeaBassContext context) {
		ObjectArray lst = new ObjectArray();
		pushMapKeys(lst, context.getMemory());
		int len = lst.size();
		if (len > 0) {
			// Keys are sorted as strings; null and empty keys were skipped in pushMapKeys.
			lst.sort();
			String[] ret = new String[len];
			System.arraycopy(lst.getObjects(), 0, ret, 0, len);
			lst.clear();
			return ret;
		}
		// Returns null, not an empty array, when the memory has no usable keys.
		return null;
	}

	/**
	 * スクリプト例外を解析し、ログ出力. [memo]スクリプト起動以外の例外用のメッセージ解析(requireなど)としてもつかえます. [memo]スクリプトは「debug」出力を
	 * 「true」にして起動すること.
	 *
	 * @param log
	 *            対象のログオブジェクトを設定します.
	 * @param se
	 *            対象のSeaBassExceptionを設定します.
	 * @param src
	 *            対象のスクリプトを設定します.
	 */
	public static final void viewParseException(Log log, SeaBassException se, SrcScript src) {
		// エラーのソースを取得したのち、処理を実施.
		if (!log.isDebugEnabled()) {
			// Runs only with debug logging enabled, although it writes at error level.
			return;
		}
		// 例外の行情報を取得し、行範囲を設定.
		int line = se.getTopLine();
		log.error("## scriptError(" + se.getTopScriptName() + ") [Line:" + line + "]");
		if (line <= 0) {
			return;
		}
		// With an error on line 12 this prints lines 7 to 21. Errors on lines 1 to 5 start at line
		// 1.
		line += ERROR_LIST_OFFSET;
		if (line <= 0) {
			line = 1;
		}
		String one;
		for (int i = 0; i < ERROR_LIST_LENGTH; i++) {
			one = src.get(line + i);
			if (one == null) {
				log.error("## !!maxScriptLine:" + src.lines());
				break;
			}
			String ln = String.valueOf(line + i);
			// Left-pads the line number to four digits, for example 7 becomes "0007".
			ln = ERROR_LINE.substring(ln.length()) + ln;
			log.error("[" + ln + "]:" + one);
		}
	}

	/**
	 * Map内のキーを全て取得.
	 *
	 * @param lst
	 *            対象のリストを設定します.
	 * @param map
	 *            対象のマップを設定します.
	 */
	@SuppressWarnings("rawtypes")
	private void pushMapKeys(ObjectArray lst, Map map) {
		if (map == null) {
			return;
		}
		String key;
		Iterator ita = map.keySet().iterator();
		for (; ita.hasNext();) {
			key = (String) ita.next();
			if (key == null || key.length() <= 0) {
				continue;
			}
			lst.add(key);
		}
	}

}
