package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.seabass.httpd.engine.script.js.InitJS;

/**
 *
 * Ajax更新のスクリプト.
 *
 */
public class AjaxScript extends AbstractScript {

	/**
	 * コンストラクタ.
	 *
	 */
	private AjaxScript() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param path
	 *            スクリプトフルパスを設定する.
	 * @param currentDirectory
	 *            カレントディレクトリをセット.
	 * @exception Exception
	 *                I/O例外.
	 */
	public AjaxScript(final String path, final String currentDirectory)
			throws Exception {
		// readScript copies this flag into every ExecutionScriptImpl it builds, so every Ajax
		// script gets close-connection.
		setCloseConnect(true);
		// Files are resolved under "application/" beneath the current directory. Error messages
		// name the type "Ajax".
		create("Ajax", "application/", path, currentDirectory);
	}

	/**
	 * スクリプトタイプの取得.
	 *
	 * @return int スクリプトファイルのタイプを返却します.
	 */
	public int getScriptType() {
		return 2;
	}

	/**
	 * ヘッダソースの取得.
	 *
	 * @return String ヘッダソースが返されます.
	 * @exception Exception
	 *                I/O例外.
	 */
	protected String addHeaderScript() throws Exception {
		// The header is never null here, so readScript always takes the merged header branch.
		return InitJS.getInstance().get();
	}

	/**
	 * フッタソースの取得.
	 *
	 * @return String フッタソースが返されます.
	 * @exception Exception
	 *                I/O例外.
	 */
	protected String addFooterScript() throws Exception {
		return null;
	}

}
