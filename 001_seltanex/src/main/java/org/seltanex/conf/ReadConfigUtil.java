/*
 * Reads a UTF-8 config file and passes it to ReadIni, which fills the given Config; a missing file
 * returns false before out is touched.
 */
package org.seltanex.conf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * コンフィグ読み込みユーティリティ.
 * 
 */
public final class ReadConfigUtil {

	/** 文字コード. **/
	private static final String CHARSET = "UTF-8";

	/** コンストラクタ. **/
	private ReadConfigUtil() {
	}

	/**
	 * コンフィグファイルを読み込む.
	 * 
	 * @param out
	 *            読み込み結果が格納されます.
	 * @param path
	 *            ファイルのパスを設定します.
	 * @return boolean [false]の場合、ファイルは存在しません.
	 * @exception Exception
	 *                例外.
	 */
	public static final boolean readConfig(Config out, String path) throws Exception {
		// Null, a directory or an absent path return false; the trimmed path is the one opened.
		if (path == null || !new File(path = path.trim()).isFile()) {
			return false;
		}
		BufferedReader buf = new BufferedReader(new InputStreamReader(
			new FileInputStream(path), CHARSET));
		try {
			ReadIni.analisys(out, buf);
		} finally {
			buf.close();
		}
		return true;
	}
}
