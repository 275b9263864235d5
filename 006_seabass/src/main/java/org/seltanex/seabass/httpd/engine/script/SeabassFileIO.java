package org.seltanex.seabass.httpd.engine.script;

import org.seltanex.util.FileUtil;

/**
 * スクリプト用ファイルIO(DI名[seabassIO]のデフォルト).
 */
public class SeabassFileIO {
	/**
	 * コンストラクタ.
	 */
	public SeabassFileIO() {
	}

	/**
	 * 指定パスをフルパスに変換.
	 *
	 * @param name
	 *            対象のパスを設定します.
	 * @return String フルパスが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final String fullPath(String name) throws Exception {
		// Resolution is left entirely to FileUtil.getFullPath. This method adds no checks of its
		// own.
		return FileUtil.getFullPath(name);
	}
}
