/*
 * Compiles script text once and runs the compiled form against a SeaBassContext on demand. The
 * constructor compiles with the current thread's context, or opens one from CacheScriptManager and
 * releases it afterwards. eval runs the compiled code and changes only the inner-script markers,
 * which it restores when done. execution first copies the caller's parameters, the system objects
 * and the registered defaults into the context, may mark the HTTP response to close, and then runs
 * the script. Defaults are written after parameters, so a default replaces a parameter with the
 * same key, and system keys such as "log" replace one too.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import gnu.trove.THashMap;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.SeaBassCompile;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.SeaBassScriptEngine;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.httpd.engine.script.ExecutionScript;
import org.seltanex.seabass.httpd.engine.script.cache.ApiManager;
import org.seltanex.seabass.httpd.engine.script.cache.CacheScriptManager;

/**
 * コンパイル済みスクリプトを保持して実行するクラス.
 */
class ExecutionScriptImpl implements ExecutionScript {
	// ログ.
	private static final Log LOG = LogFactory.getLog(ExecutionScript.class);
	
	// グローバルなマネージャ.
	private static final String MANAGER = "_$$seabass_manager"; // グローバルなマネージャ領域.
	// ログデータ.
	private static final String KEY_LOG = "log";
	// スクリプトエンジン.
	private static final String ENGINE = "_$script$engine";
	// スクリプト実行日付.
	private static final String SCRIPT_DATE = "_$script$date";
	
	// コンパイルデータ.
	private SeaBassCompile comp = null;
	// スクリプトタイプ.
	private int scriptDataType = -1;
	// スクリプト名.
	private String scriptName = null;
	// スクリプトデータ(デバッグ用).
	private String scriptData = null;
	// デフォルトパラメータ.
	private Map<String, Object> defaultParams = null;
	// 接続クローズフラグ.
	private boolean closeConnectFlag = false;
	
	// コンストラクタ.
	private ExecutionScriptImpl() {
	}
	
