/*
 * Represents one ".ms" file under the application directory and holds a compiled
 * ExecutionScriptImpl for it, rebuilt lazily. getScript triggers readScript when no compiled
 * script is held, the file's modification time differs from the recorded one, or the default
 * package id has changed. readScript expands includes and defines and applies optional page-cache
 * wrapping. It then runs tag-library and template conversion into a self-invoking function that
 * returns the collected output, prefixes InitJS and compiles. Each piece of state sits in its own
 * atomic holder, so readers see either the old or the new value of each.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.httpd.engine.script.ExecutionScript;
import org.seltanex.seabass.httpd.engine.script.Script;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.SrcScript;
import org.seltanex.seabass.httpd.engine.script.js.InitJS;
import org.seltanex.seabass.httpd.engine.script.js.JsDef;
import org.seltanex.seabass.httpd.engine.script.taglib.AnalysisTagLib;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * インナースクリプト処理.
 */
@SuppressWarnings("rawtypes")
public class InnerScript implements Script {
	// ファイルパス.
	protected String path = null;
	
	// ファイル名.
	protected String fileName = null;
	
	// 解析済み更新日付.
	protected final AtomicLONG updateTime =
		new AtomicLONG(-1L); 
	
	// 展開中のjavaScript.
	protected final AtomicOBJECT<ExecutionScriptImpl> executionScript =
		new AtomicOBJECT<ExecutionScriptImpl>();
	
	// スクリプトファイル.
	private final AtomicOBJECT<SrcScript> srcScript =
		new AtomicOBJECT<SrcScript>();
	
	// パッケージIDを取得.
	private final AtomicINT packageId =
		new AtomicINT(-1);
	
	// コンストラクタ.
	@SuppressWarnings("unused")
	private InnerScript() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * [path] : [currentDirectory] / "application" / [path] + ".ms" .
	 * 
	 * @param path
	 *            対象の[application]からのパスを設定します.
	 *            
	 *            拡張子[.ms]が無い場合は付加されます.
	 *            
	 * @param currentDirectory
	 *            スクリプトルート位置を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public InnerScript(String path, String currentDirectory) throws Exception {
		// A blank path is rejected with status 500 and ".ms" is appended when missing, so
		// "menu/top" resolves to currentDirectory + "application/menu/top.ms"; a leading slash is
		// dropped first.
		if(path == null || (path = path.trim()).length() <= 0) {
			throw new HttpdStateException(500,
					"指定パスは不正です");
		}
		else {
			if(!path.endsWith(".ms")) {
				path = path + ".ms";
			}
		}
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		String fileName = currentDirectory + "application/" +
				(path.startsWith("/") ? path.substring(1, path.length()) : path);
		// ファイルが存在しない場合.
		if(!FileUtil.isFileExists(fileName)) {
			throw new HttpdStateException(500,
					"対象インナーファイル["+path+"]は存在しません");
		}else {
			// ファイルパスと、ルートパスからの動作.
			this.path = path;
			this.fileName = fileName;
		}
	}
	
	// クリア.
	protected void clear() {
		packageId.set(-1);
		updateTime.set(-1L);
		srcScript.set(null);
		executionScript.set(null);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public ExecutionScript getScript() throws Exception {
		// ファイルが存在しない場合.
		if(!FileUtil.isFileExists(fileName)) {
			this.clear();
			throw new HttpdStateException(500,
					"対象インナーファイル["+path+"]は存在しません");
		}
		// スクリプトが設定されていない場合や、更新されている場合は読み込む.
		if(executionScript.get() == null || updateTime.get() != 
	        FileUtil.getLastTime(fileName) || packageId.get() != JsDef.getDefaultPackageId()) {
			// スクリプトの読み込みを行う.
			readScript();
		}
		return (ExecutionScript)executionScript.get();
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	@Override
	public String getScriptName() {
		return fileName;
	}
	
	@Override
	public int getScriptType() {
		return 31;
	}
	
	@Override
	public SrcScript getSrcScript() {
		// The source is built on first request; if the read fails the exception is swallowed and
		// null is returned.
		SrcScript ret = srcScript.get();
		if(ret == null) {
			try {
				readScript();
				ret = srcScript.get();
			}catch(Exception e) {
				ret = null;
			}
		}
		return ret;
	}
	
	@Override
	public boolean isScript() {
		return executionScript.get() != null;
	}
	
	/**
	 * スクリプトの読み込みを行う.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	protected void readScript() throws Exception {
		String script = IncludeScript.readScript(fileName, "UTF8");
		// スクリプトが取得できない場合.
		if(script == null) {
			// A null read clears the compiled script and timestamp, so the next getScript tries
			// again.
			executionScript.set(null);
			updateTime.set(-1L);
			return;
		}
		
		long tm;
		// The one-element array lets analysisCacheMode hand back replacement text; a positive
		// result enables caching and is also embedded in the generated PageCache set call.
		String[] sc = new String[] { script };
		// キャッシュ制御する場合.
		if((tm = PageCache.getInstance().analysisCacheMode(sc)) > 0L) {
			script = sc[0];
			//タグライブラリの解析.
			sc = null;
			script = AnalysisTagLib.analysis(script);
			//テンプレート変換.
			script = TemplateScriptAnalysis.analysis("_$output$inner.ad", script);
			StringBuilder buf = new StringBuilder();
			// The template output is collected into _$output$inner, turned into a string, cleared,
			// and returned from the wrapping function, so evaluation yields the rendered text.
			buf.append("(function(){\n");
			buf.append("var _$output$inner = createStrBuf() ;\n");
			buf.append(script);
			buf.append("var _$inner$out = _$output$inner.ts() ;\n_$output$inner.clear();\n_$output$inner=null;\n")
			// キャッシュ宣言.
			.append("pkg(\"")
			.append(PageCache.class.getName())
			.append("\").getInstance().set( \"")
			.append("@inner@").append(path)
			.append("\",").append(tm).append(",")
			.append("_$inner$out ) ;\n")
			.append("return _$inner$out ;\n")
			;
			buf.append("})() ;\n");
			script = buf.toString();
			buf = null;
		} else {
			//タグライブラリの解析.
			sc = null;
			script = AnalysisTagLib.analysis(script);
			//テンプレート変換.
			script = TemplateScriptAnalysis.analysis("_$output$inner.ad", script);
			StringBuilder buf = new StringBuilder();
			buf.append("(function(){\n");
			buf.append("var _$output$inner = createStrBuf() ;\n");
			buf.append(script);
			buf.append("var _$inner$out = _$output$inner.ts() ;\n_$output$inner.clear();\n_$output$inner=null;\n")
			.append("return _$inner$out ;\n")
			;
			buf.append("})() ;\n");
			script = buf.toString();
			buf = null;
		}
		
		// スクリプト追加処理を行う.
		StringBuilder buf = new StringBuilder();
		
		// The package id is read before compiling, so the recorded id reflects the state the
		// script was built against.
		int pid = JsDef.getPackageId();
		buf.append(InitJS.getInstance().get());
		buf.append(script);
		script = buf.toString();
		buf = null;
		
		// srcScript keeps the text before ReadScriptPlus.convert rewrites it.
		srcScript.set(new SrcScript(script));
		script = ReadScriptPlus.convert(true, script);
		
		// スクリプトを設定.
		executionScript.set(new ExecutionScriptImpl(getScriptType(), getPath(), script));
		script = null;
		
		// 更新日付を取得.
		updateTime.set(FileUtil.getLastTime(fileName));
		packageId.set(pid);
	}
	
}
