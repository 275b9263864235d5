/*
 * Keeps whole-file contents in a singleton map keyed by file path, together with each file's
 * modification time; the public manager uses it for .js, .css and .ico files. Entries are loaded
 * on first lookup. The map is shared with a background thread, created with the singleton, that
 * drops idle or deleted entries and reloads changed ones.
 */
package org.seltanex.seabass.httpd.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.util.FileUtil;

/**
 * パブリック(Javascript, css, ico)キャッシュ情報管理.
 */
public class PublicCache {
	/** Log. **/
	private static final Log LOG = LogFactory.getLog(PublicCache.class);

	/** シングルトン. **/
	private static final PublicCache SNGL = new PublicCache();
	
	/** 内部管理マネージャ. **/
	private Map<String, PublicCacheChild> manager = null;

	/** 削除用スレッド. **/
	private PublicCacheChildThread thread = null;
	
	/**
	 * コンストラクタ.
	 */
	private PublicCache() {
		try {
			// The map is concurrent because request threads and the sweeper thread read and remove
			// entries at the same time.
			manager = new ConcurrentHashMap<String, PublicCacheChild>();
			thread = new PublicCacheChildThread(manager);
		} catch(Exception e) {
			// 基本的にはありえない.
			LOG.error("error", e);
		}
	}
	
	/**
	 * インスタンス取得.
	 * 
	 * @return PublicCache
	 */
	public static final PublicCache getInstance() {
		return SNGL;
	}
	
	/**
	 * キャッシュ情報をクリア.
	 */
	public void clear() {
		if(manager != null) {
			manager.clear();
		}
	}
	
	/**
	 * 指定したパスに対応するキャッシュ情報を取得する.
	 * 
	 * @param path
	 *            対象となるパスを設定します.
	 * @return byte[] 問題がない場合はbyte[]が返されます.
	 * @exception Exception
	 *                エラーの場合に発生します.
	 */
	public byte[] getData(String path)
	throws Exception {
		PublicCacheChild ch = get(path);
		if (ch == null) {
			return null;
		}
		return ch.getData();
	}

	/**
	 * 指定したパスに対応する最終更新時間を取得する.
	 * 
	 * @param path
	 *            対象となるパスを設定します.
	 * @return long 問題がない場合は最終更新時間が返されます. [-1]の場合は、ファイル情報を取得出来ない場合.
	 * @exception Exception
	 *                エラーの場合に発生します.
	 */
	public long getLastTime(String path)
	throws Exception {
		PublicCacheChild ch = get(path);
		if (ch == null) {
			return -1L;
		}
		return ch.getLastUpdateTime();
	}

	/**
	 * 内部のデータ取得.
	 * 
	 * @param path
	 *            対象となるパスを設定します.
	 * @return PublicCacheChild
	 *         問題がない場合はPublicCacheChildが返されます.
	 * @exception Exception
	 *                エラーの場合に発生します.
	 */
	private PublicCacheChild get(String path)
	throws Exception {
		PublicCacheChild ret;
		// The trimmed path is the cache key, so " a.js" and "a.js" share one entry; a null or
		// blank path throws IllegalArgumentException.
		if (path == null || (path = path.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (!manager.containsKey(path)) {
			// マネージャに定義されていない場合.
			// 読み込み用データを取得.
			// ファイルがあった場合だけ格納.
			if(FileUtil.isFileExists(path)) {
				// An unreadable file raises a 403 state exception instead of being cached. A
				// missing file returns null and is not cached, so each later lookup checks the
				// disk again.
				if(!FileUtil.isRead(path)) {
					throw new HttpdStateException(403,
						"指定パス[" + path + "]は読み込み権限がありません");
				}
				ret = new PublicCacheChild(path, FileUtil.getFile(path),
						FileUtil.getLastTime(path));
				// ログ出力.
				if(LOG.isDebugEnabled()) {
					LOG.debug("## 指定ファイル[" + path + "]をキャッシュしました");
				}
				manager.put(path, ret);
			} else {
				ret = null;
			}
		} else {
			// Each hit moves the entry's eviction time to 15 minutes from now. A null here covers
			// an entry the sweeper removed between containsKey and get.
			ret = manager.get(path);
			// 更新.
			if(ret != null) {
				ret.update();
			}
		}
		return ret;
	}
	
	/**
	 * キャッシュが使用中かチェック.
	 * 
	 * @return boolean [true]の場合は、使用中.
	 */
	public boolean isUse() {
		boolean ret = true;
		// The cache counts as in use while its sweeper thread has not stopped.
		ret =!thread.isStop();
		return ret;
	}

}
