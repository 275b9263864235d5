/*
 * Per-id mutual exclusion: an id held in the concurrent set counts as locked, lock polls until it
 * can add the id, and unlock removes it.
 */
package org.seltanex.seabass.httpd.engine.script;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * ディレクトリロック用.
 */
class DirLock {
	// イベント制御.
	private final Set<String> sync = new ConcurrentSkipListSet<String>();

	/** コンストラクタ. **/
	public DirLock() {
	}

	/**
	 * ロック処理.
	 * 
	 * @param id
	 *            ロック処理するID.
	 */
	public void lock(String id) throws Exception {
		if(id == null || (id = id.trim()).length() <= 0) {
			return;
		}
		// 追加できるまで待機.
		while(!sync.add(id)) {
			// Polls once a millisecond. Ids are trimmed, so " a" and "a" take the same lock and
			// exclude each other.
			Thread.sleep(1L);
		}
	}

	/**
	 * アンロック処理.
	 * 
	 * @param id
	 *            アンロック処理するID.
	 */
	public void unlock(String id) {
		if(id == null || (id = id.trim()).length() <= 0) {
			return;
		}
		sync.remove(id);
	}

}
