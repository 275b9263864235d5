/*
 * Reads mail settings from a file and returns single values from its smtp, send-queue and pop3
 * sections. Each getter is synchronized and first compares the file's last-modified time with the
 * time recorded at the last load, reloading on any difference, so edits are picked up on the next
 * call. A reload error is swallowed and the previous settings stay in use. The getters return null
 * whenever nothing has loaded.
 */
package org.seltanex.seabass.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.util.FileUtil;

/**
 * メール設定情報を取得.
 * 
 */
public class MailConfig {
	/** 対象ファイル名. **/
	private static final String READ_FILE = "conf/mail.conf";
	
	/** 読み込み文字コード. **/
	private static final String CHARSET = "UTF8";
	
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
	public MailConfig() {}
	
	/**
	 * オープン.
	 * @throws Exception
	 */
	public synchronized void open() throws Exception {
		open(READ_FILE);
	}
	
	/**
	 * メール設定ファイルのオープン.
	 * @throws Exception
	 */
	public synchronized void open(String name) throws Exception {
		fileName = FileUtil.getFullPath(name);
		try {
			// A load failure resets all three fields before the exception is rethrown.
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
		lastUpdate = -1L;
	}
	
	/**
	 * SMTPサーバー値を取得.
	 * 
	 * @param name
	 * @return
	 */
	public synchronized String getSmtp(String name) {
		try {
			// 既に読み込み済みの場合は、更新チェック.
			long tm = FileUtil.getLastTime(fileName);
			if(lastUpdate != tm) {
				reload();
			}
		} catch(Exception e) {}
		// Only the first value of the named key is returned.
		return iniParams == null ? null : iniParams.get("smtp", name, 0);
	}
	
	/**
	 * SMTPキュー送信が行われるときの設定値を取得.
	 * 
	 * @param name
	 * @return
	 */
	public synchronized String getSendQueue(String name) {
		try {
			// 既に読み込み済みの場合は、更新チェック.
			long tm = FileUtil.getLastTime(fileName);
			if(lastUpdate != tm) {
				reload();
			}
		} catch(Exception e) {}
		return iniParams == null ? null : iniParams.get("send-queue", name, 0);
	}
	
	/**
	 * POP3設定値情報を取得.
	 * 
	 * @param name
	 * @return
	 */
	public synchronized String getPop3(String name) {
		try {
			// 既に読み込み済みの場合は、更新チェック.
			long tm = FileUtil.getLastTime(fileName);
			if(lastUpdate != tm) {
				reload();
			}
		} catch(Exception e) {}
		return iniParams == null ? null : iniParams.get("pop3", name, 0);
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
				// Settings and timestamp are replaced together only after a full parse, so a
				// failed read leaves both unchanged and the next call tries again.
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
	
	// @see java.lang.Object#toString()
	public String toString() {
		// Returns the literal text null when no settings are loaded.
		if(iniParams != null) {
			return iniParams.toString();
		}
		return "null";
	}
}
