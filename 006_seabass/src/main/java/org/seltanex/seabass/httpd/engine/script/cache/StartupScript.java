package org.seltanex.seabass.httpd.engine.script.cache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.SeaBassScriptEngine;
import org.seltanex.seabass.conf.IniFile;
import org.seltanex.seabass.httpd.engine.script.BaseModel;
import org.seltanex.seabass.httpd.engine.script.BaseModelImpl;
import org.seltanex.seabass.httpd.engine.script.EndScript;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * 起動時や終了時の実行スクリプト処理.
 * 
 */
public class StartupScript {
	
	/** ロガー. **/
	private static final Log LOG =
		LogFactory.getLog(StartupScript.class);
	
	/** エンジン名. **/
	protected static final String ENGINE_NAME = "js";

	/** キャッシュ名. **/
	protected static final String CACHE_NAME = "startup";
	
	/** 詳細スクリプト名. **/
	protected static final String DETAIL_NAME = "startup";
	
	/** スクリプト起動時のファイル名. **/
	protected static final String STARTUP_NAME = "Startup.ms";
	/** スクリプト終了時のファイル名. **/
	protected static final String SHUTDOWN_NAME = "Shutdown.ms";
	
	private StartupScript() {}
	
	/**
	 * startupスクリプト起動処理.
	 * 
	 * @param ini
	 * @throws Exception
	 */
	public static void startup(IniFile ini)
		throws Exception {
		executionStartup(true, ini);
	}
	
	/**
	 * スクリプト終了処理.
	 * 
	 * @param ini
	 * @throws Exception
	 */
	public static void shutdown(IniFile ini)
		throws Exception {
		executionStartup(false, ini);
	}
	
	/**
	 * スクリプト起動/終了処理.
	 * 
	 * @param mode
	 * @param ini
	 * @throws Exception
	 */
	private static final void executionStartup(boolean mode, IniFile ini)
		throws Exception {
		// startup定義順にスクリプト実行.
		int len = ini.size("startup", "script");
		// 設定がない場合は処理しない.
		if(len <= 0) {
			return;
		}
		
		try {
			// スクリプトエンジンを取得.
			SeaBassScriptEngine engine = ApiManager.getInstance().getScriptEngine();
			// アプリによる実行.
			for(int i = 0; i < len; i ++) {
				String scriptName = null;
				if(mode) {
					// モード[true]はstartupスクリプト起動.
					// iniに設定された順に実行.
					scriptName = ini.get("startup",
						"script", i);
				} else {
					// モード[false]はShutdownスクリプト起動.
					// iniに設定された順番と逆に実行.
					scriptName = ini.get("startup",
						"script", (len - (i + 1)));
				}
				// Empty entries are skipped without logging.
				if(scriptName == null || (scriptName = scriptName.trim()).length() <= 0) {
					continue;
				}
				// 実行スクリプト名を作成.
				if(mode) {
					// モード[true]はstartupスクリプト起動.
					scriptName = scriptName + STARTUP_NAME;
				} else {
					// モード[false]はShutdownスクリプト起動.
					scriptName = scriptName + SHUTDOWN_NAME;
				}
				
				// 処理名.
				LOG.info("## [" + getExecName(mode) + "] - ("+scriptName+")を実行 - 開始");
				// 実行.
				if(!executionScript(engine, scriptName)) {
					// A missing or unreadable file only logs a warning; the other scripts still
					// run.
					LOG.warn("## [" + getExecName(mode) + "] - ("+scriptName+")を実行 - [NG]");
				}else {
					LOG.info("## [" + getExecName(mode) + "] - ("+scriptName+")を実行 - [OK]");
				}
			}
			// 処理名.
			LOG.info("## [" + getExecName(mode) + "] - 正常終了");
		} catch(Exception e) {
			LOG.info("## [" + getExecName(mode) + "] - 異常終了", e);
			throw e;
		}
	}
	
	/**
	 * 指定のスクリプトを実行.
	 * 
	 * @param engine
	 * @param name
	 * @return
	 * @throws Exception
	 */
	private static final boolean executionScript(
		SeaBassScriptEngine engine, String name)
		throws Exception {
		// 実行スクリプトの存在チェック.
		if(name == null || (name = name.trim()).length() <= 0) {
			return false;
		}
		// One leading separator is dropped and backslashes become slashes so the path always sits
		// under startup.
		if(name.startsWith("/") || name.startsWith("\\")) {
			name = name.substring(1);
		}
		name = StringUtil.changeString(name,"\\","/");
		
		// startupフォルダ直下の実行スクリプト名を取得.
		name = "/" + CACHE_NAME + "/" + name;
		String file = FileUtil.getFullPath("." + name);
		if(!FileUtil.isFileExists(file) || !FileUtil.isRead(file)) {
			return false;
		}
		
		// 実行スクリプトを読み込み.
		String script = FileUtil.getFileByString(file, "UTF8");
		
		// 処理に用いる一時変数.
		SeaBassContext context = null;
		BaseModel baseModel = null;
		boolean errorFlag = false; 
		boolean commitError = false;
		try {
			// スクリプトを実行.
			context = CacheScriptManager.getInstance().script(name);
			// 初期bindings登録.
			getBindings(context);
			// BaseModelを実装したインスタンスを作成.
			baseModel = new BaseModelImpl();
			context.put("_$script$base_model", baseModel);
			context.put("_$script$engine", engine);
			// スクリプトを実行.
			Object ret = engine.eval((CacheScriptManager.getInstance().insertPackage(script)),context);
			// 必要に応じて、スクリプト終了.
			if(EndScript.isEndScript(ret)) {
				String code = EndScript.getEndByResult(context);
				// 実行でエラーが発生した場合.
				if(code.startsWith("error")) {
					errorFlag = true;
				}
			}
		} catch(Exception e) {
			errorFlag = true;
			throw e;
		} finally {
			// baseModelのクローズ処理(コンテキスト取得に失敗した場合は元の例外を残す).
			if(context != null) context.remove("_$script$base_model");
			if(baseModel != null && baseModel.isCreate()) {
				// Rollback errors are ignored so the original exception still
				// propagates; a commit error is logged and reported as a failure.
				try {
					if(errorFlag) {
						baseModel.rollback();
					}else {
						baseModel.commit();
					}
				} catch(Exception e) {
					if(!errorFlag) {
						commitError = true;
						LOG.error("## (" + name + ") commit error", e);
					}
				}
			}
			// コンテキストを返却.
			CacheScriptManager.getInstance().exitScript(context);
		}
		// True means the file existed and ran, even if its transaction was rolled back,
		// unless the commit failed.
		return !commitError;
	}
	
	/**
	 * SeaBass用のAPI系情報を登録.
	 * 
	 * @param context
	 * @throws Exception
	 */
	private static final void getBindings(SeaBassContext context) throws Exception {
		// 現在のスクリプト種別.
		context.put("_$current$name", CACHE_NAME);
		// スクリプトの種別名.
		context.put("__$type$script", "script");
		// 詳細スクリプト種別名.
		context.put("__$detail$script", DETAIL_NAME);
		// SeaBass起動グローバルマネージャ.
		context.put("_$$seabass_manager", GlobalManager.getInstance());
		// log設定.
		context.put("log", LOG);
	}
	
	/**
	 * 実行名を取得.
	 * 
	 * @param mode
	 * @return
	 */
	private static final String getExecName(boolean mode) {
		return mode ? "startup" : "shutdown";
	}
	
}
