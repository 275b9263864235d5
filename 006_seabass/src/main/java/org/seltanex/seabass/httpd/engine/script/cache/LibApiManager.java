/*
 * Keeps one combined script, built from the library files that ScriptDef.getUseScript reports for
 * the lib directory, evaluated and published to ApiManager as the library map. useScript is the
 * per-use trigger. It reloads when a set reload flag finds changed manager code, when the stored
 * package id no longer matches JsDef's default, or when 30 seconds have passed and the manager
 * code changed. loadScript joins the files behind header lines, records each file's line offset in
 * a SrcScript for error display, and evaluates the result on a pooled context. If loading fails,
 * it restores the previous code, package id and timestamp.
 */
package org.seltanex.seabass.httpd.engine.script.cache;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.SeaBassException;
import org.seltanex.seabass.SeaBassScriptEngine;
import org.seltanex.seabass.SeaBassStackContext;
import org.seltanex.seabass.httpd.engine.script.DummyBaseModel;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.SrcScript;
import org.seltanex.seabass.httpd.engine.script.SrcScriptList;
import org.seltanex.seabass.httpd.engine.script.js.JsDef;
import org.seltanex.seabass.httpd.engine.script.scripts.IncludeScript;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * [lib_api].jsのマネージャ.
 */
class LibApiManager {
	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(LibApiManager.class);

	/** エンジン名. **/
	protected static final String ENGINE_NAME = "js";

	/** キャッシュ名. **/
	protected static final String SCRIPT_NAME = "[lib_api]";

	/** 有効可能なライブラリスクリプト読み込み物理パス. **/
	private static final String READ_DIR = baseDir();

	// 確認時間(ミリ秒).
	private static final long CHECK_TIME = 30000L;

	// 前回、マネージャースクリプトをロードした際の時間を取得.
	private final AtomicLONG beforeTime = new AtomicLONG(-1L);

	// マネージャ(インクルード含む).
	private final AtomicOBJECT<String> libCode = new AtomicOBJECT<String>();

	// コンパイル後のソース別の行番号ガイド情報取得.
	private final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();

	// 使用しているパッケージIDを取得.
	private final AtomicINT packageId = new AtomicINT(-1);

	// リロードされたかチェック.
	private final AtomicBOOL reloadFlag = new AtomicBOOL(false);

	/**
	 * コンストラクタ.
	 * 
	 * @throws Exception
	 */
	public LibApiManager() throws Exception {
		// The initial load runs in the constructor, so any load failure is logged and rethrown and
		// no manager is created.
		try {
			// 初期ロード.
			loadScript();
		} catch (Exception e) {
			LOG.error("## [libApi] loadScriptError", e);
			throw e;
		}
	}

	@Override
	protected void finalize() throws Exception {
		// Resets every held value to its initial state when the instance is finalized.
		clear();
	}

