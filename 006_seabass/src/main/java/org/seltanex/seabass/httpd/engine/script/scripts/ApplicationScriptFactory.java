/*
 * Maps application names to Script objects built by ScriptManager.getScript for one fixed current
 * directory. Scripts are kept in a concurrent map keyed by the name after
 * ScriptManager.cutScriptPlus. When HttpdMode.noNompileCache is false, each key is built once and
 * reused; otherwise every call builds a new Script. isApplication answers only by checking for
 * files and builds nothing.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.seabass.httpd.HttpdMode;
import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.httpd.engine.script.Script;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.util.FileUtil;

/**
 * アプリケーションスクリプトファクトリー.
 */
public class ApplicationScriptFactory {
	/** カレントディレクトリ. **/
	private String currentDirectory = null;

	/** スクリプトキャッシュ. **/
	private final Map<String, Script> apps = new ConcurrentHashMap<String, Script>();

	/**
	 * コンストラクタ.
	 */
	private ApplicationScriptFactory() {
	}

	/**
	 * キャッシュ情報クリア.
	 */
	public void clear() {
		apps.clear();
	}

	/**
	 * コンストラクタ.
	 *
	 * @param currentDirectory
	 *            カレントディレクトリを設定.
	 */
	public ApplicationScriptFactory(final String currentDirectory) throws Exception {
		// The directory is normalised once here and then reused by getApplication and
		// isApplication.
		this.currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
	}

	/**
	 * スクリプト情報の取得.
	 *
	 * @param name
	 *            対象のアプリケーション名が設定されます.
	 * @return Script スクリプト情報が返されます.
	 */
	public Script getApplication(String name) throws Exception {
		// アプリケーション名が指定されていない場合.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(500, "対象アプリケーション名は不正です");
		}
		Script ret;

		// プラスなどの拡張情報をカットしたファイル名を取得.
		final String key = ScriptManager.cutScriptPlus(name);

		// キャッシュ情報を使わない場合は、都度コンパイルされる.
		if (HttpdMode.noNompileCache == false) {
			// キャッシュに無い場合は生成して登録.
			ret = apps.get(key);
			// The lookup uses the cut key, but the build uses the full name, so names that cut to
			// the same key share whichever Script was built first.
			if (ret == null && (ret = ScriptManager.getScript(name, currentDirectory)) != null) {
				apps.put(key, ret);
			}
			if (ret == null) {
				throw new HttpdStateException(500, "対象アプリケーション名[" + name + "]は存在しません");
			}
		} else {
			// With caching off, nothing is stored, and each call pays the full build cost.
			if ((ret = ScriptManager.getScript(name, currentDirectory)) == null) {
				throw new HttpdStateException(500, "対象アプリケーション名[" + name + "]は存在しません");
			}
		}
		return ret;
	}

	/**
	 * スクリプトが存在するかチェック.
	 *
	 * 指定パスのファイルが存在する場合、または拡張情報をカットしたパスに
	 * .ms か .mhtml を付与したファイルが存在する場合は存在するものとしています.
	 *
	 * @param path
	 *            対象のアプリケーションパスを設定します.
	 * @return boolean trueの場合、スクリプト存在.
	 */
	public boolean isApplication(String path) {
		if (path == null || (path = path.trim()).length() <= 0) {
			return false;
		} else if (path.startsWith("/") && path.startsWith(currentDirectory) == false) {
			// A rooted path outside currentDirectory is mapped into its application folder:
			// "/foo.ms" with currentDirectory "C/" becomes "C/application/foo.ms". Relative paths
			// are checked as given.
			path = currentDirectory + "application/" + path.substring(1);
		}
		// ファイルの存在チェック.
		if (FileUtil.isFileExists(path)) {
			return true;
		}
		path = ScriptManager.cutScriptPlus(path);
		// Fallback for paths without an extension, or with a plus extension: "C/application/foo+x"
		// can match "C/application/foo.ms" or "foo.mhtml", depending on what cutScriptPlus
		// removes.
		if (FileUtil.isFileExists(path + ".ms") || FileUtil.isFileExists(path + ".mhtml")) {
			return true;
		}
		return false;
	}

	/**
	 * カレントディレクトリを取得.
	 *
	 * @return String カレントディレクトリが取得されます.
	 */
	public String getCurrentDirectory() {
		return currentDirectory;
	}
}
