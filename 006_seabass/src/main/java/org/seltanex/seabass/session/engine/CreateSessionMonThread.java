/*
 * Background loop that prunes the shared id-to-time map, removing each entry whose recorded time
 * plus the timeout has passed. The thread starts itself at the end of the constructor, so the map
 * and timeout must be set before that call.
 */
package org.seltanex.seabass.session.engine;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.util.thread.LoopThread;

/**
 * 生成セッション用監視スレッド.
 */
class CreateSessionMonThread extends LoopThread {

	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(CreateSessionMonThread.class);

	/** Timeout情報. **/
	private long timeout = -1L;

	/** セッション管理. **/
	private Map<String, Long> map = null;

	@SuppressWarnings("unused")
	private CreateSessionMonThread() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param map
	 *            生成セッション情報を設定します.
	 * @param timeout
	 *            タイムアウト情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public CreateSessionMonThread(final Map<String, Long> map, final long timeout) throws Exception {
		super();
		this.map = map;
		this.timeout = timeout;
		super.startThread();
	}

	/**
	 * クリア.
	 */
	protected void clear() {
		this.map = null;
	}

	@Override
	protected boolean execution() throws Exception {
		if (this.map.size() <= 0) {
			return false;
		}
		final Iterator<String> keys = this.map.keySet().iterator();
		String key;
		Long time;
		while (keys.hasNext()) {
			// Sleeps 50 ms before each entry, so one pass over n entries takes at least n times 50
			// ms.
			Thread.sleep(50L);
			key = keys.next();
			time = this.map.get(key);
			// With a 30000 ms timeout, an entry stamped at time t is removed once the clock
			// reaches t + 30000.
			if (time + this.timeout <= System.currentTimeMillis()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("## 生成セッション管理から[" + key + "]を削除");
				}
				// Removal goes through the iterator; the ConcurrentHashMap built by CreateSession
				// allows this while other threads update it.
				keys.remove();
			}
		}
		return false;
	}

}
