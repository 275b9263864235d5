/*
 * Runs one script from the cron directory outside any HTTP request. execution normalises the name
 * so that it ends in "Cron.ms" and uses the engine from ApiManager. executionScript resolves
 * "./cron/<name>", reads it, obtains a context from CacheScriptManager.script, fills fixed
 * bindings and evaluates the script. It then commits or rolls back the BaseModel and always calls
 * exitScript on the context.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.SeaBassScriptEngine;
import org.seltanex.seabass.httpd.engine.script.BaseModel;
import org.seltanex.seabass.httpd.engine.script.BaseModelImpl;
import org.seltanex.seabass.httpd.engine.script.EndScript;
import org.seltanex.seabass.httpd.engine.script.cache.ApiManager;
import org.seltanex.seabass.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * crontabから呼び出されるスクリプトを実行する.
 */
public class CronScript {
	/**
	 * Also exposed to scripts under the binding name "log" by putBindings.
	 */
	private static final Log LOG = LogFactory.getLog(CronScript.class);

	/** 実行されるスクリプトエンジン名. **/
	protected static final String ENGINE_NAME = "js";

	/**
	 * 現在の詳細名.
	 */
	protected static final String DETAIL_NAME = "cron";

	/**
	 * cronのファイル名に付与する名前.
	 */
	protected static final String CRON_NAME = "Cron";

	/**
	 * コンストラクタ.
	 *
	 */
	private CronScript() {
	}

	/**
	 * 指定情報のスクリプトを実行.
	 *
	 * @param name
	 *            実行対象のスクリプト名を設定.
	 * @exception Exception
	 *                I/O例外.
	 */
	public static final void execution(String name) throws Exception {
		// A null or blank name is a caller error, not an ignorable case, so it throws.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		if (name.endsWith(".ms")) {
			name = name.substring(0, name.length() - ".ms".length());
		}

		// 末尾が"Cron"の場合はカット.
		if (name.endsWith(CRON_NAME) == true) {
			// With ".ms" removed first, both "report.ms" and "reportCron.ms" end up as "report",
			// and the file run is always "reportCron.ms".
			name = name.substring(0, name.length() - CRON_NAME.length());
		}

		// スクリプトを実行.
		executionScript(ApiManager.getInstance().getScriptEngine(), name + CRON_NAME + ".ms");
	}

	/**
	 * スクリプトを実行.
	 *
	 * @param engine
	 *            スクリプトエンジンを設定します.
	 * @param name
	 *            実行対象のスクリプト名を設定.
	 * @return boolean [true]の場合は正しく実行. [false]の場合はスクリプトの実行処理無し.
	 * @exception Exception
	 *                I/O例外.
	 */
	private static final boolean executionScript(final SeaBassScriptEngine engine, String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			return false;
		}
		// "/"から開始されている場合は省く.
		if (name.startsWith("/") || name.startsWith("\\")) {
			// Only one leading separator is removed, before backslashes are converted.
			name = name.substring(1);
		}
		// Example: "sub\\jobCron.ms" becomes "sub/jobCron.ms", then "/cron/sub/jobCron.ms",
		// resolved as the full path of "./cron/sub/jobCron.ms".
		name = StringUtil.changeString(name, "\\", "/");

		// 実際のスクリプト名に変更.
		name = "/" + DETAIL_NAME + "/" + name;

		// cron用の実行に変更.
		final String file = FileUtil.getFullPath("." + name);

		// ファイルが存在しない場合は処理無し.
		if (FileUtil.isFileExists(file) == false || FileUtil.isRead(file) == false) {
			// A missing or unreadable file returns false without an error; execution ignores the
			// result, so the call is silently skipped.
			return false;
		}

		String script = IncludeScript.readScript(file, "UTF8");
		SeaBassContext context = null;
		BaseModel baseModel = null;
		boolean errorFlag = false;
		boolean thrown = false;

		try {
			// The context is keyed by "/cron/..."; the matching exitScript in finally must run on
			// every path.
			context = context = CacheScriptManager.getInstance().script(name);
			// ベースコンテキストをセット.
			putBindings(context);

			// ベースモデルをセット.
			baseModel = new BaseModelImpl();
			// Exposed to the script so that its database work goes through this model, which
			// finally commits or rolls back.
			context.put("_$script$base_model", baseModel);

			// エンジンを設定.
			context.put("_$script$engine", engine);
			context.put("_$script$engine", engine);

			// 現在の時間を設定.
			context.put("_$script$date", new Date());

			// スクリプトを実行.
			Object ret = engine.eval(CacheScriptManager.getInstance().insertPackage(script), context);
			// A normal return that ends with a code starting with "error" counts as a failure, so
			// the changes are rolled back even though no exception was raised.
			if (EndScript.isEndScript(ret)) {
				String code = EndScript.getEndByResult(context);
				if (code != null && code.startsWith("error")) {
					errorFlag = true; // エラー発生.
				}
			}
		} catch (Exception e) {
			errorFlag = true; // エラー発生.
			// thrown lets the finally block skip rethrowing a commit or rollback failure, so the
			// script's own exception is the one that propagates.
			thrown = true;
			throw e;
		} finally {
			// SQLの実行をコミット・ロールバック.
			if (baseModel != null && baseModel.isCreate()) {
				// A transaction ends only when baseModel.isCreate() is true; otherwise nothing is
				// committed or rolled back.
				try {
					if (errorFlag) {
						baseModel.rollback();
					} else {
						baseModel.commit();
					}
				} catch (Exception e) {
					// A failed commit is thrown; after a failed script, its own exception takes precedence.
					if (!thrown) {
						// The context is exited here because the throw skips the exitScript call
						// after the try block.
						CacheScriptManager.getInstance().exitScript(context);
						throw e;
					}
				}
			}
			// スクリプトContextを削除して、その後の処理を行う.
			CacheScriptManager.getInstance().exitScript(context);
		}
		// Returned only after the script has run and been committed or rolled back.
		return true;
	}

	/**
	 * コンテキストに登録するデータ設定.
	 *
	 * @param context
	 *            コンテクストが設定されます.
	 */
	private static final void putBindings(final SeaBassContext context) throws Exception {
		// The fixed bindings every cron script sees: the current name and detail "cron", the type
		// "script", the global manager and the logger.
		context.put("_$current$name", DETAIL_NAME); // 現在の名称: cron.
		context.put("__$type$script", "script");
		context.put("__$detail$script", DETAIL_NAME);
		context.put("_$$seabass_manager", GlobalManager.getInstance());
		context.put("log", LOG);
	}
}
