/*
 * Sweeps the shared cache map in a loop. It removes entries whose file is gone or whose eviction
 * time has passed, and reloads the data of files whose modification time changed.
 */
package org.seltanex.seabass.httpd.engine;

import java.util.Iterator;
import java.util.Map;

import org.seltanex.util.FileUtil;
import org.seltanex.util.thread.LoopThread;

/**
 * キャッシュの削除スレッド.
 */
class PublicCacheChildThread extends LoopThread {

	/** ファイルデータ情報. **/
	private Map<String, PublicCacheChild> manager = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param manager
	 */
	public PublicCacheChildThread(Map<String, PublicCacheChild> manager)
		throws Exception {
		this.manager = manager;
		// The thread starts as soon as it is built, so the map must be assigned before this call.
		super.startThread();
	}
	
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 削除.
	 */
	public void destroy() {
		super.stopThread();
	}
	
	protected void clear() {
		this.manager = null;
	}

	@Override
	protected boolean execution() throws Exception {
		Iterator<String> itr = manager.keySet().iterator();
		long time;
		while(itr.hasNext() && !super.isStop()) {
			
			// The pause is taken per entry, so one pass over 50 entries takes at least 5 seconds.
			Thread.sleep(100L);
			
			String key = itr.next();
			PublicCacheChild ch = manager.get(key);
			// The key can already be gone from the map, for example after PublicCache.clear().
			if(ch == null) {
				continue;
			}
			time = -1L;
			
			// ファイルが存在しない場合は削除.
			if(!FileUtil.isFileExists(ch.getPath())) {
				itr.remove();
			}
			// 削除時間を超える場合は削除.
			else if(ch.getUpdateTime() <= System.currentTimeMillis()) {
				// The eviction time is the last access plus 15 minutes, so an entry not requested
				// for 15 minutes is dropped.
				itr.remove();
			} else if((time = FileUtil.getLastTime(ch.getPath())) != 
				ch.getLastUpdateTime()) {
				// 最終更新時間が違う場合は、ファイルを再読み込み.
				byte[] bin = FileUtil.getFile(ch.getPath());
				ch.set(bin, time);
			}
		}
		return false;
	}

}
