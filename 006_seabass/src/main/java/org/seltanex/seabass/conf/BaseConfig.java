/*
 * Loads the base settings file once at open and returns the names of the other configuration files
 * it lists, all from section base-config. Each single-valued getter returns the first value of its
 * key. The config key can hold several values, which getConfig reads by index and size counts.
 * Nothing here checks the file's timestamp, so a changed file needs another open. The getters
 * require that open found and parsed a file, since a missing file leaves the settings null.
 */
package org.seltanex.seabass.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.util.FileUtil;

/**
 * 基本設定.
 * 
 */
public class BaseConfig {
	/** 読み取り基底セクション. **/
	private static final String BASE_SECTION = "base-config";
	
	/** 読み込み用文字コード. **/
	private static final String CHARSET = "UTF8";
	
	/** 読み取りファイル. **/
	private static final String READ_FILE = "conf/base.conf";
	
	/** 基本ユーザ情報ファイル名. **/
	private static final String USERS_MANAGER = "users";
	
	/** DBユーザ情報ファイル名. **/
	private static final String DB_USERS_MANAGER = "dbusers";
	
	/** MIME情報ファイル名. **/
	private static final String MIME_MANAGER = "mime";
	
	/** メール情報ファイル名. **/
	private static final String MAIL_MANAGER = "mail";
	
	/** パッケージ情報ファイル名. **/
	private static final String PACKAGES_MANAGER = "packages";
	
	/** コンフィグ情報ファイル名. **/
	private static final String CONFIG_MANAGER = "config";
	
	/** パラメータ情報. **/
	private Config iniParams = null;
	
	/** ファイル名. **/
	private String fileName = null;
	
	/**
	 * コンストラクタ.
	 * 
	 */
	public BaseConfig() {
	}
	
	/**
	 * オープン.
	 * @throws Exception
	 */
	public synchronized void open() throws Exception {
		open(READ_FILE);
	}
	
	/**
	 * 基本設定ファイルのオープン.
	 * @throws Exception
	 */
	public synchronized void open(String name) throws Exception {
		fileName = FileUtil.getFullPath(name);
		try {
			// On a load error, close clears the path and settings before the exception is
			// rethrown.
			reload();
		} catch(Exception e) {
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
	}
	
	/**
	 * 基本ユーザ情報ファイル名の取得.
	 * 
	 * @return
	 */
	public String getUsers() {
		return iniParams.get(BASE_SECTION, USERS_MANAGER, 0);
	}
	
	/**
	 * DBユーザ情報ファイル名の取得.
	 * 
	 * @return
	 */
	public String getDbUsers() {
		return iniParams.get(BASE_SECTION, DB_USERS_MANAGER, 0);
	}
	
	/**
	 * MIME情報ファイル名の取得.
	 * 
	 * @return
	 */
	public String getMimes() {
		return iniParams.get(BASE_SECTION, MIME_MANAGER, 0);
	}
	
	/**
	 * メール情報ファイル名の取得.
	 * 
	 * @return
	 */
	public String getMail() {
		return iniParams.get(BASE_SECTION, MAIL_MANAGER, 0);
	}
	
	/**
	 * パッケージ情報ファイル名の取得.
	 * 
	 * @return
	 */
	public String getPackages() {
		return iniParams.get(BASE_SECTION, PACKAGES_MANAGER, 0);
	}
	
	/**
	 * コンフィグ情報ファイル名の取得.
	 * 
	 * @param no
	 * @return
	 */
	public String getConfig(int no) {
		return iniParams.get(BASE_SECTION, CONFIG_MANAGER, no);
	}
	
	/**
	 * コンフィグ情報の件数をサイズ取得.
	 * 
	 * @return
	 */
	public int size() {
		// Counts the same section and key that getConfig indexes, which gives the bound for its no
		// argument.
		return iniParams.size(BASE_SECTION, CONFIG_MANAGER);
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
				// The parsed result replaces the shared settings only after the whole file is
				// read. The reader is closed and nulled first so the finally block does not close
				// it a second time.
				Config iniParams = new Config();
				ReadIni.analisys(iniParams, buf);
				
				buf.close();
				buf = null;
				
				this.iniParams = iniParams;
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
	
}
