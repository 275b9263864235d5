package org.seltanex.seabass.httpd.engine;

import org.seltanex.util.atomic.AtomicLONG;

/**
 * パブリックチャイルド情報.
 */
class PublicCacheChild {
	
	/** 削除時間. **/
	private static final long DELETE_TIME = 1000 * 60 * 15L;
	
	/** バイナリ情報. **/
	private byte[] data = null;

	/** 最終更新時間. **/
	private long lastUpdateTime = -1L;

	/** パス情報. **/
	private String path = null;
	
	/** アクセス時間. **/
	private final AtomicLONG lastAccessTime = new AtomicLONG(-1L);
	
	/**
	 * コンストラクタ.
	 */
	private PublicCacheChild() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param path
	 * @param data
	 * @param lastUpdateTime
	 */
	public PublicCacheChild(String path, byte[] data, long lastUpdateTime) {
		// A new entry expires DELETE_TIME (900,000 ms, 15 minutes) after creation unless it is
		// accessed again.
		this.path = path;
		this.data = data;
		this.lastUpdateTime = lastUpdateTime;
		
		// 現在時間から一定時間後に削除.
		lastAccessTime.set(System.currentTimeMillis() + DELETE_TIME);
	}

	/**
	 * 情報の設定.
	 * 
	 * @param data
	 * @param lastUpdateTime
	 */
	public void set(byte[] data, long lastUpdateTime) {
		// This replaces the content after a change on disk. The expiry is left as it was.
		this.data = data;
		this.lastUpdateTime = lastUpdateTime;
	}
	
	/**
	 * pathを取得.
	 * 
	 * @return path
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * データを取得.
	 * 
	 * @return data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * 最終更新時間を取得.
	 * 
	 * @return
	 */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	/**
	 * アクセス最終時間の更新.
	 */
	public void update() {
		// Each access sets expiry to now plus 15 minutes, not to the old expiry plus 15 minutes.
		lastAccessTime.set(System.currentTimeMillis() + DELETE_TIME);
	}
	
	/**
	 * 削除予定時間を取得.
	 * 
	 * @return long 削除予定時間(ミリ秒)が返されます.
	 */
	public long getUpdateTime() {
		// Despite the name, this returns the deletion deadline, not the last access time.
		return lastAccessTime.get();
	}
}
