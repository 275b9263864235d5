package org.seltanex.seabass.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.util.FileUtil;

/**
 * DB参照のユーザ情報取得.
 * 
 */
public class DbAuthUsers {
	
	/** 読み取り基底セクション. **/
	private static final String BASE_SECTION = "db-auth-users";
	
	/** 読み込み用文字コード. **/
	private static final String CHARSET = "UTF8";
	
	/** 読み取りファイル. **/
	private static final String READ_FILE = "conf/dbusers.conf";
	
	/** パラメータ情報. **/
	private Config iniParams = null;
	
	/** ファイル名. **/
	private String fileName = null;
	
	/** オープン時間. **/
	private long lastUpdate = -1L;
	
	/**
	 * コンストラクタ.
	 * 
	 */
	public DbAuthUsers() {}
	
	/**
	 * DB参照のユーザ情報の読み込み処理.
	 * 
	 * @throws Exception
	 */
	public synchronized void open() throws Exception {
		// Uses conf/dbusers.conf by default.
		open(READ_FILE);
	}
	
	/**
	 * DB参照のユーザ情報の読み込み処理.
	 * 
	 * @throws Exception
	 */
	public synchronized void open(String name) throws Exception {
		fileName = FileUtil.getFullPath(name);
		try {
			reload();
		} catch(Exception e) {
			// A failed load clears the file name, settings and timestamp before the error is
			// rethrown.
			close();
			throw e;
		}
	}
	
	/**
	 * クローズ処理.
	 * 
	 */
	public synchronized void close() {
		iniParams = null;
		fileName = null;
		lastUpdate = -1L;
	}
	
	/**
	 * DBリロード時間.
	 * 
	 * @return long         リロード時間を取得します.
	 */
	public long getReloadTime() {
		// Every getter checks the file timestamp first, so edits apply on the next call.
		updateByReload();
		String str = iniParams.get(BASE_SECTION, "reload", 0);
		// Falls back to 30000 when the key is missing or not a valid long. Parsed values are not
		// range-checked, so 0 or negatives are returned as given.
		long ret = 30000L;
		if(str != null) {
			try {
				ret = Long.parseLong(str);
			} catch(Exception e) {
				ret = 30000L;
			}
		}
		return ret;
	}
	
	/**
	 * テーブル名の取得.
	 * 
	 * @return String       テーブル名を取得します.
	 */
	public String getTable() {
		updateByReload();
		// Returns the first value of each key, or null when it is not set.
		return iniParams.get(BASE_SECTION, "table", 0);
	}
	
	/**
	 * ユーザIDのカラム名を取得.
	 * 
	 * @return String        ユーザIDのカラム名を取得します.
	 */
	public String getUserColumn() {
		updateByReload();
		return iniParams.get(BASE_SECTION, "user", 0);
	}
	
	/**
	 * パスワードのカラム名を取得.
	 * 
	 * @return String        パスワードのカラム名を取得します.
	 */
	public String getPasswdColumn() {
		updateByReload();
		return iniParams.get(BASE_SECTION, "passwd", 0);
	}
	
	/**
	 * ユーザIDに対するパスワードを取得.
	 * 
	 * @param user
	 *            対象ユーザを設定します.
	 * @return String[]
	 *            対象ユーザに対するパスワードを取得します.
	 * @throws Exception
	 */
	public String[] getPassword(String user)
		throws Exception {
		// The name is trimmed before lookup. Null or blank names throw.
		if(user == null || (user = user.trim()).length() <= 0) {
			throw new IllegalArgumentException("ユーザ名が不正です");
		}
		updateByReload();
		// Returns null for an unknown user, so callers can tell that case apart from an empty
		// password.
		String[] ret = iniParams.getAll(BASE_SECTION, user);
		if(ret == null) {
			return null;
		}
		// ユーザIDに対するパスワードが設定されていない場合は、設定しておく.
		int len = ret.length;
		for(int i = 0; i < len; i ++) {
			// Null values become "", so callers never get a null element.
			if(ret[i] == null) {
				ret[i] = "";
			}
		}
		return ret;
	}
	
	/**
	 * ユーザが存在するかチェック.
	 * 
	 * @param user           チェック対象のユーザIDを設定します.
	 * @return boolean       存在する場合はtrueを返します.
	 * @throws Exception
	 */
	public boolean isUser(String user) throws Exception {
		if(user == null || (user = user.trim()).length() <= 0) {
			throw new IllegalArgumentException("ユーザ名が不正です");
		}
		updateByReload();
		// True when the user key has at least one value.
		return iniParams.size(BASE_SECTION, user) > 0;
	}
	
	/**
	 * 設定情報をロード.
	 * 
	 * @throws Exception
	 */
	private final void reload() throws Exception {
		BufferedReader buf = null;
		// A missing file loads nothing and leaves the current settings and timestamp as they were,
		// or sets empty settings when none have loaded yet.
		if(FileUtil.isFileExists(fileName)) {
			try {
				buf = new BufferedReader(
					new InputStreamReader(
					new FileInputStream(fileName),
					CHARSET
					));
				Config iniParams = new Config();
				ReadIni.analisys(iniParams, buf);
				
				buf.close();
				buf = null;
				
				long last = FileUtil.getLastTime(fileName);
				// The new settings and timestamp are set only after a full parse, so a parse error
				// keeps the previous ones.
				this.iniParams = iniParams;
				lastUpdate = last;
			} catch (Exception e) {
				throw e;
			} finally {
				if(buf != null) {
					try {
						buf.close();
					} catch(Exception e) {}
				}
			}
		} else if(this.iniParams == null) {
			this.iniParams = new Config();
		}
	}
	
	/**
	 * 必要であれば再読み込み処理.
	 * 
	 */
	private void updateByReload() {
		// Read errors are ignored, and getters use the last settings that loaded.
		try {
			// 既に読み込み済みの場合は、更新チェック.
			long tm = FileUtil.getLastTime(fileName);
			// Any timestamp difference reloads. After close the value is -1.
			if(lastUpdate != tm) {
				reload();
			}
		} catch(Exception e) {}
	}

}
