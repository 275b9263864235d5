/*
 * Holds rendered pages in memory as a singleton map from URL to content plus expiry time. set
 * stores a page for a number of seconds, and get returns it until that time passes, removing stale
 * entries on access. analysisCacheMode parses an "@cache@" header on a page's first line, which
 * MhtmlScript uses to decide whether and how long generated pages are stored.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.StringUtil;

/**
 * ページキャッシュ.
 *
 */
public class PageCache {
	private static final Log LOG = LogFactory.getLog(PageCache.class);

	/**
	 * 出力メソッド.
	 * 
	 */
	public static final String OUTPUT_METHOD = "$pageCache";

	/**
	 * デフォルトキャッシュ時間(秒).
	 */
	private static final long DEFAULT_CACHE_TIME = 30L;

	/**
	 * キャッシュ用ヘッダ.
	 */
	private static final String CACHE_HEADER = "@cache@";

	/**
	 * シングルトン.
	 */
	private static final PageCache SNGL = new PageCache();

	/**
	 * マネージャ.
	 */
	private final Map<String, PageCacheChild> manager = new ConcurrentHashMap<String, PageCacheChild>();

	/**
	 * コンストラクタ.
	 */
	private PageCache() {
	}

	/**
	 * シングルトン取得.
	 * 
	 * @return PageCache インスタンスが返されます.
	 */
	public static final PageCache getInstance() {
		return SNGL;
	}

	/**
	 * ページキャッシュ設定.
	 * 
	 * @param url
	 *            url(リクエストURLからドメイン部分を抜いたもの).
	 * @param time
	 *            キャッシュ時間(秒)を設定します.
	 * @param cache
	 *            キャッシュ内容を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void set(String url, long time, String cache) throws Exception {
		if (url == null || (url = url.trim()).length() <= 0
				|| (time <= 0L && cache == null) || cache.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (url.endsWith("/index.mhtml")) {
			// Index pages are keyed by their directory, e.g. "/user/index.mhtml" becomes "/user/",
			// which matches get("/user/index").
			url = url.substring(0, url.length() - "index.mhtml".length());
		}
		if (time <= 0L) {
			time = DEFAULT_CACHE_TIME;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("## 指定URL[" + url + "]を" + time + "秒間ページキャッシュしました");
		}
		// The expiry is absolute in milliseconds, e.g. time 30 means now + 30000 ms.
		PageCacheChild child = new PageCacheChild(System.currentTimeMillis()
				+ ((long) time * 1000L), cache);
		manager.put(url, child);
	}

	/**
	 * ページキャッシュ取得.
	 * 
	 * @param url
	 *            url(リクエストURLからドメイン部分を抜いたもの).
	 * @return String nullの場合、キャッシュされていない場合です.
	 * @exception Exception
	 *                例外.
	 */
	public String get(String url) throws Exception {
		if (url == null || (url = url.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (url.endsWith("/index")) {
			url = url.substring(0, url.length() - "index".length());
		}
		PageCacheChild child = manager.get(url);
		if (child != null) {
			// Expiry is checked lazily: an outdated entry is removed here and null is returned.
			if (System.currentTimeMillis() < child.getLostTime()) {
				return child.getCache();
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("## 指定URL[" + url + "]のページキャッシュを破棄しました");
				}
				manager.remove(url);
			}
		}
		return null;
	}

	/**
	 * CacheModeを検知して書式を変更する.
	 * 
	 * @param data
	 * @return
	 * @exception Exception
	 *                例外.
	 */
	protected long analysisCacheMode(String[] data) throws Exception {
		// データがない場合.
		if (data == null || data.length <= 0 || data[0].length() <= 0) {
			return -1L;
		}
		// キャッシュモードが存在しない場合.
		int pos = data[0].toLowerCase().indexOf(CACHE_HEADER);
		// The header is matched case-insensitively, so "@CACHE@" also enables caching.
		if (pos <= -1) {
			return -1L;
		}
		// 改行コードが存在しない場合.
		int end = data[0].indexOf("\n"); // unix.
		if (end <= -1) {
			end = data[0].indexOf("\r"); // mac.
			if (end <= -1) {
				return -1L;
			}
		}
		// 改行前に@cache@がない場合.
		if (end < pos) {
			return -1L;
		}
		String line = data[0].substring(0, end);
		// The caller's text keeps the line break and everything after it; only the header line is
		// removed.
		data[0] = data[0].substring(end);
		// 指定のキャッシュモードが存在しない場合.
		int eq = line.indexOf("=", pos);
		if (eq <= -1) {
			return DEFAULT_CACHE_TIME;
		}

		long ret = DEFAULT_CACHE_TIME;
		try {
			// For a first line "@cache@ = 120", the text after '=' trims to "120" and 120 is
			// returned. Unparsable text falls back to 30 seconds.
			ret = Long.parseLong(StringUtil
					.trim(line.substring(eq + 1, end)));
		} catch (Exception e) {
			ret = DEFAULT_CACHE_TIME;
		}
		// Negative values become 30, but 0 is returned as is, which MhtmlScript treats as no
		// caching.
		if (ret <= -1) {
			ret = DEFAULT_CACHE_TIME;
		}

		return ret;
	}

}
