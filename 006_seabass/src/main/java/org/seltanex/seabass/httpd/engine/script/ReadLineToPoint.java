/*
 * Writes a window of lines from a file to a PrintWriter as HTML, each line followed by "<br>". The
 * TargetLock for the file's full path is held throughout.
 */
package org.seltanex.seabass.httpd.engine.script;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.TargetLock;

/**
 * 指定ファイルから、指定位置の行を取得.
 */
public abstract class ReadLineToPoint {
	/** コンストラクタ. **/
	private ReadLineToPoint() {
	}

	/**
	 * ファイルからポイント位置の行を取得.
	 * @param sync ファイルロック用オブジェクトを設定します.
	 * @param writer 読み込んだ行の出力先を設定します.
	 * @param name 対象のファイル名を設定します.
	 * @param charset 対象の文字コードを設定します.
	 * @param start 開始位置を設定します(0オリジン).
	 * @param size 取得する行数を設定します.
	 * @throws Exception
	 */
	public static final void read(TargetLock sync, PrintWriter writer, String name, 
			String charset, int start, int size) throws Exception {
		// A blank name or a size of zero or less writes nothing. A blank charset falls back to the
		// OS charset.
		if(name == null || (name = name.trim()).length() <= 0 || size <= 0) {
			return;
		} else if(charset == null || (charset = charset.trim()).length() <= 0) {
			charset = FileUtil.OS_CHARSET;
		}
		if(start < 0) {
			start = 0;
		}
		BufferedReader r = null;
		String s;
		int i;
		name = SeabassFileIO.fullPath(name);
		sync.lock(name);
		try {
			r = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(name),
							charset));
			for(i = 0; i < start; i ++) {
				if((s = r.readLine()) == null) {
					return;
				}
			}
			for(i = 0; i < size; i ++) {
				if((s = r.readLine()) == null) {
					break;
				}
				writer.print(s);
				writer.print("<br>");
			}
			r.close();
			r = null;
		} finally {
			if(r != null) {
				r.close();
			}
			sync.unlock(name);
		}
	}
}
