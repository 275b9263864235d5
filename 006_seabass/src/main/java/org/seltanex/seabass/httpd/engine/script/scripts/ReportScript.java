/*
 * Defines the report script type. The constructor loads the file through create under
 * "application/". The header adds the init script, a $report object and an open try block. The
 * footer flushes the report and destroys it in finally.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.seabass.httpd.engine.script.js.InitJS;

/**
 * レポート表示用のスクリプトクラス.
 */
public class ReportScript extends AbstractScript {
	/**
	 * Instances can only be built through the two-argument constructor.
	 */
	private ReportScript() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param scriptFile
	 * @param currentDirectory
	 * @throws Exception
	 */
	public ReportScript(String scriptFile, String currentDirectory) throws Exception {
		super();
		create("Report", "application/", scriptFile, currentDirectory);
	}
	
	/**
	 * スクリプトの種別を取得.
	 * 
	 * @return int
	 */
	@Override
	public int getScriptType() {
		return 6;
	}
	
	@Override
	protected String addHeaderScript() throws Exception {
		// 初期化スクリプトの後に"$report変数"を生成し、tryブロックを開始.
		StringBuilder buf = new StringBuilder();
		buf.append(InitJS.getInstance().get());
		buf.append("\n");
		buf.append("var $report = new Report() ;\n");
		buf.append("try { \n");
		return buf.toString();
	}
	
	/**
	 * This brace closes the try opened in addHeaderScript, so the two must be changed together.
	 */
	@Override
	protected String addFooterScript() throws Exception {
		// レポートを出力し、最後に必ず破棄する.
		return "\n $report.flush(); \n" + "} finally { $report.destroy(); }\n";
	}
}
