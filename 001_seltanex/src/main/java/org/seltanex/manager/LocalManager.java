package org.seltanex.manager;

import gnu.trove.THashMap;

import java.util.Map;

/**
 * ローカルマネージャ.
 *
 */
public class LocalManager {

	/**
	 * Each thread sees its own map; values put by one thread are invisible to others and stay
	 * until the thread ends.
	 */
	private ThreadLocal<Map<String, Object>> threadLocal = new ThreadLocal<Map<String, Object>>();

	/**
	 * コンストラクタ.
	 */
	private LocalManager() {
	}

	// インスタンス管理.
	private static final LocalManager SNGL = new LocalManager();

	/**
	 * LocalManagerを取得.
	 * 
	 * @return LocalManager LocalManagerが返されます.
	 */
	public static final LocalManager getInstance() {
		return SNGL;
	}

	/**
	 * データ設定.
	 * 
	 * @param key
	 *            キー名を設定します.
	 * @param val
	 *            データを設定します.
	 */
	@SuppressWarnings("unchecked")
	public void put(String key, Object val) {
		Map<String, Object> o = threadLocal.get();
		if (o == null) {
			// The map is created lazily on a thread's first put(); THashMap is not synchronized,
			// which is fine since only the owning thread touches it.
			o = new THashMap();
			threadLocal.set(o);
		}
		o.put(key, val);
	}

	/**
	 * データ取得.
	 * 
	 * @param key
	 *            キー名を設定します.
	 * @return Object データが取得されます.
	 */
	public Object get(String key) {
		Map<String, Object> o = threadLocal.get();
		// A thread that never called put() gets null without a map being created.
		if (o == null) {
			return null;
		}
		return o.get(key);
	}

}
