/*
 * Runs the startup scripts at init and the shutdown scripts at destroy, both driven by the IniFile
 * registered in GlobalManager under "CONFIG_MANAGER".
 */
package org.seltanex.seabass.httpd.engine.script;

import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.IniFile;
import org.seltanex.seabass.httpd.engine.script.cache.StartupScript;

/**
 * スタートアップ処理.
 */
public class ExecutionStartup {
	/** コンストラクタ. **/
	public ExecutionStartup() {
	}

	/**
	 * 初期化処理.
	 * 
	 * @exception Exception
	 */
	public static final void init() throws Exception {
		IniFile inis = (IniFile) GlobalManager.getValue("CONFIG_MANAGER");
		StartupScript.startup(inis);
	}

	/**
	 * 破棄処理.
	 */
	public static final void destroy() {
		// Any failure during shutdown is swallowed, so destroy never throws.
		try {
			IniFile inis = (IniFile) GlobalManager.getValue("CONFIG_MANAGER");
			StartupScript.shutdown(inis);
		} catch (Exception e) {
		}
	}

}
