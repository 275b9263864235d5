/*
 * Resolves a .mhtml page under the base directory's application/ folder and turns it into an
 * executable script on demand. The script is rebuilt when the file's modification time or the
 * default JS package id changes, or when an .sdoc parent reports an update. readScript strips an
 * optional first-line page-cache header through PageCache and wraps the page in generated JS that
 * collects httpPrint output. In the cache case, that JS also stores the rendered page in PageCache
 * under this path. The updateTime, packageId and cacheTime markers are written at the end of
 * readScript and reset together by clear.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.httpd.engine.script.ExecutionScript;
import org.seltanex.seabass.httpd.engine.script.Script;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.SrcScript;
import org.seltanex.seabass.httpd.engine.script.doc.SeaBassDoc;
import org.seltanex.seabass.httpd.engine.script.doc.SeaBassDocAnalysis;
import org.seltanex.seabass.httpd.engine.script.js.JsDef;
import org.seltanex.seabass.httpd.engine.script.taglib.AnalysisTagLib;
import org.seltanex.seabass.httpd.engine.script.validate.ServerValidateCache;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * 画面のmhtml管理.
 */
public class MhtmlScript implements Script {

	/** mhtmlスクリプトパス. **/
	protected String path = null;

	/** mhtmlファイル名. **/
	protected String fileName = null;

	/** 最終更新時間. **/
	protected final AtomicLONG updateTime = new AtomicLONG(-1L);

	/** ソーススクリプト. **/
	private final AtomicOBJECT<SrcScript> srcScript = new AtomicOBJECT<SrcScript>();

	/** 実行スクリプト. **/
	protected final AtomicOBJECT<ExecutionScriptImpl> executionScript = new AtomicOBJECT<ExecutionScriptImpl>();

	/** 読み込み時のpackageId. **/
	private final AtomicINT packageId = new AtomicINT(-1);

	/** ページキャッシュタイム. **/
	private final AtomicLONG cacheTime = new AtomicLONG(-1L);

	/** 親のmhtml情報(テンプレートでは変数[parentMhtml]). **/
	private ParentMhtml parent = null;

	/** コンストラクタ. **/
	private MhtmlScript() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param path
	 *            mhtmlパスを設定します.
	 * @param currentDirectory
	 *            基底ディレクトリを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public MhtmlScript(String path, String currentDirectory) throws Exception {
		super();
		// The trim is assigned back to path inside the condition, so the later checks see the
		// trimmed value, e.g. " user/list " becomes "user/list" and then "user/list.mhtml".
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new HttpdStateException(500, "mhtmlの指定パスは不正です");
		}
		if (!path.endsWith(".mhtml")) {
			path += ".mhtml";
		}
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		// The leading slash is dropped only for the file name, so "/user/list.mhtml" gives base +
		// "application/user/list.mhtml" while path keeps "/user/list.mhtml".
		String fileName = currentDirectory + "application/"
				+ (path.startsWith("/") ? path.substring(1, path.length())
						: path);

