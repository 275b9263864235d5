/*
 * Defines the XReport script type, type 7. It asks for the connection to be closed before calling
 * create, uses the InitJS library text as its header, and adds a keepAliveOff call as its footer.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.seabass.httpd.engine.script.js.InitJS;

/**
 * XReport用のスクリプト.
 */
public class XReportScript extends AbstractScript {
	private XReportScript() {
	}

	/** XReportスクリプトを生成. **/
	public XReportScript(final String path, final String currentDirectory) throws Exception {
		// XReportのスクリプトは、直ぐにコネクション切断.
		setCloseConnect(true);
		create("XReport", "application/", path, currentDirectory);
	}

	@Override
	public int getScriptType() {
		return 7;
	}

	// 最初に呼び出されるJS.
	@Override
	protected String addHeaderScript() throws Exception {
		// 初期ライブラリ.
		return InitJS.getInstance().get();
	}

	@Override
	protected String addFooterScript() throws Exception {
		// The leading newline keeps the call off the last line of the template body.
		return "\nkeepAliveOff() ;";
	}
}