	/**
	 * スクリプトを生成します.
	 * 
	 * @param scriptDataType
	 *            スクリプトタイプを設定します.
	 * @param name
	 *            スクリプト名を設定します.
	 * @param script
	 *            コンパイル対象のスクリプトを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public ExecutionScriptImpl(int scriptDataType, String name, String script)
		throws Exception {
		// Records whether this constructor opened the context itself, so the finally block
		// releases only a context it opened; a context borrowed from the current thread is left to
		// its owner.
		boolean closeContextFlag = false;
		SeaBassContext ctx = AbstractScript.getSeaBassContext();
		if(ctx == null) {
			closeContextFlag = true;
			ctx = CacheScriptManager.getInstance().script(name);
		}
		try {
			SeaBassScriptEngine engine = ApiManager.getInstance().getScriptEngine();
			// The context is renamed before compiling, so a borrowed thread context also keeps
			// this script's name afterwards.
			ctx.setName(name);
			this.comp = engine.compile(script, ctx);
			this.scriptName = name;
			this.scriptDataType = scriptDataType;
			if(LOG.isDebugEnabled()) {
				// The source text is kept only when debug logging is on at construction time;
				// otherwise scriptData stays null.
				scriptData = script;
				LOG.debug(">> createScript:"+name);
			}
		}catch(Exception e) {
			// エラーの場合はERRORとして、スタックトレースを表示.
			LOG.error("## COMPILE ERROR:"+name, e);
			throw e;
		}finally {
			if(closeContextFlag) {
				CacheScriptManager.getInstance().exitScript(ctx);
			}
		}
	}
	
	@Override
	protected void finalize() throws Exception {
	}
	
	@Override
	public void setCloseConnect(boolean mode) {
		this.closeConnectFlag = mode;
	}
	@Override
	public boolean isCloseConnect() {
		return this.closeConnectFlag;
	}
	
	@Override
	public Object eval() throws Exception {
		return eval(null);
	}
	@Override
	public Object eval(SeaBassContext ctx) throws Exception {
		
		// A null argument falls back to the context bound to the current thread; if there is none
		// either, the call fails with IllegalArgumentException before the context is touched.
		if(ctx == null) {
			// スレッドコンテキストを取得.
			ctx = AbstractScript.getSeaBassContext();
			if(ctx == null) {
				throw new IllegalArgumentException("SeaBassContextが未設定です");
			}
		}
		
		if(LOG.isDebugEnabled()) {
			LOG.debug(">> eval["+scriptName+"]");
		}
		
		// 実行.
		// [execution]とは違い、共通部のオブジェクト登録を行わない.
		// 評価のみ行われます.
		Object ret =null;
		// Holds the start time only in debug mode; with debug off it stays -1 and is never logged.
		long t = -1L;
		// インナースクリプト情報.
		Boolean befInner = Boolean.FALSE;
		String befPath = null;
		try {
			if(LOG.isDebugEnabled()) {
				t = System.currentTimeMillis();
			}
			// インナースクリプト情報.
			befInner = (Boolean)ctx.get("_$inner");
			befPath = (String)ctx.get("_$innerPath");
			// インナースクリプトの場合.
			if(scriptDataType == 31) {
				// インナースクリプト情報.
				ctx.put("_$inner", Boolean.TRUE);
				ctx.put("_$innerPath", scriptName);
			}
			else {
				ctx.put("_$inner", Boolean.FALSE);
				ctx.put("_$innerPath", null);
			}
			ret = comp.eval(ctx);
			if(LOG.isDebugEnabled()) {
				t = System.currentTimeMillis() - t;
				LOG.debug("++++++ comp-exec("+scriptName+") - time["+t+"msec]");
			}
		}catch(Exception e) {
			// エラーの場合はERRORとして、スタックトレースを表示.
			LOG.error("## COMPILE ERROR:"+scriptName, e);
			throw e;
		}finally {
			// インナースクリプト情報.
			ctx.put("_$inner", befInner);
			ctx.put("_$innerPath", befPath);
		}
		return ret;
	}
	
	@Override
	public Object execution(Object params) throws Exception {
		return execution(null, params);
	}
	@Override
	public Object execution(SeaBassContext ctx, Object params) throws Exception {
		
		if(ctx == null) {
			// スレッドコンテキストを取得.
			ctx = AbstractScript.getSeaBassContext();
			if(ctx == null) {
				throw new IllegalArgumentException("SeaBassContextが未設定です");
			}
		}
		
		// パラメータをオブジェクト設定.
		ExecutionScriptImpl.putParams(params, ctx);
		// システムオブジェクトを設定.
		ExecutionScriptImpl.putObject(scriptDataType, scriptName, defaultParams, ctx);
		// 実行.
		Object ret =null;
		long t = -1L;
		try {
			
			if(LOG.isDebugEnabled()) {
				LOG.debug(">> execution["+scriptName+"]");
				t = System.currentTimeMillis();
			}
			// The close decision is made before the script runs, so the response flag is already
			// set when the script produces output.
			executionByClose(ctx);
			ret = comp.eval(ctx);
			if(LOG.isDebugEnabled()) {
				t = System.currentTimeMillis() - t;
				LOG.debug("++++++ comp-exec("+scriptName+") - time["+t+"msec]");
			}
		}catch(Exception e) {
			// エラーの場合はERRORとして、スタックトレースを表示.
			LOG.error("## COMPILE ERROR:"+scriptName, e);
			throw e;
		}
		return ret;
	}
	
	@Override
	public int getScriptDataType() {
		return scriptDataType;
	}
	
	@Override
	public String getScriptName() {
		return scriptName;
	}
	
	@Override
	public void putDefault(String key, Object obj) {
		// A null key or value is ignored; the map is created on first use, so a script with no
		// defaults carries none.
		if(key == null || obj == null) {
			return;
		}
		if(defaultParams == null) {
			defaultParams = new THashMap<String, Object>();
		}
		defaultParams.put(key, obj);
	}
	
	// システムオブジェクトをセット.
	private static final void putObject(int scriptDataType, String name, Map<String, Object> defaultParams,
		SeaBassContext ctx) throws Exception {
		SeaBassScriptEngine engine = ApiManager.getInstance().getScriptEngine();
		// All of these are rewritten on every execution, so the date reflects this run rather than
		// compilation.
		ctx.put("_$current$name", name);
		ctx.put("__$detail$script", ScriptManager.getTypeByString(scriptDataType));
		ctx.put(MANAGER, GlobalManager.getInstance());
		ctx.put(KEY_LOG, LOG);
		ctx.put(ENGINE, engine);
		ctx.put(SCRIPT_DATE, new Date());
		// デフォルトオブジェクトを登録.
		if(defaultParams != null) {
			Iterator<String> it = defaultParams.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				ctx.put(key, defaultParams.get(key));
			}
		}
	}
	
	// パラメータをセット.
	private static final void putParams(Object params, SeaBassContext ctx) {
		// Mapの場合は各要素を、それ以外は[args]としてセット.
		if(params != null) {
			if(params instanceof Map) {
				Map pms = (Map)params;
				// An empty map adds nothing; a non-empty one spreads each entry into the context
				// under its own key.
				if(pms != null && pms.size() > 0) {
					Iterator<String> it = pms.keySet().iterator();
					while(it.hasNext()) {
						String key = it.next();
						ctx.put(key, pms.get(key));
					}
				}
			} else {
				// Any value that is not a Map, such as a single String, is placed under "args".
				ctx.put("args", params);
			}
		}
	}
	
	// セットされているcloseフラグに応じて、実行時のcloseを判別.
	private final void executionByClose(SeaBassContext ctx) {
		// The response is told to close the connection only when close mode is set, a response
		// sits under "_$script$response", and it is not in output-stream mode; otherwise nothing
		// changes.
		if(closeConnectFlag) {
			HttpdResponse response = (HttpdResponse)ctx.get("_$script$response");
			if(response != null) {
				if(!response.isOutputStream()) {
					response.setHttpClose(true);
				}
			}
		}
	}
}
