package org.seltanex.conf;

import java.io.BufferedReader;

/**
 * iniファイル解析.
 * 
 * [section]
 * key = value
 * 
 * 同じキーが複数ある場合は値が追加されます. 行頭が「#」「;」の行はコメントです.
 * 
 */
public final class ReadIni {

	/** コンストラクタ. **/
	private ReadIni() {
	}

	/**
	 * iniファイルを解析.
	 * 
	 * @param out
	 *            解析結果が格納されます.
	 * @param buf
	 *            読み込み対象を設定します.
	 * @return Config 解析結果が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final Config analisys(Config out, BufferedReader buf) throws Exception {
		return analisys(out, "", buf);
	}

	/**
	 * iniファイルを解析.
	 * 
	 * @param out
	 *            解析結果が格納されます.
	 * @param header
	 *            セクション名の前に付加するヘッダーを設定します.
	 * @param buf
	 *            読み込み対象を設定します.
	 * @return Config 解析結果が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final Config analisys(Config out, String header, BufferedReader buf)
		throws Exception {
		if (out == null || buf == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// Section names become header plus name, e.g. header "db." and [main] give "db.main". Keys
		// before any section go under the header alone.
		header = (header == null) ? "" : header.trim();
		String section = header;
		String line;
		int p;
		boolean first = true;
		while ((line = buf.readLine()) != null) {
			// BOMを除去.
			if (first && line.length() > 0 && line.charAt(0) == '\uFEFF') {
				line = line.substring(1);
			}
			first = false;
			line = line.trim();
			if (line.length() <= 0 || line.charAt(0) == '#' || line.charAt(0) == ';') {
				continue;
			}
			// セクション.
			if (line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']') {
				section = header + line.substring(1, line.length() - 1).trim();
			}
			// key = value.
			else if ((p = line.indexOf('=')) > 0) {
				out.put(section, line.substring(0, p).trim(), line.substring(p + 1).trim());
			}
		}
		return out;
	}
}
