/*
 * Serves password lookups for HTTP authentication from an INI-style file, where each user name is
 * a key in section auth-users and its values are that user's passwords. open resolves the path and
 * loads the file. Each later getPassword or isUser call first compares the file's last-modified
 * time with the time recorded at load, and reloads on any difference, so edits take effect without
 * a restart. The parsed settings, file name and timestamp are shared state that close resets.
 */
package org.seltanex.seabass.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.seabass.httpd.engine.auth.HttpdAuthUsers;
import org.seltanex.util.FileUtil;

/**
 * ユーザー、パスワード情報のConfig読み込み.
 * 
 */
public class AuthUsersByConfig implements HttpdAuthUsers {
	/** 読み取り基底セクション. **/
	private static final String BASE_SECTION = "auth-users";
	
	/** 読み込み用文字コード. **/
	private static final String CHARSET = "UTF8";
	
	/** 読み取りファイル. **/
	private static final String READ_FILE = "conf/users.conf";
	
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
	public AuthUsersByConfig() {}
	
	public synchronized void open() throws Exception {
		open(READ_FILE);
	}
	
	public synchronized void open(String name) throws Exception {
		fileName = FileUtil.getFullPath(name);
		try {
			// A failed load clears all three fields before the exception is rethrown.
			reload();
		} catch(Exception e) {
			close();
			throw e;
		}
	}
	
	public synchronized void close() {
		iniParams = null;
		fileName = null;
		lastUpdate = -1L;
	}
	
	public String[] getPassword(String user)
		throws Exception {
		// The name is trimmed before lookup, so " admin " and "admin" match the same key; a null
		// or blank name throws.
		if(user == null || (user = user.trim()).length() <= 0) {
			throw new IllegalArgumentException("ユーザ名が不正です");
		}
		updateByReload();
		String[] ret = iniParams.getAll(BASE_SECTION, user);
		if(ret == null) {
			return null;
		}
		int len = ret.length;
		for(int i = 0; i < len; i ++) {
			// Null values become empty strings, so callers can compare each entry without null
			// checks.
			if(ret[i] == null) {
				ret[i] = "";
			}
		}
		return ret;
	}
	
	public boolean isUser(String user) throws Exception {
		if(user == null || (user = user.trim()).length() <= 0) {
			throw new IllegalArgumentException("ユーザ名が不正です");
		}
		updateByReload();
		return iniParams.size(BASE_SECTION, user) > 0;
	}
	
	/**
	 * 設定情報をロード.
	 * 
	 * @throws Exception
	 */
	private final void reload() throws Exception {
		BufferedReader buf = null;
		if(FileUtil.isFileExists(fileName)) {
			try {
				buf = new BufferedReader(
					new InputStreamReader(
					new FileInputStream(fileName),
					CHARSET
					));
				// Parsing goes into a new Config that replaces the shared one only after the whole
				// file is read, so a parse error keeps the previous settings and timestamp.
				Config iniParams = new Config();
				ReadIni.analisys(iniParams, buf);
				
				buf.close();
				buf = null;
				
				long last = FileUtil.getLastTime(fileName);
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
		}
	}
	
	/**
	 * 必要であれば再読み込み処理.
	 * 
	 */
	private void updateByReload() {
		try {
			// 既に読み込み済みの場合は、更新チェック.
			long tm = FileUtil.getLastTime(fileName);
			if(lastUpdate != tm) {
				reload();
			}
		} catch(Exception e) {}
	}
}
