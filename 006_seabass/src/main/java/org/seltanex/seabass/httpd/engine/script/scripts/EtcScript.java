/*
 * Standalone Script for files under currentDirectory + "application/" that uses no header or
 * footer. It does not extend AbstractScript but follows the same reload rule on file time and
 * default package id. Differences from AbstractScript: a file that disappears makes getScript
 * clear its state and return null instead of throwing. srcScript holds the converted text, and the
 * script type is always 99. The constructor only validates and records the paths; the first
 * getScript or getSrcScript call performs the read.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.httpd.engine.script.ExecutionScript;
import org.seltanex.seabass.httpd.engine.script.Script;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.SrcScript;
import org.seltanex.seabass.httpd.engine.script.js.JsDef;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * それ以外のスクリプト.
 */
public class EtcScript implements Script {
	/** スクリプトのパス情報. */
	protected String path = null;

	/** スクリプトのファイル名. */
	protected String fileName = null;

	/** スクリプトファイル更新時間. */
	protected final AtomicLONG updateTime = new AtomicLONG(-1L);

	/** スクリプトのソースコード. */
	private final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();

	/** スクリプトが実行可能な状態かの情報を保持. **/
	protected final AtomicOBJECT<ExecutionScript> executionScript = new AtomicOBJECT<ExecutionScript>();

	/** スクリプトのパッケージID. */
	private final AtomicINT packageId = new AtomicINT(-1);

	/**
	 * コンストラクタ.
	 *
	 * @param path
	 *            スクリプトフルパスを設定する.
	 * @param currentDirectory
	 *            カレントディレクトリをセット.
	 * @exception Exception
	 *                I/O例外.
	 */
	public EtcScript(String path, String currentDirectory)
			throws Exception {
		// Unlike create in AbstractScript, a blank path or a missing file is reported as 500, and
		// no state is cleared.
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new HttpdStateException(500, "スクリプトの指定パスは不正です");
		} else {
			// 最後が.msで終わらない場合は付与する.
			String np = path;
			if (np.endsWith(".ms") == false) {
				// Every path gets ".ms" unless it already has it; there is no .sdoc or .xrpt case
				// here.
				np += ".ms";
			}
			// カレントディレクトリ直下から読み込み.
			String cur = ScriptDef.trimCurrentDirectory(currentDirectory);
			cur = ScriptDef.trimCurrentDirectory(cur) + "application/";
			// The leading slash is dropped only for building the file name: "/user/list" becomes
			// cur+"application/user/list.ms".
			String fileName = cur + (np.startsWith("/") ? np.substring(1, np.length()) : np);
			if (FileUtil.isFileExists(fileName) == false) {
				throw new HttpdStateException(500, "指定スクリプトファイル[" + np
						+ "]は存在しません");
			}

			// The public path keeps whatever leading slash was given, so "/user/list" gives
			// "/user/list" and "user/list" gives "user/list".
			this.path = np.substring(0, np.length() - ".ms".length());
			this.fileName = fileName;
		}
	}

	/**
	 * 状態をクリア.
	 */
	protected void clear() {
		// Resets the packageId as well, so the next read starts from a clean "never loaded" state.
		updateTime.set(-1L);
		srcScript.set(null);
		executionScript.set(null);
		packageId.set(-1);
	}

	/**
	 * スクリプトの取得.
	 *
	 * @return ExecutionScript 実行スクリプト.
	 */
	public ExecutionScript getScript() throws Exception {
		// ファイルが存在しない場合.
		if (FileUtil.isFileExists(fileName) == false) {
			clear();
		} else if (executionScript.get() == null ||  updateTime.get() != FileUtil.getLastTime(fileName) || packageId.get() != JsDef.getDefaultPackageId()) {
			// The same three triggers as in AbstractScript: no executable, a changed modification
			// time, or a changed default package id.
			readScript();
		}
		return executionScript.get();
	}

	/**
	 * スクリプトパスの取得.
	 *
	 * @return String スクリプトパス.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * スクリプトファイルの取得.
	 *
	 * @return String スクリプトファイル.
	 */
	public String getScriptName() {
		return fileName;
	}

	/**
	 * スクリプトタイプの取得.
	 *
	 * @return int スクリプトファイルのタイプを返却します.
	 */
	public int getScriptType() {
		// A fixed type code for every script of this class.
		return 99;
	}

	/**
	 * スクリプトソースの取得.
	 *
	 * @return SrcScript スクリプトソース.
	 */
	public SrcScript getSrcScript() {
		SrcScript ret = srcScript.get();
		if (ret == null) {
			// Reads lazily if nothing is cached; any failure becomes a null result.
			try {
				readScript();
				ret = srcScript.get();
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}
	/**
	 * script情報かチェック.
	 *
	 * @return boolean 実行可能なスクリプトがある場合はtrueを返す.
	 */
	public boolean isScript() {
		return executionScript.get() != null;
	}

	/**
	 * スクリプトを読み込み.
	 *
	 * @exception Exception
	 *                I/O例外.
	 */
	protected void readScript() throws Exception {
		StringBuilder buf = new StringBuilder();

		// 現在のパッケージIDを取得.
		final int pid = JsDef.getPackageId();
		// A null result marks an ignorable file; only the executable and the time are reset before
		// returning.
		final String s = IncludeScript.readScript(fileName,"UTF8");
		// 処理で無視できるファイル.
		if (s == null) {
			executionScript.set(null);
			updateTime.set(-1L);
			return;
		}
		buf.append(s);
		String script = buf.toString();
		buf = null;

		// Everything stored below is the converted text.
		script = ReadScriptPlus.convert(true, script);

		// スクリプトを読み込み.
		srcScript.set(new SrcScript(script));
		executionScript.set(new ExecutionScriptImpl(getScriptType(), getPath(), script));
		script = null;

		// 最終更新時間を取得.
		final long lastTime = FileUtil.getLastTime(fileName);

		// 読み込んだスクリプトを登録.
		updateTime.set(lastTime);
		// The pid was read before the file, so it reflects the package id in effect when loading
		// started.
		packageId.set(pid);
	}
}
