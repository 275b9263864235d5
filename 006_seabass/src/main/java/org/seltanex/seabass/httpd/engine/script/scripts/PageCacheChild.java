package org.seltanex.seabass.httpd.engine.script.scripts;

/**
 * ページキャッシュ子情報.
 *
 */
class PageCacheChild {

	/**
	 * 消失時間.
	 */
	private long lostTime = -1L;

	/**
	 * キャッシュ情報.
	 */
	private String cache = null;

	/**
	 * コンストラクタ.
	 */
	public PageCacheChild() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param lostTime
	 * @param cache
	 */
	public PageCacheChild(long lostTime, String cache) {
		// lostTime is an absolute System.currentTimeMillis() expiry, compared in PageCache.get.
		this.lostTime = lostTime;
		this.cache = cache;
	}

	/**
	 * 消失時間を設定.
	 * 
	 * @param lostTime
	 *            消失時間(Systemから計算されたもの)を設定します.
	 */
	public void setLostTime(long lostTime) {
		this.lostTime = lostTime;
	}

	/**
	 * 消失時間を取得.
	 * 
	 * @return lostTime 消失時間が返されます.
	 */
	public long getLostTime() {
		return lostTime;
	}

	/**
	 * キャッシュ情報の設定.
	 * 
	 * @param cache
	 */
	public void setCache(String cache) {
		this.cache = cache;
	}

	/**
	 * キャッシュ情報の取得.
	 * 
	 * @return
	 */
	public String getCache() {
		return cache;
	}
}
