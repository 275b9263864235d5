/*
 * Holds a 32-character key taken from "key" in the "seabass32" section of a UTF-8 ini file, or a
 * random one when that value is missing or blank, with randomFlag marking the random case.
 * getSeabass32 rechecks the file timestamp on each call; a reload clears the cached key and flag
 * and makes getSeabass32 clear PublicCache, as does making a random key. A separate default key is
 * a SHA1 digest of a fixed string built from version details. open, close and getSeabass32 are
 * synchronized, while the default-key methods rely only on their atomic field.
 */
package org.seltanex.seabass.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.seltanex.ModUtil;
import org.seltanex.conf.Config;
import org.seltanex.conf.ReadIni;
import org.seltanex.seabass.httpd.HttpdVersionDef;
import org.seltanex.seabass.httpd.engine.PublicCache;
import org.seltanex.util.Digest;
import org.seltanex.util.FileUtil;
import org.seltanex.util.RandomUtil;
import org.seltanex.util.atomic.AtomicBOOL;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * キー管理.
 */
public class Seabass32Key {
	/**
	 * デフォルトキー生成時の元情報.
	 */
	public	static final String DEFAULT_CREATE_KEY_INFO =
		new StringBuilder("_@seabass32(")
		.append(HttpdVersionDef.getName())
		.append(")-").append(HttpdVersionDef.getVersion())
		.append("_").append(ModUtil.version()).append("_@@").toString();
	
	/**
	 * デフォルトキー生成時の元情報から作成されたキー.
	 */
	private final AtomicOBJECT<String> defaultKey = new AtomicOBJECT<String>();

	/** コンフィグファイルのベースセクション. **/
	private static final String BASE_SECTION = "seabass32";

	/** コンフィグファイルのファイルの読み込み文字コード. **/
	private static final String CHARSET = "UTF8";

	/** コンフィグファイルの読み込み元. **/
	private static final String READ_FILE = "conf/seabass32.conf";

	/** コンフィグ. **/
	private Config iniParams = null;
	
	/** ファイル名. **/
	private String fileName = null;
	
	/** 最終更新時間. **/
	private long lastUpdate = -1L;
	
	/** Seabass32キー. **/
	private final AtomicOBJECT<String> key = new AtomicOBJECT<String>(null);
	
	/** ランダムフラグ. **/
	private final AtomicBOOL randomFlag = new AtomicBOOL(false);
	
	/**
	 * データファイル読み込み.
	 * 
	 * @exception Exception
	 */
	public synchronized void open()
		throws Exception {
		this.open(READ_FILE);
	}

	/**
	 * 読み込みファイルを指定して読み込み.
	 * 
	 * @param name
	 * @exception Exception
	 */
	public synchronized void open(String name)
		throws Exception {
		// open, close and getSeabass32 are synchronized, so fields without atomics are seen
		// consistently by other threads.
		fileName = FileUtil.getFullPath(name);
		// reload's result is ignored here; a missing file leaves iniParams null, so the first
		// getSeabass32 makes a random key.
		try {
			reload();
		} catch (Exception ex) {
			close();
			throw ex;
		}
	}
	
	/**
	 * 開放.
	 */
	public synchronized void close() {
		iniParams = null;
		fileName = null;
		lastUpdate = -1L;
		randomFlag.set(false);
		key.set(null);
	}
	
    /**
     * Seabass32の基本キーを取得.
     * 
     * @return String 基本キーが返されます.
     */
    public synchronized String getSeabass32() {
    	String ret = null;
		// A successful reload clears PublicCache before the key is rebuilt from the new file.
		if (updateByReload()) {
			// キャッシュの破棄.
			PublicCache.getInstance().clear();
		}
    	// The cached key is returned until a reload or close clears it.
    	if((ret = key.get()) == null) {
    		// isKeys is checked first, and an error from get is treated like a missing key.
    		if(iniParams != null && iniParams.isKeys(BASE_SECTION, "key")) {
    			try {
    				ret = iniParams.get(BASE_SECTION, "key", 0);
    			} catch(Exception e) {
    				ret = null;
    			}
    		} else {
    			ret = null;
    		}
    		// The value is trimmed, and a blank one counts as missing.
    		if(ret == null || (ret=ret.trim()).length()<=0) {
    			ret = RandomUtil.randomString(32, true, true, true);
    			randomFlag.set(true);
    			// ランダムの場合はキャッシュの破棄.
    			PublicCache.getInstance().clear();
    		}
    		// Caching keeps a random key stable across calls; a reload discards it and, if the
    		// file still lacks a key, a new random one is made.
    		key.set(ret);
    	}
    	return ret;
    }
    
    /**
     * デフォルトのキーを生成.
     * 
     * @return String デフォルトキーが返されます.
     * @throws Exception
     */
    public String createDefaultKey()
    	throws Exception {
    	// The digest comes from the same constant each call, so the returned value does not
    	// change; defaultKey is set only when empty, so a value from setDefaultKey is kept even
    	// though this still returns the digest.
    	String key = Digest.convert("SHA1",
    		DEFAULT_CREATE_KEY_INFO.getBytes(CHARSET));
    	if(defaultKey.get() == null) {
    		defaultKey.set(key);
    	}
    	return key;
    }
    
    /**
     * キーがランダムかチェック.
     * 
     * @return boolean [true]の場合、キーがランダムです.
     */
    public boolean isRandom() {
    	// True only after getSeabass32 made a random key; reload and close reset it, so it is
    	// false before the first getSeabass32.
    	return randomFlag.get();
    }
    
    /**
     * デフォルトのキーを設定.
     * 
     * @param key
     *     キーを設定.
     */
    public void setDefaultKey(final String key) {
    	this.defaultKey.set(key);
    }
    
    /**
     * デフォルトのキーを取得.
     * 
     * @return String デフォルトのキーが返されます.
     */
    public String getDefaultKey() {
    	return this.defaultKey.get();
    }
	
	/**
	 * ファイルの再読み込み.
	 * 
	 * @return boolean [true]の場合、読み込みが行われています.
	 * @exception Exception
	 *                例外.
	 */
	private final boolean reload() throws Exception {
		// Stays false when the file is missing, which also makes getSeabass32 skip the cache
		// clear.
		boolean ret = false;
		BufferedReader buf = null;
		if (FileUtil.isFileExists(fileName)) {
			try {
				buf = new BufferedReader(new InputStreamReader(
					new FileInputStream(fileName), CHARSET));
				Config iniParams = new Config();
				ReadIni.analisys(iniParams, buf);
				buf.close();
				buf = null;
				long last = FileUtil.getLastTime(fileName);

				// iniParams を上書き.
				this.iniParams = iniParams; 
				lastUpdate = last;
				ret = true;
				
				// The key and flag are reset after the new Config is stored, so the next
				// getSeabass32 rebuilds the key from it.
				key.set(null);
				randomFlag.set(false);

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
		return ret;
	}
	
	/**
	 * リロードが必要な場合はリロード.
	 * 
	 * @return boolean [true]の場合、リロードが実行されています.
	 */
	private boolean updateByReload() {
		boolean ret = false;
		try {
			long tm = FileUtil.getLastTime(fileName);
			if (lastUpdate != tm) {
				ret = reload();
			}
		} catch (Exception e) {
			// A failing time check or reload counts as no reload, so the old key and Config stay
			// in use.
			ret = false;
		}
		return ret;
	}

}
