package org.seltanex.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * グローバルマネージャ.
 */
public class GlobalManager {
	// マネージャ情報.
	private final Map<String, Object> manager = new ConcurrentHashMap<String, Object>();
	// インスタンス管理.
	private static final GlobalManager SNGL = new GlobalManager();

	/**
	 * コンストラクタ.
	 */
	private GlobalManager() {
	}

	/**
	 * グローバルマネージャ取得.
	 *
	 * @return GlobalManager グローバルマネージャが返されます.
	 */
	public static final GlobalManager getInstance() {
		// One shared instance per class loader; its map is safe for concurrent access from all
		// threads.
		return SNGL;
	}

	/**
	 * データを取得.
	 *
	 * @param name
	 *            キー名を設定します.
	 * @return Object データが取得されます.
	 */
	public static final Object getValue(String name) {
		// Static shortcut to get() on the shared instance.
		return SNGL.get(name);
	}

	/**
	 * クリア.
	 */
	public void clear() {
		manager.clear();
	}

	/**
	 * データ設定.
	 *
	 * @param name
	 *            キー名を設定します.
	 * @param value
	 *            データを設定します.
	 */
	public void put(String name, Object value) {
		// ConcurrentHashMap rejects null names and null values, so put(name, null) throws; use
		// remove() instead.
		manager.put(name, value);
	}

	/**
	 * データを削除.
	 *
	 * @param name
	 *            キー名を設定します.
	 */
	public void remove(String name) {
		manager.remove(name);
	}

	/**
	 * データを取得.
	 *
	 * @param name
	 *            キー名を設定します.
	 * @return Object データが取得されます.
	 */
	public Object get(String name) {
		return manager.get(name);
	}

	/**
	 * データサイズを取得.
	 *
	 * @return int データサイズが返されます.
	 */
	public int size() {
		return manager.size();
	}

	/**
	 * キー一覧を取得.
	 *
	 * @return String[] キー一覧が返されます.
	 */
	public String[] getNames() {
		// An empty manager returns null rather than an empty array.
		if (manager.size() > 0) {
			Object[] objs = manager.keySet().toArray();
			int len = objs.length;
			String[] ret = new String[len];
			for (int i = 0; i < len; i++) {
				ret[i] = (String) objs[i];
			}
			return ret;
		}
		return null;
	}

	/**
	 * データ参照チェック.
	 *
	 * @param name
	 *            キー名を設定します.
	 * @return boolean [true]の場合、キーにたいするデータが存在します.
	 */
	public boolean isData(String name) {
		return manager.containsKey(name);
	}
}