		if (!FileUtil.isFileExists(fileName)) {
			throw new HttpdStateException(500, "対象mhtmlファイル[" + path + "]は存在しません");
		}
		this.path = path;
		this.fileName = fileName;
	}

	/**
	 * コンストラクタ.
	 *
	 * @param parent
	 *            mhtmlファイル情報を設定します.
	 * @param currentDirectory
	 *            基底ディレクトリを設定します.
	 * @exception Exception
	 *                例外.
	 */
	protected MhtmlScript(ParentMhtml parent, String currentDirectory)
			throws Exception {
		super();
		String fileName = parent.getTemplateName();
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		// Assumes the template name starts with the trimmed base directory's application/; the
		// remainder becomes the path used for cache and validation keys, as in the other constructor.
		String path = fileName.substring((currentDirectory + "application/").length());
		if (!FileUtil.isFileExists(fileName)) {
			throw new HttpdStateException(500, "対象mhtmlファイル[" + path + "]は存在しません");
		}
		this.path = path;
		this.fileName = fileName;
		// The parent is checked for .sdoc updates in getScript and handed to the generated script
		// as the default variable parentMhtml in readScript.
		this.parent = parent;
	}

	/**
	 * クリア.
	 *
	 */
	protected void clear() {
		// After this, executionScript is null, so the next getScript or isReload sees a reload,
		// and isPageCache returns false because cacheTime is -1.
		updateTime.set(-1L);
		srcScript.set(null);
		executionScript.set(null);
		cacheTime.set(-1L);
		packageId.set(-1);
	}

	/** {@inheritDoc} */
	@Override
	public ExecutionScript getScript() throws Exception {
		// 元の.sdocが更新された場合は、解析し直して読み込み直す.
		if (parent instanceof SeaBassDoc && ((SeaBassDoc) parent).isUpdate()) {
			// The parent is re-analysed and executionScript is dropped so that the test below
			// forces readScript, which then puts the new parent into the script defaults.
			parent = SeaBassDocAnalysis.analysis(((SeaBassDoc) parent).getFileName(), CHARSET);
			executionScript.set(null);
		}
		if (!FileUtil.isFileExists(fileName)) {
			clear();
			throw new HttpdStateException(500, "対象mhtmlファイル[" + path
					+ "]は存在しません");
		}
		// There are three reload triggers: nothing built yet, a file time different from the one
		// recorded at the last read, or a package id different from the one captured during that
		// read.
		if ((executionScript.get() == null)
				|| (updateTime.get() != FileUtil.getLastTime(fileName))
				|| (packageId.get() != JsDef.getDefaultPackageId())) {
			readScript();
		}
		return executionScript.get();
	}

	/** {@inheritDoc} */
	@Override
	public String getPath() {
		return path;
	}

	/** {@inheritDoc} */
	@Override
	public String getScriptName() {
		return fileName;
	}

	/** {@inheritDoc} */
	@Override
	public int getScriptType() {
		// This type code is passed to ExecutionScriptImpl in readScript; ModelScript uses 20.
		return 10;
	}

	/** {@inheritDoc} */
	@Override
	public SrcScript getSrcScript() {
		SrcScript ret = srcScript.get();
		if (ret == null) {
			try {
				// Loads lazily; any read failure yields null instead of an exception. It can also
				// stay null when the file text could not be read, because readScript then calls
				// clear.
				readScript();
				ret = srcScript.get();
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isScript() {
		return executionScript.get() != null;
	}

	/**
	 * ページキャッシュされているかチェック.
	 *
	 * @return boolean [true]の場合、ページキャッシュされています.
	 */
	public boolean isPageCache() {
		return cacheTime.get() > 0L;
	}

	/**
	 * ページキャッシュタイムを取得.
	 *
	 * @return long ページキャッシュタイムが返されます.
	 */
	public long getPageCacheTime() {
		return cacheTime.get();
	}

	/** {@inheritDoc} */
	public boolean isReload() {
		// Applies the same reload test as getScript but builds nothing, and skips the
		// file-existence and .sdoc checks.
		return ((executionScript.get() == null)
				|| (updateTime.get() != FileUtil.getLastTime(fileName)) || (packageId
					.get() != JsDef.getDefaultPackageId()));
	}

	/**
	 * スクリプトの読み込み.
	 */
	protected void readScript() throws Exception {
		// バリデート情報を削除する.
		removeValidateScript(path);

		// js情報を読み込み.
		String script = IncludeScript.readScript(fileName, "UTF8");
		// With no text, every marker is reset, so getScript returns null for this page.
		if (script == null) {
			clear();
			return;
		}
		// ページキャッシュ指定を解析.
		String[] scriptHolder = new String[] { script };
		// The one-element array lets analysisCacheMode hand back the text with its header line
		// removed; the return value is the cache lifetime in seconds, or -1 when no header is
		// found.
		long cacheSeconds = PageCache.getInstance().analysisCacheMode(
				scriptHolder);
		// Only a positive lifetime takes the caching branch; 0 or -1 fall through to the plain
		// output wrapper.
		if (cacheSeconds > 0L) {
			// The stripped text from the holder is used, so the header line never reaches the
			// script.
			script = scriptHolder[0];
			scriptHolder = null;
			script = ReadScriptPlus.directInclude("./", script);
			script = AnalysisTagLib.analysis(script); // タグ解析.
			script = TemplateScriptAnalysis.analysis(script);
			// コントローラ名とmhtml名が一致しない場合はページキャッシュしない.
			String mhtmlName = path.substring(0, path.length()
					- ".mhtml".length());
			// The generated JS disables caching when a controller name is set and differs from the
			// page name, e.g. controller "/user/list" for path "/user/list.mhtml" still caches.
			StringBuilder buf = new StringBuilder();
			// 出力されたデータをページキャッシュで処理するかの処理.
			buf.append("var __$page_cache_flag = true ;\n")
					.append("if( isNull( _$global." + "_$script$controllerName"
							+ " ) == false && ").append(" _$global."
							+ "_$script$controllerName").append(" != \"")
					.append(mhtmlName).append("\"").append(" ) { ")
					.append("__$page_cache_flag = false ; }\n");
			// 出力処理定義.
			buf.append("if( __$page_cache_flag ) { \n").append("var ")
					.append(PageCache.OUTPUT_METHOD).append(" = new StrBuf() ;\r\n")
					.append("httpPrint = function( str ) { ")
					.append("if( !useString(str) ) {return}; ").append(
							PageCache.OUTPUT_METHOD).append(
							".ad( str ); } ;\n").append(" } \n");
			// バリデーションタグ削除.
			buf.append("context.remove( \"_$validate_script\" );\n");
			// js解析処理別指定.
			buf.append("exitMHTMLCache(); \n");
			// 実際のmhtmlスクリプト.
			buf.append(script).append("\n");
			// ページキャッシュ登録.
			buf.append("httpPrint(\"<!-- \");httpPrint(getMTHMLPath());httpPrint(\" -->\\n\");\n");
			// After the page has run, the buffered output is taken, the buffer is released and the
			// text is stored in PageCache under this page's path for cacheSeconds, before being
			// printed once.
			buf.append("if( __$page_cache_flag ) { \n");
			buf.append("var _$_$_out_$_$_ = ").append(PageCache.OUTPUT_METHOD)
					.append(".ts() ;\n");
			buf.append(PageCache.OUTPUT_METHOD).append(".clear() ;\n");
			buf.append(PageCache.OUTPUT_METHOD).append(" = null ;\n");
			buf
					.append("pkg(\"org.seltanex.seabass.httpd.engine.script.scripts.PageCache\").getInstance().set( \"")
					.append(path).append("\",").append(cacheSeconds)
					.append(",_$_$_out_$_$_ ) ;\n");

			buf.append("\n").append("VTag.flush();\n").append(
					"httpPrintln( _$_$_out_$_$_ ) ;\n").append(" } \n");
			script = buf.toString();
			buf = null;
		} else {
			scriptHolder = null;
			script = ReadScriptPlus.directInclude("./", script);
			script = AnalysisTagLib.analysis(script); // タグ解析.
			script = TemplateScriptAnalysis.analysis(script);
			// スクリプトの前後にコードを追加.
			StringBuilder buf = new StringBuilder();
			// Without caching, httpPrint output is collected in a buffer from OutputFactory and
			// printed in a single call after VTag.flush.
			buf.append("var ___$_$_$rs$buf$_$ = OutputFactory.get() ;\n")
					.append("httpPrint = function( str ) { ").append(
							"___$_$_$rs$buf$_$.add( isNull(str) ? null : String(str) ); } ;\n");
			buf.append("context.remove( \"_$validate_script\" );\n");
			// js解析処理別指定.
			buf.append("exitMHTMLCache(); \n");
			buf.append(script).append("\n");
			buf.append("httpPrint(\"<!-- \");httpPrint(getMTHMLPath());httpPrint(\" -->\\n\");\n");
			buf.append("\n").append("VTag.flush();\n")
					.append("httpPrintln( ___$_$_$rs$buf$_$.get() ) ;\n")
					.append("___$_$_$rs$buf$_$=null;\n");
			script = buf.toString();
			buf = null;
			// Any 0 lifetime becomes -1, so cacheTime stays non-positive for pages that are not
			// cached.
			cacheSeconds = -1L;
		}

		// MHTML処理用に変換.
		StringBuilder buf = new StringBuilder();
		// The package id is captured before conversion and stored only at the end, so a failure in
		// conversion leaves the old markers and the next getScript retries.
		int pid = JsDef.getPackageId();

		// MHTML読み込みスクリプトを追加.
		ReadScriptPlus.addMHTML(buf, script, path);
		script = buf.toString();
		buf = null;
		// js変換用連携.
		script = ReadScriptPlus.convert(false, script);

		// 対象のスクリプトを設定.
		srcScript.set(new SrcScript(script));

		// 対象のスクリプトを設定.
		ExecutionScriptImpl impl = new ExecutionScriptImpl(getScriptType(),
				getPath(), script);
		// Ajaxの場合は、接続を切る.
		if (path.endsWith("Ajax.mhtml")) {
			// Pages whose path ends with "Ajax.mhtml" have the connection closed after the
			// response.
			impl.setCloseConnect(true);
		}
		if (parent != null) {
			impl.putDefault("parentMhtml", parent);
		}
		// The execution script is published before the time and package markers are updated.
		executionScript.set(impl);

		// 一時削除.
		script = null;

		// 更新時間設定.
		updateTime.set(FileUtil.getLastTime(fileName));
		packageId.set(pid);
		// キャッシュは、ここで更新.
		cacheTime.set(cacheSeconds);
	}

	// Ajax.mhtml.
	private static final String AJAX_MHTML_NAME = "Ajax.mhtml";

	/** バリデート情報を削除する. **/
	private static final void removeValidateScript(String path) {
		ServerValidateCache cache = (ServerValidateCache) GlobalManager
				.getInstance().get("VALIDATE_CACHE_MANAGER");
		if (cache != null) {
			// The leading slash is normalised, so "/a.mhtml" and "a.mhtml" remove the same
			// validation entry; nothing happens when no VALIDATE_CACHE_MANAGER is registered.
			cache.remove("/" + ScriptManager.cutScriptPlus(path.startsWith("/") ? path.substring(1) : path));
		}
	}

}
