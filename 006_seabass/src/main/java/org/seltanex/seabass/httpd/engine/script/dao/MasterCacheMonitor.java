/*
 * Runs a background loop over a shared cache map and clears the value of each MasterCacheChild
 * entry whose last access is at least the configured time in the past. The constructor stores the
 * map and the time, then starts the thread. destroy stops the thread, and finalize calls destroy.
 */
package org.seltanex.seabass.httpd.engine.script.dao;

import java.util.Iterator;
import java.util.Map;

import org.seltanex.util.thread.LoopThread;

/**
 * マスターキャッシュモニター.
 * <p>
 * 一定時間アクセスしていないマスターキャッシュ情報に対して 解放などの処理を行う.
 * </p>
 */
class MasterCacheMonitor extends LoopThread {
	/** 最大ライブ時間. **/
	private long time = -1L;

	/** キャッシュ管理情報. **/
	private Map<String, Object> cache = null;

	/**
	 * コンストラクタ.
	 *
	 * @param cache
	 *            キャッシュ管理情報が設定されます.
	 * @param time
	 *            一定時間アクセスがなかった場合のキャッシュ解放時間が設定されます.
	 */
	protected MasterCacheMonitor(final Map<String, Object> cache,
			final long time) throws Exception {
		this.time = time;
		this.cache = cache;
		// Started only after both fields are assigned, so the loop reads the given map and time
		// rather than the defaults.
		super.startThread();
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * オブジェクトの破棄.
	 */
	public void destroy() {
		super.stopThread();
	}

	/**
	 * クリア.
	 */
	protected void clear() {
		cache = null;
		time = -1;
	}

	/**
	 * 実行処理.
	 */
	protected boolean execution() throws Exception {
		// キャッシュ情報がなければ処理しない.
		if (cache.size() <= 0) {
			// An empty map ends the pass at once, with false and no sleep.
			return false;
		}
		final Iterator<String> it = cache.keySet().iterator();
		Object o;
		MasterCacheChild ch;
		// Checks the stop flag before each key, so a stop request ends a pass part way through.
		// Each entry costs a 30 ms sleep, so a pass over 100 keys takes at least 3 seconds.
		while (it.hasNext() == true && super.isStop() == false) {
			o = cache.get(it.next());
			// Null values and values of other types are skipped, but they still cost the sleep.
			if (o != null && o instanceof MasterCacheChild) {
				ch = (MasterCacheChild) o;
				// クリア時間までに指定された時間を超える場合は
				// クリアを行う.
				if (ch.getLastAccessTime() != -1) {
					// Entries whose access time is -1 are never cleared. For example, with time
					// 60000 and a last access of 1000, the value is cleared once the clock reaches
					// 61000 or later.
					if (ch.getLastAccessTime() + time <= System
							.currentTimeMillis()) {
						ch.clearValue();
					}
				}
				// CPU負荷軽減のために30msほどSleep.
				Thread.sleep(30L);
			} else {
				// CPU負荷軽減のために30msほどSleep.
				Thread.sleep(30L);
			}
		}
		return true;
	}

}
