/*
 * A background loop removes entries from the shared FileListChild map whose value is null or whose
 * last access is at least destroyTime milliseconds old; the constructor starts it and destroy
 * stops it.
 */
package org.seltanex.seabass.httpd.engine.script;

import java.util.Iterator;
import java.util.Map;

import org.seltanex.util.thread.LoopThread;

/**
 * ファイルリスト破棄スレッド保持リストが一定期間アクセスしていない場合削除します.
 */
class DestroyFileListThread extends LoopThread {

	private long destroyTime = -1L;
	private Map<String, FileListChild> manager = null;
	private DirLock sync = null;

	@SuppressWarnings("unused")
	private DestroyFileListThread() {
	}

	public DestroyFileListThread(long destroyTime, final Map<String, FileListChild> manager
			, DirLock sync) throws Exception {
		this.destroyTime = destroyTime;
		this.manager = manager;
		this.sync = sync;
		startThread();
	}

	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * スレッドリソース開放.
	 */
	public void destroy() {
		super.stopThread();
	}

	@Override
	protected void clear() {

	}

	@Override
	protected boolean execution() throws Exception {
		Iterator<String> it = manager.keySet().iterator();
		long now = System.currentTimeMillis();
		FileListChild ch;
		while(it.hasNext() && !super.isStop()) {
			String key = it.next();
			if(key != null) {
				// Each key is checked while sync holds the lock for that key, and the lock is
				// released in finally even if the check throws.
				sync.lock(key);
				try {
					ch = manager.get(key);
					if(ch == null) {
						it.remove();
					}else if(ch.getLastAccess() + destroyTime <= now) {
						it.remove();
					}
				}catch(Exception e) {
				}finally {
					sync.unlock(key);
				}
			}
			// Waits 100 ms per key and advances now by the same amount instead of rereading the
			// clock.
			Thread.sleep(100);
			now += 100;
		}
		return false;
	}

}
