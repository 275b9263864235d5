/*
 * Holds shared values under trimmed string keys in a concurrent map. A MasterCacheMonitor receives
 * that map at construction, with its interval clamped to between 30 seconds and 31 days. Values
 * stored with putByCache are wrapped in MasterCacheChild and can be cleared in place by
 * clearCache, while put stores them bare. destroy stops the monitor and then empties the map.
 */
package org.seltanex.seabass.httpd.engine.script.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * マスタキャッシュ処理.
 *
 */
public class MasterCache {

	/**
	 * デフォルトの削除間隔時間(msec)
	 */
	private static final long DEF_DESTROY_TIME = 5 * 60 * 1000L;
	
	/**
	 * 最低の削除間隔時間(msec).
	 */
	private static final long MIN_DESTROY_TIME = 30 * 1000L;
	
	/**
	 * 最大の削除間隔時間(msec)(約1ヶ月間).
	 */
	private static final long MAX_DESTROY_TIME = 31 * 24 * 60 * 60 * 1000L;
	
	/** マスタキャッシュ. **/
	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();
	
	/** 破棄用スレッド. **/
	private MasterCacheMonitor mon = null;
	
	/**
	 * コンストラクタ.
	 *
	 * @exception Exception
	 */
	public MasterCache() throws Exception {
		// The default interval is 5 minutes, or 300000 ms.
		this(DEF_DESTROY_TIME);
	}
	
	/**
	 * コンストラクタ.
	 *
	 * 削除間隔時間が「-1」以下の場合、または「約1ヶ月」以上の場合は「約1ヶ月」になります.
	 * 時間は「msec」.
	 *
	 * 時間が「30秒以下」の場合は「30秒」になります.
	 *
	 * @param time
	 * @exception Exception
	 */
	public MasterCache(long time) throws Exception {
		
		// 時間を範囲内に調整.
		if (time <= -1) {
			// 最大時間を設定.
			time = MAX_DESTROY_TIME;
		} else if (time <= MIN_DESTROY_TIME) {
			// 最低時間で制限する.
			time = MIN_DESTROY_TIME;
		} else if (time >= MAX_DESTROY_TIME) {
			// Clamping: -1 or below gives 31 days (2678400000 ms), 10000 gives 30000, 40 days
			// gives 31 days, and 60000 is kept.
			time = MAX_DESTROY_TIME;
		}
		// クリアスレッドを登録.
		mon = new MasterCacheMonitor(cache, time);
	}
	
	/**
	 * オブジェクト解放.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * 破棄処理.
	 */
	public void destroy() {
		// クリアスレッド解放.
		if (mon != null) {
			// mon is set to null afterwards, so a second destroy, as from finalize, skips the
			// monitor.
			mon.destroy();
		}
		
		// キャッシュクリア.
		if (cache != null) {
			cache.clear();
		}
		mon = null;
	}
	
	/**
	 * キャッシュクリア.
	 */
	public void clear() {
		cache.clear();
	}
	
	/**
	 * キャッシュに登録.
	 *
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value) {
		// Null values are dropped here, while putByCache accepts them.
		if (key == null || (key = key.trim()).length() <= 0 || value == null) {
			return;
		}
		cache.put(key, value);
	}

	/**
	 * キャッシュに生存時間付きで登録.
	 *
	 * @param key
	 * @param value
	 */
	public void putByCache(String key, Object value) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		cache.put(key, new MasterCacheChild(value));
	}
	
	/**
	 * キャッシュシールドをクリアして、キャッシュを切断.
	 *
	 * @param key
	 */
	public void clearCache(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		Object o = cache.get(key);
		// Only wrapped entries are cleared, and the key stays in the map; a bare entry is left
		// untouched.
		if (o instanceof MasterCacheChild) {
			((MasterCacheChild) o).clearValue();
		}
	}
	
	/**
	 * キャッシュから削除.
	 *
	 * @param key
	 */
	public void remove(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		cache.remove(key);
	}
	
	/**
	 * キャッシュから取得.
	 *
	 * @param key
	 * @return
	 */
	public Object get(String key) {
		if (key == null || (key = key.trim()).length() <= 0) {
			return null;
		}
		return cache.get(key);
	}
	
	/**
	 * キーが存在するかチェック.
	 */
	public boolean containsKey(String key) {
		// The key is not trimmed here, unlike in get, and a null key makes ConcurrentHashMap throw
		// NullPointerException.
		return cache.containsKey(key);
	}
	
	/**
	 * キャッシュサイズを取得.
	 *
	 * @return
	 */
	public int size() {
		return cache.size();
	}
	
	/**
	 * キー情報を取得.
	 *
	 * @return
	 */
	public Object[] getKeys() {
		return cache.keySet().toArray();
	}
}
