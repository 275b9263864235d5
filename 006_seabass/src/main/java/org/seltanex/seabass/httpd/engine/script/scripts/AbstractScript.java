/*
 * Resolves a script file from a current directory, a base directory and a request path. It reads
 * the file, with optional header and footer source, converts it, and caches the executable form
 * together with the file's modification time and a package id. Subclasses call create from their
 * constructor to fix path, type and fileName, and they supply the script type number and the
 * header and footer text. getScript reloads when there is no executable, when the file's
 * last-modified time differs, or when the stored package id differs from
 * JsDef.getDefaultPackageId(). The shared atomic holders are updated one by one in readScript, not
 * as a single unit.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.seabass.SeaBassContext;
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

import org.seltanex.seabass.SeaBassStackContext;

/**
 * Scriptベースクラス.
 */
public abstract class AbstractScript implements Script {
	/** スクリプトのパス情報. */
	protected String path = null;

	/** スクリプトのファイル名. */
	protected String fileName = null;

	/** ルートディレクトリ名. **/
	protected String type = null;

	/** スクリプトファイル更新時間. */
	protected final AtomicLONG updateTime = new AtomicLONG(-1L);

	/** スクリプトのソースコード. */
	protected final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();

	/** スクリプトのパッケージID. */
	protected final AtomicINT packageId = new AtomicINT(-1);

	/** スクリプトが実行可能な状態かの情報を保持. **/
	protected final AtomicOBJECT<ExecutionScript> executionScript = new AtomicOBJECT<ExecutionScript>();

	/** Closeコネクションフラグ. **/
	private boolean closeConnectFlag = false;

	/**
	 * コンストラクタ.
	 */
	public AbstractScript() {
	}

	/**
	 * スクリプトの取得.
	 *
	 * @return ExecutionScript 実行スクリプト.
	 */
	public ExecutionScript getScript() throws Exception {
		// ファイルが存在しない場合.
		if (FileUtil.isFileExists(fileName) == false) {
			// The file passed the existence check in create but is gone now, so this reports 500
			// rather than the 404 used by create.
			throw new HttpdStateException(500, "対象" + type + "ファイル[" + path + "]は存在しません");
		} else if (executionScript.get() == null || updateTime.get() != FileUtil.getLastTime(fileName)
				|| packageId.get() != JsDef.getDefaultPackageId()) {
			// Reloads on any of the three mismatches, so touching the file or changing the default
			// package id both force a fresh read and conversion.
			readScript();
		}
		// May still be null when readScript found the file ignorable, that is, when
		// IncludeScript.readScript returned null.
		return executionScript.get();
	}

