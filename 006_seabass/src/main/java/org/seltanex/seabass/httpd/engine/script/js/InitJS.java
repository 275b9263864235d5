/*
 * Keeps the text of the bundled initJS.js resource in one shared instance, reading it on the first
 * get and returning the cached string afterwards.
 */
package org.seltanex.seabass.httpd.engine.script.js;

import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * 初期化用JavaScriptを管理.
 */
public class InitJS {
	// singleton.
	private static final InitJS SNGL = new InitJS();
	
	// 初期化JS情報.
	private final AtomicOBJECT<String> initJs = new AtomicOBJECT<String>();

	/**
	 * コンストラクタ.
	 */
	private InitJS() {
	}
	
	/**
	 * インスタンス取得.
	 * @return
	 */
	public static final InitJS getInstance() {
		return SNGL;
	}
	
	/**
	 * 初期化JS情報を読み込む.
	 * 
	 * @throws Exception
	 */
	private void load() throws Exception {
		initJs.set(
			ScriptDef.getScriptByResource(
				"org/seltanex/seabass/httpd/engine/script/js/initJS.js"));
	}
	
	/**
	 * 初期化JS情報を取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String get() throws Exception {
		// Loading runs only while the cached value is null, so a load that stores null is tried
		// again on every later call.
		if(initJs.get() == null) {
			load();
		}
		return initJs.get();
	}
	
}
