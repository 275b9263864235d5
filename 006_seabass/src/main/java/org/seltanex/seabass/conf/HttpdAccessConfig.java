/*
 * Holds URL access masks read from section access of a file and answers whether a request URL and
 * address are masked. Each entry pairs the n-th url value with the n-th mask value in a UrlMask,
 * and the entries are kept in a UrlMaskList. isMask rechecks the file's timestamp at most once
 * every five seconds and rebuilds the list when it has changed. The list, its load time and the
 * last check time sit in atomic holders, so callers read them without locking.
 */
package org.seltanex.seabass.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.util.FileUtil;
import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * Httpdアクセス設定.
 * 
 */
public class HttpdAccessConfig {
	/** アクセスコントロール設定ファイル. **/
	private static final String READ_FILE = "conf/access.conf";
	
	/** アクセスコントロールファイルの読み込み文字コード. **/
	private static final String CHARSET = "UTF8";
	
	/** 更新チェック時間. **/
	private static final long CHECK_TIME = 5000L;
	
	/** ロガー. **/
	private static final Log LOG =
		LogFactory.getLog(HttpdAccessConfig.class);
	
	/** ファイル名. **/
	private String fileName = null;
	
	/** オープン時間. **/
	private final AtomicLONG lastUpdate = new AtomicLONG(-1L);
	
	/** 最終オープンチェック時間. **/
	private final AtomicLONG lastCheckTime = new AtomicLONG(-1L);
	
	/** URLマスク情報. **/
	private final AtomicOBJECT<UrlMaskList> masks
		= new AtomicOBJECT<UrlMaskList>();
	
	/**
	 * コンストラクタ.
	 */
	public HttpdAccessConfig() {}
	
	/**
	 * オープン.
	 * @throws Exception
	 */
	public void open() throws Exception {
		open(READ_FILE);
	}
	
	/**
	 * アクセスコントロール設定ファイルのオープン.
	 * @throws Exception
	 */
	public void open(String name) throws Exception {
		fileName = FileUtil.getFullPath(name);
		try {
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
	public void close() {
		lastUpdate.set(-1L);
		lastCheckTime.set(-1L);
		masks.set(null);
	}
	
	/**
	 * 使用状態の場合はtrueが返される.
	 * 
	 * @return
	 */
	public boolean isUse() {
		if(masks.get() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * maskチェック.
	 * 
	 * @param url
	 * @param address
	 * @return
	 */
	public boolean isMask(String url, String address) {
		// チェックの時が来たら、ファイルが更新されているかチェック.
		if(lastCheckTime.get() + CHECK_TIME <= System.currentTimeMillis()) {
			// Because lastCheckTime starts at -1, the first call checks the file; later calls
			// check again only after 5000 ms have passed since the last check.
			long tm = FileUtil.getLastTime(fileName);
			if(lastUpdate.get() != tm) {
				try {
					reload();
				} catch(Exception e) {
					LOG.error("アクセス制御チェック中にエラー", e);
					// A failed reload returns true and skips updating lastCheckTime, so the next
					// call retries.
					return true;
				}
			}
			lastCheckTime.set(System.currentTimeMillis());
		}
		// マスク検査.
		UrlMaskList mk = masks.get();
		if(mk == null || mk.size() <= 0) {
			// With no list loaded or an empty one, every call returns true.
			return true;
		}
		return mk.isMask(url, address);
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
				Config conf = new Config();
				ReadIni.analisys(conf, buf);
				
				buf.close();
				buf = null;
				
				long last = FileUtil.getLastTime(fileName);
				// lastUpdate advances only when the masks build, so a bad file is read again at
				// the next check while the previous list stays in use.
				if(createMasks(conf)) {
					lastUpdate.set(last);
				}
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
	 * マスク再作成.
	 * 
	 * @param conf
	 *            対象のコンフィグを設定します.
	 */
	private final boolean createMasks(Config conf) {
		boolean ret = true;
		int i = 0;
		try {
			UrlMask mask;
			UrlMaskList mks = null;
			int len = conf.size("access", "url");
			int len2 = conf.size("access", "mask");
			// Only complete pairs count, so three url values and two mask values give two entries.
			if(len >= len2) {
				len = len2;
			}
			
			mks = new UrlMaskList();
			
			for(i = 0; i < len; i ++) {
				mask = new UrlMask(
					conf.get("access", "url", i),
					conf.get("access", "mask", i)
				);
				mks.add(mask);
			}
			
			masks.set(mks);
			
		} catch(Exception e) {
			// The logged number is the 1-based index of the entry that failed.
			LOG.error("access.confエラー(" + (i + 1) + ")", e);
			ret = false;
		}
		return ret;
	}
}
