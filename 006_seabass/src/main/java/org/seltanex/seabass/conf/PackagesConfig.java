/*
 * Supplies the import statements scripts start with: it reads every "package" value from the
 * "import-package" section, adds any default package the file does not already cover, and prefixes
 * "import " where missing. The built array is cached until the file's timestamp changes.
 * getPackages and getUpdateId both call updateByReload first, which reloads, drops the cache and
 * bumps an update id that wraps at 10000, so callers can compare ids to notice a change. Config,
 * cache, timestamp and id are atomic wrappers; the path is a plain field set by open.
 */
package org.seltanex.seabass.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * スクリプトで有効となるPackages設定一覧.
 */
public class PackagesConfig {
	/** コンフィグファイルのベースセクション.  **/
	private static final String BASE_SECTION = "import-package";
	
	/** コンフィグファイルのファイルの読み込み文字コード.  **/
	private static final String CHARSET = "UTF8";
	
	/** コンフィグファイルの読み込み元.  **/
	private static final String READ_FILE = "conf/packages.conf";
	
	/** デフォルトのPACKAGE. **/
	private static final String[] DEFAULT_PACKAGE = new String[] {
		"java.util.*", "java.lang.*", "java.io.*", "java.text.*",
		"java.math.*", "org.seltanex.seabass.mod.object.*"
	};
	
	/** ファイル名. **/
	private String fileName = null;

	/** コンフィグ情報. **/
	private final AtomicOBJECT<Config> iniParams = 
		new AtomicOBJECT<Config>();
	
	/** キャッシュ用のPackages. **/
	private final AtomicOBJECT<String[]> packages =
		new AtomicOBJECT<String[]>();
	
	/** 最終更新時間. **/
	private final AtomicLONG lastUpdate =
		new AtomicLONG(-1L);
	
	/** アップデートID. **/
	private final AtomicINT updateId = 
		new AtomicINT(0);
	
	/**
	 * コンストラクタ.
	 */
	public PackagesConfig() {}
	
	/**
	 * Packageタイプオブジェクト readファイルを設定.
	 * 
	 * @exception Exception
	 */
	public void open() throws Exception {
		this.open(READ_FILE);
	}

	/**
	 * Packageタイプオブジェクトフルパス名を設定.
	 * 
	 * @param name
	 *            フルパス名を設定します.
	 * @exception Exception
	 */
	public void open(String name) throws Exception {
		// fileName is a plain field, and close leaves it set.
		fileName = FileUtil.getFullPath(name);
		try {
			reload();
		} catch (Exception ex) {
			close();
			throw ex;
		}
	}
	
	/**
	 * 閉じる.
	 */
	public void close() {
		iniParams.set(null);
		packages.set(null);
		lastUpdate.set(-1L);
		updateId.set(0);
	}
	
	/**
	 * import文形式のパッケージ一覧を取得.
	 *
	 * @return String[] パッケージ一覧が返されます.
	 *                  コンフィグが読み込まれていない場合は[null]が返されます.
	 * @exception Exception
	 */
	public String[] getPackages() throws Exception {
		// Refreshing first means a changed file clears the cache before it is checked.
		updateByReload();
		// null when no file was ever loaded, e.g. when the file was missing at open, since reload
		// then reads nothing.
		if(iniParams.get() == null) {
			return null;
		} else if(packages.get() != null) {
			return packages.get();
		}
		
		// Packageの一覧を取得.
		String[] ret = iniParams.get().getAll(BASE_SECTION, "package");
		// With no entries the result is a copy of the six defaults.
		if(ret == null || ret.length <= 0) {
			int len = DEFAULT_PACKAGE.length;
			ret = new String[len];
			for(int i = 0; i < len; i ++) {
				ret[i] = DEFAULT_PACKAGE[i];
			}
		} else {
			int len = ret.length;
			for(int i = 0; i < len; i ++) {
				// Entries are trimmed in place and blanks become null so the next pass drops them.
				if(ret[i] == null || (ret[i] = ret[i].trim()).length() <= 0) {
					ret[i] = null;
				}
			}

			// コンフィグ設定になかったデフォルトPACKAGEがある場合は登録する.
			final int defLen = DEFAULT_PACKAGE.length;
			List<String> tmp = new ArrayList<String>();
			for(int i = 0; i < len; i ++) {
				if(ret[i] != null) {
					tmp.add(ret[i]);
				}
			}
			ret = null;
			len = tmp.size();
			for(int d = 0; d < defLen; d ++) {
				boolean flg = false;
				for(int i = 0; i < len; i ++) {
					// indexOf is a substring test, so "import java.util.*" in the file counts as
					// covering "java.util.*". E.g. a file with only "java.sql.*" yields java.sql.*
					// followed by all six defaults.
					if(tmp.get(i).indexOf(DEFAULT_PACKAGE[d]) != -1) {
						flg = true;
						break;
					}
				}
				if(flg == false) {
					tmp.add(DEFAULT_PACKAGE[d]);
				}
			}
			
			// リストを再抽出.
			len = tmp.size();
			ret = new String[len];
			for(int i = 0; i < len; i ++) {
				ret[i] = tmp.get(i);
			}
			tmp = null;
		}
		
		// import が無い場合は付与する.
		int len = ret.length;
		for(int i = 0; i < len; i ++) {
			// Entries already starting with "import" are left as written.
			if(ret[i] != null && !ret[i].startsWith("import")) {
				ret[i] = "import "+ ret[i];
			}
		}
		
		// キャッシュ.
		packages.set(ret);
		return ret;
	}
	
	/**
	 * アップデートIDを取得.
	 * 
	 * @return int アップデートIDが返されます. 
	 */
	public int getUpdateId() {
		updateByReload();
		return updateId.get();
	}
	
	/**
	 * ファイルの再読み込み.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	private final void reload() throws Exception {
		BufferedReader buf = null;
		// A missing file changes nothing and throws nothing.
		if (FileUtil.isFileExists(fileName)) {
			try {
				buf = new BufferedReader(new InputStreamReader(new FileInputStream(
					fileName), CHARSET));
				// This local shadows the field, hence "this." when storing it.
				Config iniParams = new Config();
				ReadIni.analisys(iniParams, buf);
				buf.close();
				buf = null;
				long last = FileUtil.getLastTime(fileName);
				
				// iniParams を上書き.
				this.iniParams.set(iniParams);
				lastUpdate.set(last);

			} catch (Exception ex) {
				throw ex;
			} finally {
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
	 * リロードが必要な場合はリロード.
	 */
	private void updateByReload() {
		try {
			long tm = FileUtil.getLastTime(fileName);
			// Any change in the time triggers a reload; if reload throws, the catch skips the
			// steps below, so cache, id and timestamp stay and the next call retries.
			if (lastUpdate.get() != tm) {
				reload();
				packages.set(null);
				
				// アップデートID.
				updateId.inc();
				// Keeps the id in 0 to 9999: 9999 becomes 10000 after inc and is reset to 0.
				if(updateId.get() >= 10000) {
					updateId.set(0);	
				}
			}
		} catch (Exception e) {
		}
	}

}
