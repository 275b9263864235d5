/*
 * Presents a template kept in the "seabass@template" Bdb as a Script, using one key for the
 * template body and another for its update time, both built from the path. getScript checks that
 * the body still exists and rebuilds the executable script through readScript when none is held,
 * when the stored update time differs from the one recorded at the last read, or when the package
 * id differs from JsDef's default. readScript expands includes, applies tag-library and template
 * analysis, and wraps the text in buffered-output setup and flush code. It then stores the source,
 * the executable script, the update time and the package id in atomic fields.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.bdb.Bdb;
import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.seabass.dbm.BdbFactory;
import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.httpd.engine.script.ExecutionScript;
import org.seltanex.seabass.httpd.engine.script.Script;
import org.seltanex.seabass.httpd.engine.script.SrcScript;
import org.seltanex.seabass.httpd.engine.script.js.JsDef;
import org.seltanex.seabass.httpd.engine.script.taglib.AnalysisTagLib;
import org.seltanex.util.ConvertParam;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * template要求に対するスクリプト処理.
 */
public class TemplateScript implements Script {
	/** bdb名. **/
	private static final String BDB_NAME = "seabass@template";

	/** データ定義ヘッダ. **/
	protected static final String DBM_HEADER = "@mc@template:";

	/** データ定義ヘッダー更新用. **/
	protected static final String DBM_UPDATE_HEADER = "@mc@template@update:";

	/** テンプレートパス. **/
	protected String path = null;

	/** カレントディレクトリ. **/
	protected String currentDir = null;

	/** 本体の保存領域のキーパス名. **/
	protected byte[] baseName = null;

	/** 更新データ管理用. **/
	protected byte[] updateName = null;

	/** 最終的な更新日付. **/
	protected final AtomicLONG updateTime = new AtomicLONG(-1L);

	/** 対象スクリプトのソースコードデータ. **/
	private final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();

	/** 対象スクリプト. **/
	protected final AtomicOBJECT<ExecutionScriptImpl> executionScript = new AtomicOBJECT<ExecutionScriptImpl>();

	/** パッケージID. **/
	private final AtomicINT packageId = new AtomicINT(-1);

	/**
	 * コンストラクタ.
	 */
	private TemplateScript() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param path  URL要求のテンプレートパスを設定します.
	 * @throws Exception 例外.
	 */
	public TemplateScript(String path) throws Exception {
		// The path is trimmed in place, so the stored path and both keys use the trimmed form.
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new HttpdStateException(500, "mhtmlの指定パスは不正です");
		}

		// キーデータを取得.
		byte[] baseName = getBaseKey(path);

		// 対象データが存在するかチェック.
		Bdb dbm = BdbFactory.get(BDB_NAME);
		BdbKeyValue kv = BdbFactory.getBdbKeyValue();
		// Construction fails when the body key is missing; the update key is not checked here, so
		// getUpdate can still fail later.
		if (!dbm.get(kv.setKey(baseName))) {
			kv.clear();
			throw new HttpdStateException(500, "対象templateファイル[" + path + "]は存在しません");
		}
		kv.clear();

