/*
 * Defines a filter script that is set up through AbstractScript.create under the "Filter" label
 * with the "application/" prefix, and that supplies the InitJS text as its header hook.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.seabass.httpd.engine.script.js.InitJS;

/**
 * フィルタスクリプト処理.
 */
public class FilterScript extends AbstractScript {
	// コンストラクタ.
	@SuppressWarnings("unused")
	private FilterScript() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 *            対象のFILTERファイルを設定します.
	 * @param currentDirectory
	 *            スクリプトルート位置を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public FilterScript(String path, String currentDirectory)
		throws Exception {
		super.create("Filter", "application/", path, currentDirectory);
	}
	
	@Override
	public int getScriptType() {
		return 98;
	}
	
	@Override
	protected String addHeaderScript() throws Exception {
		return InitJS.getInstance().get();
	}
	
	@Override
	protected String addFooterScript() throws Exception {
		// Returning null supplies no footer script.
		return null;
	}
	
}