	/**
	 * ベースディレクトリ情報を取得.
	 * 
	 * @return
	 */
	private static final String baseDir() {
		try {
			// This runs during static initialization, and if the path cannot be resolved READ_DIR
			// stays null and is passed as is to every ScriptDef and IncludeScript call.
			return FileUtil.getFullPath("lib/") + FileUtil.FILE_SPACE;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 設定内容をクリアします.
	 */
	protected void clear() {
		// After this, beforeTime is -1, so the next useScript call always passes the 30-second
		// test and compares the manager code.
		reloadFlag.set(false);
		beforeTime.set(-1L);
		libCode.set(null);
		srcScript.set(null);
		packageId.set(-1);
	}

	/**
	 * [lib_api].jsを再読み込み.
	 * 
	 * @throws Exception
	 */
	public void reload() throws Exception {
		// 読み直し.
		loadScript();
	}

	/**
	 * トリガを元に、必要に応じたスクリプトUSE実行.
	 * 
	 * @throws Exception
	 */
	public void useScript() throws Exception {
		// Marks that the manager code was already compared in this call, so the timed check below
		// only restamps the time instead of rebuilding and comparing the code a second time.
		boolean reloadCheck = false;
		try {
			// リロードチェック.
			if (reloadFlag.get()) {
				// The flag is cleared before the comparison, so one setReloadFlag(true) causes at
				// most one comparison.
				reloadFlag.set(false);
				reloadCheck = true;
				String cd = libCode.get();
				// A null stored code means no library was loaded last time, so any reload request
				// rebuilds the script.
				if (cd == null || !cd.equals(createLibMonitor())) {
					loadScript();
					return;
				}
			}
			// パッケージバージョン番号が違う場合は、再読み込み.
			int pid = packageId.get();
			// A package id of -1 means nothing is loaded, so the package check is skipped;
			// otherwise a change in the default package id forces a full reload.
			if (pid != -1 && pid != JsDef.getDefaultPackageId()) {
				loadScript();
				return;
			}
			// 規定秒数分を超えている場合は確認.
			if (beforeTime.get() + CHECK_TIME <= System.currentTimeMillis()) {
				String cd = libCode.get();
				if (!reloadCheck &&
						(cd == null || !cd.equals(createLibMonitor()))) {
					// 変化していれば、再度読み込み.
					loadScript();
				} else {
					// 変化がなければ時間のみ再セット.
					beforeTime.set(System.currentTimeMillis());
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * コンパイル後のソース別の行番号ガイド情報を取得.
	 * 
	 * @return
	 */
	public SrcScript getSrcScript() {
		// Null before the first load, after clear, and after a load that found no library files.
		return srcScript.get();
	}

	/**
	 * スクリプトがキャッシュ一覧かチェック.
	 * 
	 * @param path
	 * @return
	 */
	public boolean isCache(String path) {
		// Only an exact match with "[lib_api]" after trimming counts; null or blank input gives
		// false, and loadScript uses this to tell its own errors from others.
		if (path != null && (path = path.trim()).length() > 0) {
			if (path.equals(SCRIPT_NAME)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * リロードフラグを設定.
	 * 
	 * @param f
	 */
	public void setReloadFlag(boolean f) {
		// Takes effect on the next useScript call, which then compares the manager code against
		// the directory.
		reloadFlag.set(f);
	}

	/**
	 * このマネージャが持つディレクトリを取得.
	 * 
	 * @return
	 */
	public String getDirectory() {
		// This is the relative directory name, not the resolved READ_DIR path.
		return "lib/";
	}

	/**
	 * [lib_api].js を読み込む.
	 * 
	 * @throws Exception
	 */
	private void loadScript() throws Exception {
		// Counts only the files that were actually appended; it stays 0 when every read returns
		// null.
		int cnt = 0;
		// These snapshots are restored by the catch block if anything below throws.
		String beforeManagerCode = this.libCode.get();
		int beforePackageId = packageId.get();
		long beforeBeforeTime = beforeTime.get();
		SeaBassContext context = null;
		SrcScript currentSrcScript = null;
		try {
			// 有効なスクリプトを取得.
			String[] libs = ScriptDef.getUseScript(READ_DIR);

			int startPos = 0;
			if (libs != null && libs.length > 0) {
				// [lib_api]全体スクリプトを作成.
				StringBuilder buf = new StringBuilder();
				int[] outLine = new int[1];
				// 初期設定.
				this.libCode.set(ScriptDef.getScriptManagerCode(libs, READ_DIR));
				this.packageId.set(JsDef.getPackageId());
				outLine[0] = 0;
				beforeTime.set(System.currentTimeMillis());

				// コンテキストをプールから取得.
				context = SeaBassStackContext.getInstance().getContext(ApiManager.getInstance());
				// startPos starts at 0 through outLine[0].
				startPos = outLine[0];
				outLine = null;

				int len = libs.length;
				// ガイド情報作成.
				currentSrcScript = new SrcScript();
				// 有効なスクリプトを連結して(js)ライブラリgroupをコンパイル.
				for (int i = 0; i < len; i++) {
					// A file whose read returns null is skipped entirely: it gets no header, no
					// line offset and no increase in cnt.
					String s = IncludeScript.readScript(
							READ_DIR + "/" + libs[i], "UTF8");
					// スクリプトが存在する場合.
					if (s != null) {
						// 処理名.
						if (LOG.isDebugEnabled()) {
							LOG.debug(">read[lib] - " + libs[i]);
						}

						// cntが0以外は改行.
						if (cnt != 0) {
							// The separator line counts toward the offsets of later files.
							buf.append("\n");
							startPos++;
						}

						// コメント.
						buf.append("/** libName << ").append(libs[i])
								.append(" >> **/\n");
						// Worked example: a first file of 10 lines is registered at offset 1 and
						// leaves startPos at 11, and a second file then adds 1 for the separator
						// and 1 for its header and is registered at 13.
						startPos++;

						// ソース別の行全体の行数を取得.
						int targetSize = SrcScript.getScriptList(s);
						// ライブラリの行ガイドを設定.
						SrcScriptList srcLst = new SrcScriptList(libs[i],
								startPos, targetSize);
						currentSrcScript.setSrcScriptList(srcLst);
						// 内容情報を追加.
						buf.append(s);
						// 設定された行数を加算して、処理終了物の全体の行番号を取得.
						startPos += targetSize;
						cnt++;
					}
				}

				// 全体スクリプトを取得.
				String script = buf.toString();
				buf = null;

				// ライブラリの行ガイド作成.
				currentSrcScript.create(script);

				// スクリプトエンジンとコンテキストを取得.
				SeaBassScriptEngine engine = ApiManager.getInstance().getScriptEngine();

				// スクリプト名を設定.
				context.setName(SCRIPT_NAME);
				// ダミーBaseModel.
				context.put("_$script$base_model", new DummyBaseModel());
				// evalして、[lib_api].js定義内容を取得.
				engine.eval(script, context);
				// The definitions left in the context's memory are taken as the library map before
				// that memory is recreated and the context goes back to the pool.
				Map<String, Object> libManager = context.getMemory().getMap();
				context.getMemory().recreate();
				// ApiManagerに設定.
				ApiManager.getInstance().setLibMap(libManager);

				if (LOG.isDebugEnabled()) {
					LOG.debug("** lib-cacheを読み込み");
				}
			}
			// 有効なスクリプトファイルが存在しない場合.
			if (cnt <= 0) {
				// With no appended file, the map in ApiManager is cleared and the package id
				// becomes -1, which disables the package check. The time is still stamped, so the
				// next directory comparison waits 30 seconds.
				this.libCode.set(null);
				this.packageId.set(-1);
				// マネージャ情報を初期化.
				ApiManager.getInstance().setLibMap(null);
				beforeTime.set(System.currentTimeMillis());
			}
			// On success the pending reload flag is dropped and the new line guide replaces the
			// old one; the guide is null when there were no library files.
			reloadFlag.set(false);
			// コンパイル後のソース別の行番号ガイド情報取得.
			this.srcScript.set(currentSrcScript);
		} catch (Exception e) {
			// eventSrcScriptをソース表示.
			if (e instanceof SeaBassException && currentSrcScript != null) {
				// When the error's top script is not "[lib_api]", the line guide held by
				// CacheScriptManager for that script is used to show the error location.
				SeaBassException se = (SeaBassException) e;
				String errName = se.getTopScriptName();
				if (!isCache(errName)) {
					currentSrcScript = CacheScriptManager.getInstance().getSrcScript(errName);
				}
				CacheScriptManager.viewParseException(LOG,
						(SeaBassException) e, currentSrcScript);
			}
			// エラー内容を戻す.
			this.libCode.set(beforeManagerCode);
			this.packageId.set(beforePackageId);
			this.beforeTime.set(beforeBeforeTime);
			throw e;
		} finally {
			// コンテキストをプールに戻す.
			SeaBassStackContext.getInstance().releaseContext(context);
		}
	}

	/**
	 * ライブラリのスクリプトマネージャ全体のコードを生成します.
	 * 
	 * @return
	 * @throws Exception
	 */
	private String createLibMonitor() throws Exception {
		// Uses the same two ScriptDef calls as loadScript, so an equal string means the directory
		// content is seen as unchanged.
		if (LOG.isDebugEnabled()) {
			LOG.debug("## read LibCode");
		}

		// 有効なスクリプトを取得.
		String[] libs = ScriptDef.getUseScript(READ_DIR);
		return ScriptDef.getScriptManagerCode(libs, READ_DIR);
	}

}