		this.path = path;
		this.baseName = baseName;
		this.updateName = getUpdateKey(path);
		// Used as the base directory when readScript expands includes.
		this.currentDir = "./";

	}

	/**
	 * 保持しているスクリプト情報をクリア.
	 */
	protected void clear() {
		// With executionScript null, the next getScript call always reloads.
		updateTime.set(-1L);
		srcScript.set(null);
		executionScript.set(null);
		packageId.set(-1);
	}

	/**
	 * スクリプト取得.
	 * 
	 * @return ExecutionScript スクリプトが返されます.
	 */
	public ExecutionScript getScript() throws Exception {

		// bdbファクトリ.
		Bdb dbm = BdbFactory.get(BDB_NAME);
		BdbKeyValue kv = BdbFactory.getBdbKeyValue();

		try {
			// スクリプトが存在しない場合は例外.
			if (!dbm.get(kv.setKey(baseName))) {
				kv.clear();
				// When the body has been removed, the held script is dropped before the 500 is
				// raised.
				clear();
				throw new HttpdStateException(500, "対象mhtmlファイル[" + path + "]は存在しません");
			}

			// スクリプトが存在していない。または、更新が行われている。または、
			// スクリプトのパッケージIDが違う場合. は、リロード処理.
			if (executionScript.get() == null || updateCheck() || packageId.get() != JsDef.getDefaultPackageId()) {
				// updateCheck reads the update key on every call and throws
				// IllegalArgumentException when that data is missing or shorter than 8 bytes.
				readScript();
			}
			return ((ExecutionScript) executionScript.get());
		} finally {
			kv.clear();
		}
	}

	/**
	 * スクリプトパスを取得.
	 */
	public String getPath() {
		return path;
	}

	public String getScriptName() {
		return path;
	}

	/**
	 * スクリプト種別を取得.
	 * 
	 * @return int スクリプト種別が返されます.
	 */
	public int getScriptType() {
		// Passed to ExecutionScriptImpl by readScript as the script type.
		return 10;
	}

	/**
	 * ソースコードを取得.
	 * 
	 * @return SrcScript ソースコードが返されます.
	 */
	public SrcScript getSrcScript() {
		SrcScript ret = srcScript.get();
		if (ret == null) {
			try {
				// Loads the script on first use; a failure yields null instead of an exception.
				readScript();
				ret = srcScript.get();
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * 対象スクリプトが読み込み可能な状態かチェック.
	 * 
	 * @return [true]の場合、読み込み可能です.
	 *
	 */
	public boolean isScript() {
		// True only after a successful readScript and until clear runs.
		return executionScript.get() != null;
	}

	/**
	 * スクリプト読み込み.
	 */
	protected void readScript() throws Exception {
		// 実データ取得.
		Bdb dbm = BdbFactory.get(BDB_NAME);
		BdbKeyValue kv = BdbFactory.getBdbKeyValue();
		// A missing body drops all held state, and no script is built.
		if (!dbm.get(kv.setKey(baseName))) {
			clear();
			return;
		}

		// スクリプト読み込み.
		String script = new String(kv.getValue(), "UTF8");
		kv.clear();

		// インクルード処理.
		script = ReadScriptPlus.directInclude(currentDir, script);

		// タグライブラリ読み込み.
		script = AnalysisTagLib.analysis(script);

		// templateのスクリプト変換処理.
		script = TemplateScriptAnalysis.analysis(script);

		// 出力バッファ用の前処理・後処理を付加.
		script = "var ___$_$_$rs$buf$_$ = createStrBuf() ;\n" + "httpPrint = function( str ) { "
				+ "if( !useString(str) ) {return}; " + "___$_$_$rs$buf$_$.ad( str ); } ;\n"
				+ "context.remove( \"_$validate_script\" );\n" + "exitMHTMLCache(); \n" + script + "\n"
				+ "httpPrintln( ___$_$_$rs$buf$_$.ts() ) ;\n" + " ___$_$_$rs$buf$_$.clear();\n" + "___$_$_$rs$buf$_$=null;\n";

		// 取得.
		StringBuilder buf = new StringBuilder();

		// パッケージIDを取得.
		int pid = JsDef.getPackageId();

		// 連結.
		ReadScriptPlus.addMHTML(buf, script, path);

		// 連結した文字列を取得.
		script = buf.toString();
		buf = null;

		// スクリプトの変換処理.
		script = ReadScriptPlus.convert(false, script);

		// スクリプトとして管理.
		this.srcScript.set(new SrcScript(script));
		// Both fields receive the same converted text, so getSrcScript shows exactly what is
		// executed.
		this.executionScript.set(new ExecutionScriptImpl(getScriptType(), getPath(), script));

		// close処理.
		script = null;

		// 更新時間などを格納.
		this.updateTime.set(getUpdate());

		// パッケージIDを格納.
		packageId.set(pid);
	}

	/**
	 * 更新がかかってるかチェック.
	 */
	private boolean updateCheck() throws Exception {
		long tm = getUpdate();
		// Any difference, older as well as newer, counts as an update and forces a reload.
		if (tm != this.updateTime.get()) {
			return true;
		}
		return false;
	}

	/**
	 * 最終更新時間を取得.
	 */
	private long getUpdate() throws Exception {
		Bdb dbm = BdbFactory.get(BDB_NAME);
		BdbKeyValue kv = BdbFactory.getBdbKeyValue();
		// 更新管理データ.
		if (!dbm.get(kv.setKey(updateName)) || kv.getValue() == null || kv.getValue().length < 8) {
			kv.clear();
			throw new IllegalArgumentException("更新確認データは不正です");
		}
		// The first 8 bytes of the value, from offset 0, are read as the update time.
		long ret = ConvertParam.convertLong(0, kv.getValue());
		kv.clear();
		return ret;
	}

	/**
	 * template情報が存在するかチェック.
	 * 
	 * @param path 対象のスクリプトパスを設定します.
	 * @return [true]の場合、存在します.
	 */
	public static final boolean isTemplate(String path) throws Exception {
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		Bdb dbm = BdbFactory.get(BDB_NAME);
		BdbKeyValue kv = BdbFactory.getBdbKeyValue();
		// Checks only the body key; the update key may still be missing.
		boolean ret = dbm.get(kv.setKey(getBaseKey(path)));
		kv.clear();
		return ret;
	}

	/**
	 * スクリプト時間.
	 * 
	 * @param path 対象のスクリプトパスを設定します.
	 */
	public static final long getTime(String path) throws Exception {
		// Reads the stored update time for a path without building a TemplateScript, using the
		// same 8-byte rule as getUpdate.
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		Bdb dbm = BdbFactory.get(BDB_NAME);
		BdbKeyValue kv = BdbFactory.getBdbKeyValue();
		// 更新管理データ.
		if (!dbm.get(kv.setKey(getUpdateKey(path))) || kv.getValue() == null || kv.getValue().length < 8) {
			kv.clear();
			throw new IllegalArgumentException("更新確認データは不正です");
		}
		long ret = ConvertParam.convertLong(0, kv.getValue());
		kv.clear();
		return ret;
	}

	/**
	 * DBM用、保存キーを取得.
	 * 
	 * @param key パスを設定します.
	 */
	public static final byte[] getBaseKey(String key) throws Exception {
		// For example, "/a.mhtml" gives the UTF-8 bytes of "@mc@template:/a.mhtml".
		return (DBM_HEADER + key).getBytes("UTF8");
	}

	/**
	 * DBM用、保存キーを取得.
	 * 
	 * @param key パスを設定します.
	 */
	public static final byte[] getUpdateKey(String key) throws Exception {
		// For example, "/a.mhtml" gives the UTF-8 bytes of "@mc@template@update:/a.mhtml", which
		// holds the update time.
		return (DBM_UPDATE_HEADER + key).getBytes("UTF8");
	}

}
