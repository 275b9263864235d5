/*
 * Maps a name or file extension to a MIME type read from the "mime-type" section of a UTF-8 ini
 * file, and falls back to application/octet-stream when nothing matches or nothing is loaded. open
 * stores the full path and loads the file. Every lookup goes through getConfig, which compares the
 * file's last-modified time with the stored one and reloads on any difference, so edits take
 * effect without reopening. The parsed Config, its timestamp and the path sit in atomic wrappers
 * shared by all callers, and close clears all three.
 */
package org.seltanex.seabass.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * MIMEタイプのコンフィグ.
 */
public class MimeConfig {
	/**
	 * Gzip圧縮処理のオプション文字列.
	 */
	public static final String OPTION_GZIP = "gzip.";

	/** コンフィグファイルの読み込み元.  **/
	private static final String READ_FILE = "conf/mime.conf";
	/** コンフィグファイルのファイルの読み込み文字コード. **/
	private static final String CHARSET = "UTF8";

	/**
	 * コンフィグファイルのベースセクション.
	 */
	private static final String BASE_SECTION = "mime-type";

	/** MIMEタイプが存在しない場合のデフォルトのタイプ名. **/
	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/** コンフィグ情報. **/
	private final AtomicOBJECT<Config> iniParams = new AtomicOBJECT<Config>();

	/** 最終更新時間. **/
	private final AtomicLONG lastUpdate = new AtomicLONG(-1L);

	/** ファイル名. **/
	private final AtomicOBJECT<String> fileName = new AtomicOBJECT<String>();

	/**
	 * Mimeタイプオブジェクト readファイルを設定.
	 * 
	 * @exception Exception
	 */
	public void open() throws Exception {
		this.open(READ_FILE);
	}

	/**
	 * Mimeタイプオブジェクトフルパス名を設定.
	 * 
	 * @param name
	 *            フルパス名を設定します.
	 * @exception Exception
	 */
	public void open(String name) throws Exception {
		// The path is stored before reload because reload reads it back from fileName.
		fileName.set(FileUtil.getFullPath(name));
		try {
			reload();
		} catch (Exception ex) {
			// A failed load resets path, Config and timestamp together, so the object is not left
			// pointing at a file it could not read.
			close();
			throw ex;
		}
	}

	/**
	 * 閉じる.
	 */
	public void close() {
		iniParams.set(null);
		lastUpdate.set(-1L);
		fileName.set(null);
	}

	/**
	 * 指定拡張子からMimeタイプを取得.
	 * 
	 * @param name
	 *            対象のMime拡張子名を設定します.
	 * @return String Mimeタイプ名が返されます.
	 */
	public String get(final String name) {
		// The name is used as the key unchanged, e.g. "html"; unlike getNameByMimeType it is not
		// cut down to its extension.
		Config c = getConfig();
		if (c == null) {
			return DEFAULT_MIME_TYPE;
		}
		// Index 0 takes the first value stored under the key.
		String ret = c.get(BASE_SECTION, name, 0);
		if (ret == null) {
			return DEFAULT_MIME_TYPE;
		}
		return ret;
	}

	/**
	 * 指定名の拡張子からMimeタイプを取得.
	 * 
	 * [補足]
	 * 拡張子が無い場合は、指定名そのもので検索されます.
	 * 該当するタイプが無い場合は、application/octet-streamが返されます.
	 * 
	 * @param name
	 *            対象の名前を設定します.
	 * @return String Mimeタイプ名が返されます.
	 */
	public String getNameByMimeType(final String name) { 
		Config c = getConfig();
		if (c == null) {
			return DEFAULT_MIME_TYPE;
		}
		// The key is the text after the last dot, e.g. "index.html" gives "html" and "a.tar.gz"
		// gives "gz"; "README" has no dot and is looked up as a whole.
		final String plus = getPlus(name);
		String ret = c.get(BASE_SECTION, (plus == null ? name : plus),
			0);
		if (ret == null) {
			return DEFAULT_MIME_TYPE;
		}
		return ret;
	}

	/**
	 * コンフィグを取得.
	 * 
	 * [補足]
	 * ファイルが更新されている場合,リロードされます.
	 * 
	 * @return Config Mimeタイプのコンフィグが返されます.
	 */
	private Config getConfig() {
		try {
			// Any difference reloads, not only a newer time, so a file replaced by an older copy
			// is also picked up.
			long tm = FileUtil.getLastTime(fileName.get());
			if (lastUpdate.get() != tm) {
				reload();
			}
		} catch (Exception e) {
		}
		// Errors from the time check or from reload are swallowed, so the previously loaded
		// Config, or null, keeps being served.
		return iniParams.get();
	}

	/**
	 * ファイルの再読み込み.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	private final void reload() throws Exception {
		BufferedReader buf = null;
		String fname = fileName.get();
		// A missing file is not an error: nothing is read and the earlier Config stays, so open
		// succeeds and lookups return the default.
		if (FileUtil.isFileExists(fname)) {
			try {
				buf = new BufferedReader(new InputStreamReader(new FileInputStream(
								fname), CHARSET));
				// Parsing goes into a fresh Config that is published only after it succeeds, so
				// readers see either the old or the new table.
				Config conf = new Config();
				ReadIni.analisys(conf, buf);
				buf.close();
				buf = null;
				// The timestamp is stored after the Config, so a failed parse leaves the old time
				// and the next lookup retries.
				final long last = FileUtil.getLastTime(fname);

				// iniParams を上書き.
				iniParams.set(conf);
				lastUpdate.set(last);

			} catch (Exception ex) {
				throw ex;
			} finally {
				// buf is still set only when an exception came before the normal close; this close
				// is quiet so it cannot hide the first error.
				if (buf != null) {
					try {
						buf.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * 文字列の末尾の拡張子を取得.
	 * 
	 * @param name
	 *            対象の文字列を設定します.
	 * @return String 拡張子が返されます.
	 */
	private static final String getPlus(final String name) {
		// lastIndexOf picks the last dot, so only the final extension counts.
		int p = name.lastIndexOf(".");
		if (p == -1) {
			return null;
		}
		return name.substring(p + 1, name.length());
	}

	/**
	 * 文字表現.
	 * 
	 * @return String 表現文字が返されます.
	 */
	@Override
	public String toString() {
		// toString also runs the reload check before printing.
		Config c = getConfig();
		if (c != null) {
			return c.toString();
		} else {
			return "null";
		}
	}
}
