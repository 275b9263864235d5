/*
 * Keeps parsed cache entries in a concurrent map behind one shared instance, with a monitor thread
 * that drops entries not used within TIMEOUT, two minutes. Callers read, store and remove entries
 * by key, and each entry's last access time decides when the monitor drops it. destroy stops the
 * monitor, after which nothing is dropped. jsonHeader reads the first line of a byte array and
 * returns its words if that line starts with "//".
 */
package org.seltanex.seabass.httpd.engine.script.cache;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.util.StringUtil;
import org.seltanex.util.thread.LoopThread;

/**
 * 独自json定義のキャッシュ管理.
 *
 */
public class CacheJson {

	/** 有効時間は２分. **/
	protected static final long TIMEOUT = 1000L * 60L * 2L;
	/** 単一設計. **/
	private static final CacheJson SNGL = new CacheJson();

	/**
	 * インスタンス取得.
	 *
	 * @return このインスタンスが返されます.
	 */
	public static final CacheJson getInstance() {
		return SNGL;
	}

	/** キャッシュ管理. **/
	private final Map<String, CacheJsonChild> cache = new ConcurrentHashMap<String, CacheJsonChild>();

	/** キャッシュモニタスレッド. **/
	private CacheJsonMonThread thread = null;

	/**
	 * コンストラクタ.
	 */
	private CacheJson() {
		CacheJsonMonThread t = null;
		try {
			// The monitor starts inside its own constructor, so removal begins as soon as this
			// single instance is built.
			t = new CacheJsonMonThread(cache);
		} catch (Exception e) {
			t.stopThread();
			t = null;
		}
		thread = t;
	}

	/**
	 * 処理の破棄.
	 */
	public void destroy() {
		if (thread != null) {
			thread.stopThread();
			thread = null;
		}
	}

	/**
	 * キャッシュから取得.
	 *
	 * @param key
	 *            対象のキーを設定します.
	 * @return CacheJsonChild 取得した情報が返されます。
	 */
	public CacheJsonChild get(final String key) {
		return cache.get(key);
	}

	/**
	 * キャッシュに設定.
	 *
	 * @param key
	 *            対象のキーを設定します.
	 * @param child
	 *            cacheJSON情報を設定します.
	 */
	public void put(final String key, CacheJsonChild child) {
		cache.put(key, child);
	}

	/**
	 * キャッシュから削除.
	 *
	 * @param key
	 *            対象のキーを設定します.
	 */
	public void remove(final String key) {
		cache.remove(key);
	}

	/**
	 * cacheJSONヘッダー情報を取得.
	 *
	 * @param bin
	 *            対象のバイナリーを設定します.
	 * @return List<String> cacheJSON情報が返されます. cacheJSON情報じゃない場合は null が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public List<String> jsonHeader(final byte[] bin) throws Exception {
		// バイナリーがない場合.
		if (bin == null || bin.length <= 0) {
			return null;
		}
		// 改行コードが出現するまでを取得.
		int p = 0;
		// p becomes the index of the first CR or LF byte, and the header is the bytes before it.
		for (int i = 0, len = bin.length; i < len; i++) {
			if (bin[i] == 0x0d || bin[i] == 0x0a) {
				p = i;
				break;
			}
		}
		// ヘッダー情報.
		String h = new String(bin, 0, p, "UTF8");
		h = StringUtil.trim(h);
		// イメージ的には、次の情報を解析.
		// "//JSONcache cacheName" イメージ.
		if (!h.startsWith("//")) {
			return null;
		}
		// After the "//" is cut off, the rest is split by cutString using tab, space, ideographic
		// space and '|' as separators. "//JSONcache users" goes on as "JSONcache users".
		h = StringUtil.trim(h.substring(2));
		// 「"」でくくっていない情報を解析.
		return StringUtil.cutString(false, false, h, "\t \u3000|");
	}

	/**
	 * キャッシュモニタスレッド.
	 */
	private static final class CacheJsonMonThread extends LoopThread {
		/** キャッシュチェック対象. **/
		private Map<String, CacheJsonChild> cache = null;

		/**
		 * コンストラクタ.
		 *
		 * @param c
		 *            対象のキャッシュを設定します.
		 */
		CacheJsonMonThread(Map<String, CacheJsonChild> c) throws Exception {
			this.cache = c;
			startThread();
		}

		/** {@inheritDoc} **/
		@Override
		protected void clear() {
		}

		/** {@inheritDoc} **/
		@Override
		protected void toException(final Exception e) {
		}

		/** {@inheritDoc} **/
		@Override
		protected boolean execution() throws Exception {
			if (isStop()) {
				return false;
			}
			// キャッシュ情報がない場合.
			if (cache.size() <= 0) {
				// When the cache is empty the pass sleeps 250 ms and returns false, which keeps
				// the check from spinning.
				Thread.sleep(250L);
				return false;
			}
			CacheJsonChild ch;
			String key;
			// Removing keys while a ConcurrentHashMap key iterator is open is allowed. The 50 ms
			// sleep per entry means a pass over 100 entries takes at least 5 seconds.
			for (Iterator<String> it = cache.keySet().iterator(); it.hasNext();) {
				if (isStop()) {
					return false;
				}
				key = it.next();
				ch = cache.get(key);
				/** タイムアウトした場合. **/
				if ((ch.getLastAccessTime() + TIMEOUT) <= System.currentTimeMillis()) {
					cache.remove(key);
				}
				Thread.sleep(50L);
			}
			return true;
		}
	}
}