	/**
	 * 状態をクリア.
	 */
	protected void clear() {
		// -1 and null mark "never loaded"; a null executionScript alone already makes the next
		// getScript call reload.
		updateTime.set(-1L);
		srcScript.set(null);
		packageId.set(-1);
		executionScript.set(null);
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
	public abstract int getScriptType();

	/**
	 * スクリプトソースの取得.
	 *
	 * @return SrcScript スクリプトソース.
	 */
	public SrcScript getSrcScript() {
		SrcScript ret = srcScript.get();
		// Loads lazily, and any read failure is turned into a null result instead of an exception.
		if (ret == null) {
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
	 * ヘッダソースの取得.
	 *
	 * @return String ヘッダソースが返されます.
	 * @exception Exception
	 *                I/O例外.
	 */
	protected abstract String addHeaderScript() throws Exception;

	/**
	 * フッタソースの取得.
	 *
	 * @return String フッタソースが返されます.
	 * @exception Exception
	 *                I/O例外.
	 */
	protected abstract String addFooterScript() throws Exception;

	/**
	 * 生成処理.
	 *
	 * @param type
	 *            Scriptルートディレクトリ名をセット.
	 * @param baseDirectory
	 *            ベースディレクトリをセット.
	 * @param path
	 *            スクリプトフルパスを設定する.
	 * @param currentDirectory
	 *            カレントディレクトリをセット.
	 * @exception Exception
	 *                I/O例外.
	 */
	protected void create(final String type, final String baseDirectory, String path, String currentDirectory)
			throws Exception {
		// Trims the path first; a null or blank path clears the cached state and fails with 404.
		if (path == null || (path = path.trim()).length() <= 0) {
			clear();
			throw new HttpdStateException(404, type + "の指定パスは不正です");
		} else {
			// 最後が.ms , .sdoc , .xrpt以外で終わる場合は.msを付与する.
			if (path.endsWith(".ms") == false && path.endsWith(".sdoc") == false && path.endsWith(".xrpt") == false) {
				// Only .ms, .sdoc and .xrpt are accepted as given, so "user/list" becomes
				// "user/list.ms" while "doc.sdoc" is kept.
				path += ".ms";
			}
			// 先頭が"/"から始まっている場合は、"/"以降を取得.
			if (path.startsWith("/")) {
				// Drops the leading slash so the path joins directly after baseDirectory, for
				// example "application/" from AjaxScript.
				path = path.substring(1);
			}
			// 指定ディレクトリ直下から読み込み.
			currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);

			// ファイルの存在をチェック.
			String fileName = currentDirectory + baseDirectory + path;
			if (FileUtil.isFileExists(fileName) == false) {
				// The cached state is cleared before throwing, so a failed create leaves no stale
				// executable behind.
				clear();
				throw new HttpdStateException(404, "対象" + type + "ファイル[" + path + "]は存在しません");
			}

			// パスのまとめ.
			if (path.endsWith(".ms")) {
				// Only .ms is stripped from the public path: "/user/list" gives fileName
				// current+"application/user/list.ms" and path "/user/list", while "a.sdoc" keeps
				// its extension as "/a.sdoc".
				path = path.substring(0, path.length() - ".ms".length());
			}
			this.path = "/" + path;
			this.type = type;
			this.fileName = fileName;
		}
	}

	/**
	 * スクリプトを読み込み.
	 *
	 * @exception Exception
	 *                I/O例外.
	 */
	protected void readScript() throws Exception {
		// ヘッダ・フッタのスクリプトを取得.
		String script = null;
		// The header and footer are fetched before the file is read; if both are null, the file
		// text is used alone.
		String header = addHeaderScript();
		String footer = addFooterScript();

		final long lastTime;
		final int pid;

		// ヘッダ・フッタ記述なし.
		if (header == null && footer == null) {
			StringBuilder buf = new StringBuilder();

			// 現在のパッケージIDを取得.
			pid = JsDef.getPackageId();
			// A null result marks a file that can be ignored: the executable and the time are
			// reset, but srcScript and packageId keep their previous values.
			final String s = IncludeScript.readScript(fileName, "UTF8");
			// 処理で無視できるファイル.
			if (s == null) {
				executionScript.set(null);
				updateTime.set(-1L);
				return;
			}
			buf.append(s);
			script = buf.toString();
			buf = null;
		}
		// ヘッダ・フッタ記述が合った場合はマージしてパースする.
		else {
			StringBuilder buf = new StringBuilder();

			// 現在のパッケージIDを取得.
			pid = JsDef.getPackageId();

			if (header != null) {
				buf.append(header).append(" \n ");
			}
			final String s = IncludeScript.readScript(fileName,
					"UTF8");
			// 処理で無視できるファイル.
			if (s == null) {
				executionScript.set(null);
				updateTime.set(-1L);
				return;
			}
			buf.append(s);

			if (footer != null) {
				buf.append(" \n ").append(footer);
			}
			script = buf.toString();
			buf = null;
		}

		// srcScript keeps the merged text before conversion, and the executable gets the text
		// returned by ReadScriptPlus.convert.
		String baseScript = script;
		script = ReadScriptPlus.convert(true, script);

		ExecutionScriptImpl imp;
		imp = new ExecutionScriptImpl(getScriptType(), getPath(), script);
		// The flag is copied when the script is read, so setCloseConnect must run before the first
		// read; AjaxScript calls it before create.
		imp.setCloseConnect(closeConnectFlag);

		// 最終更新時間を取得.
		lastTime = FileUtil.getLastTime(fileName);

		// 読み込んだスクリプトを登録.
		updateTime.set(lastTime);
		// pid was taken from JsDef.getPackageId() before reading, and getScript later compares it
		// with JsDef.getDefaultPackageId().
		packageId.set(pid);
		executionScript.set(imp);
		srcScript.set(new SrcScript(baseScript));
		imp = null;
		script = null;
		baseScript = null;
	}

	/**
	 * closeフラグを設定.
	 *
	 * @param mode
	 *            closeフラグモード.
	 */
	protected void setCloseConnect(boolean mode) {
		closeConnectFlag = mode;
	}

	/**
	 * SeaBassContextの取得.
	 *
	 * @return SeaBassContext SeaBassContextが取得されます.
	 */
	public static final SeaBassContext getSeaBassContext() {
		// Returns null when the current thread runs no script context.
		return SeaBassStackContext.getInstance().current();
	}

}
