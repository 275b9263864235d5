/*
 * Keeps per-session key/value data in a Bdb store, with an in-memory cache of values already read,
 * keyed by session id. Each session has a base record under "@session@base:" plus the id, holding
 * an 8-byte last-update time and then the list of its value keys (encoded by SessionChild). Each
 * value is stored under "@session@value:" plus the id, ".", and the key. put writes the base
 * record and the value, get tries the cache and then Bdb and fills the cache, and the remove
 * methods drop cache entries and Bdb records. Two monitor threads started by the constructor evict
 * idle cache entries and delete Bdb sessions whose stored time plus the session timeout has
 * passed.
 */
package org.seltanex.seabass.session.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.bdb.Bdb;
import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.util.ConvertParam;
import org.seltanex.util.thread.LoopThread;

/**
 * セッションキャッシュ.
 */
class SessionCache {
	protected static final Log LOG = LogFactory.getLog(SessionCache.class);
	
	/** セッションキー内容. **/
	protected static final String BASE_SESSION_KEY = "@session@base:";
	
	/** バリューキー内容. **/
	protected static final String VALUE_SESSION_KEY = "@session@value:";
	
	/** キャッシュタイムアウト(デフォルト5分). **/
	private static final long DEFAULT_DELETE_CACHE = 1000L * 60L * 5L;
	
	/** キャッシュ削除最小値(最小1分). **/
	private static final long MIN_DELETE_CACHE = 1000L * 60L;
	
	/** キャッシュ最大値(最大30分). **/
	private static final long MAX_DELETE_CACHE = 1000L * 60L * 30L;
	
	/** セッションタイムアウト(デフォルト24時間). **/
	private static final long DEFAULT_DELETE_SESSION = 1000L * 60L * 60L * 24L;
	
	/** セッション最小値(最小30分). **/
	private static final long MIN_DELETE_SESSION = 1000L * 60L * 30L;
	
	/** セッション最大値(最大7日). **/
	private static final long MAX_DELETE_SESSION = 1000L * 60L * 60L * 24L * 7L;
	
	/** セッション登録のIO. **/
	private Bdb io = null;
	
	/** キャッシュ. **/
	private Map<String, CacheValue> cache = null;
	
	/** キャッシュタイムアウト. **/
	private long cacheTimeout = -1L;
	
	/** セッションタイムアウト. **/
	private long sessionTimeout = -1L;
	
	/** キャッシュ消滅監視スレッド. **/
	private CacheSessionMonThread cacheThread = null;
	
	/** Bdbセッション消滅監視スレッド. **/
	private BdbSessionMonThread sessionThread = null;
	
	/** コンストラクタ. **/
	private SessionCache() {}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param io IOを設定します.
	 * @param cacheTimeout キャッシュタイムアウトを設定します.
	 * @param sessionTimeout セッションタイムアウトを設定します
	 * 					(-1が設定された場合は1日). 最小は30分.
	 *                  最大は7日.
	 */
	public SessionCache(Bdb io, long cacheTimeout, long sessionTimeout) throws Exception {
		// Clamps the cache timeout: any negative value becomes the 5-minute default, 0 up to 60000
		// ms becomes 60000 ms, and 45 minutes becomes 30 minutes; values strictly between the
		// bounds are kept.
		if(cacheTimeout <= -1L) {
			cacheTimeout = DEFAULT_DELETE_CACHE;
		} else if(cacheTimeout <= MIN_DELETE_CACHE) {
			cacheTimeout = MIN_DELETE_CACHE;
		} else if(cacheTimeout >= MAX_DELETE_CACHE) {
			cacheTimeout = MAX_DELETE_CACHE;
		}
		// Same clamping for sessions: -1 becomes 24 hours, 10 minutes becomes 30 minutes, and 10
		// days becomes 7 days.
		if(sessionTimeout <= -1L) {
			sessionTimeout = DEFAULT_DELETE_SESSION;
		} else if(sessionTimeout <= MIN_DELETE_SESSION) {
			sessionTimeout = MIN_DELETE_SESSION;
		} else if(sessionTimeout >= MAX_DELETE_SESSION) {
			sessionTimeout = MAX_DELETE_SESSION;
		}
		this.io = io;
		this.cacheTimeout = cacheTimeout;
		this.sessionTimeout = sessionTimeout;
		// A concurrent map is needed because both monitor threads iterate over it and remove
		// entries while request threads call put and get.
		this.cache = new ConcurrentHashMap<String, CacheValue>();
		// Both monitor constructors call startThread, so building a SessionCache starts two
		// threads; cache and timeouts must be assigned before this point.
		this.cacheThread = new CacheSessionMonThread(
			cache, this.cacheTimeout
		);
		this.sessionThread = new BdbSessionMonThread(
			this.io, cache, this.sessionTimeout
		);
	}
	
	/**
	 * 破棄.
	 */
	protected void finalize()
		throws Exception {
		destroy();
	}
	
	/**
	 * 破棄.
	 */
	public void destroy() {
		// After destroy every field is null or -1, so isUse returns false and the public methods
		// throw IOException; the Bdb is only dereferenced here, not closed.
		if(sessionThread != null) {
			sessionThread.destroy();
		}
		sessionThread = null;
		if(cacheThread != null) {
			cacheThread.stopThread();
		}
		cacheThread = null;
		io = null;
		if(cache != null) {
			cache.clear();
		}
		cache = null;
		cacheTimeout = -1L;
		sessionTimeout = -1L;
	}
	
	/**
	 * セッション登録.
	 *
	 * @param keyValue 使用するbdbキーバリューを設定します.
	 * @param sessionId セッションIDを設定します.
	 * @param key キーを設定します.
	 * @param value バリューを設定します.
	 */
	public void put(BdbKeyValue keyValue, String sessionId, String key, byte[] value)
		throws Exception {
		// 開放されている場合.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		// 引数が不正な場合.
		} else if(sessionId == null || 
			(sessionId = sessionId.trim()).length() != 63 ||
			key == null || (key = key.trim()).length() <= 0 ||
			value == null || value.length <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// A 63-character id that begins with the base prefix is reduced to the part after it, so
		// cache keys and Bdb keys always use the bare id.
		sessionId = toSessionId(sessionId);
		// セッション情報が存在しない場合は、新しく作成して保存.
		String skey = convertSessionKey(sessionId);
		String vKey = convertSessionValueKey(sessionId, key);
		// The same key bytes are used for the lookup and for both writes of the base record.
		byte[] skeyBin = skey.getBytes("UTF8");
		
		// keyValue is a caller-supplied scratch object; each Bdb call below overwrites its key and
		// value, so it must not be shared between concurrent calls.
		keyValue.clear();
		if(!io.get(keyValue.setKey(skeyBin))) {
			// New session: the base record gets the current time and a key list holding only this
			// key.
			SessionChild ch = new SessionChild();
			ch.getChild().add(key.getBytes("UTF8"));
			byte[] b = ch.toBinary();
			ch = null;
			
			// Bdb上にセッションベース情報. 最終更新時刻 + 使用しているキーのリスト
			// を登録.
			io.put(keyValue.create(skeyBin, b));
			
			// Bdb上に更新されたキーと値の内容を登録.
			io.put(keyValue.create(vKey.getBytes("UTF8"), value));
			
		} else {
			// キャッシュに存在する場合は、キャッシュ情報を削除.
			cache.remove(sessionId);
			
			// The whole session's cache entry was dropped just above, so the next get for any key
			// of this session reads from Bdb again.
			byte[] b = keyValue.getValue();
			SessionChild ch = new SessionChild(b);
			b = null;
			// キーが存在しない場合は、キー情報を変更.
			if(!ch.containsKey(key)) {
				// A new key refreshes the time inside SessionChild and rewrites the whole base
				// record with the key appended; an existing key only has the 8-byte time
				// rewritten.
				ch.update();
				ch.getChild().add(key.getBytes("UTF8"));
				b = ch.toBinary();
				io.put(keyValue.create(skeyBin, b));
				b = null;
			} else {
				// 最終更新時間を変更.
				setSessionTime(keyValue, io, sessionId);
			}
			// Written in both branches, replacing any earlier value stored for this key.
			io.put(keyValue.create(vKey.getBytes("UTF8"), value));
			
		}
	}
	
	/** 
	 * セッションキーを削除.
	 * 
	 * @param keyValue 実際の処理で使用するBdbKeyValueを設定します.
	 * @param sessionId セッションIDを設定します.
	 */
	public void remove(BdbKeyValue keyValue, String sessionId) throws Exception {
		// 開放されている場合.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		// 引数が不正な場合.
		} else if(sessionId == null || 
			(sessionId = sessionId.trim()).length() != 63) {
			throw new IllegalArgumentException("引数は不正です");
		}
		sessionId = toSessionId(sessionId);
		// セッションIDを強制的に削除する場合.
		removeSession(keyValue, io, cache, sessionId);
	}
	
	/** 
	 * セッションキーのバリュー要素を削除.
	 * 
	 * @param keyValue 実際の処理で使用するBdbKeyValueを設定します.
	 * @param sessionId セッションIDを設定します.
	 * @param key キーを設定します.
	 */
	public void remove(BdbKeyValue keyValue, String sessionId, String key)  throws Exception {
		// 開放されている場合.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		// 引数が不正な場合.
		} else if(sessionId == null ||
			(sessionId = sessionId.trim()).length() != 63 ||
			key == null || (key = key.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// The key name stays in the base record's key list; only its value record is deleted,
		// after the session time is refreshed.
		sessionId = toSessionId(sessionId);
		// キャッシュに存在する場合は、キャッシュ情報を削除.
		cache.remove(sessionId);
		
		// 生存時間情報を書き換え.
		setSessionTime(keyValue, io, sessionId);
		
		String vKey = convertSessionValueKey(sessionId, key);
		io.remove(keyValue.setKey(vKey.getBytes("UTF8")));
	}
	
	/**
	 * オブジェクト取得.
	 * 
	 * @param keyValue 使用するbdbのキーバリューを設定します.
	 * @param sessionId セッションIDを設定します.
	 * @param key キーを設定します.
	 * @return byte[] 対象のバリューが返されます.
	 */
	public byte[] get(BdbKeyValue keyValue, String sessionId, String key)
		throws Exception {
		// 開放されている場合.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		// 引数が不正な場合.
		} else if(sessionId == null ||
			(sessionId = sessionId.trim()).length() != 63 ||
			key == null || (key = key.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		sessionId = toSessionId(sessionId);
		byte[] ret = null;
		
		// キャッシュに存在する場合.
		boolean cacheSessionFlag = cache.containsKey(sessionId);
		// A non-negative index from search counts as a cache hit; a hit also refreshes the Bdb
		// session time.
		if(cacheSessionFlag) {
			CacheValue cacheVal = cache.get(sessionId);
			int no = cacheVal.search(key);
			if(no >= 0) {
				setSessionTime(keyValue, io, sessionId);
				ret = cacheVal.get(no);
			}
		}
		
		// Reached when the session has no cache entry or its cache entry lacks this key.
		if(ret == null) {
			// Bdbデータに存在する場合.
			String vKey = convertSessionValueKey(sessionId, key);
			if(io.get(keyValue.setKey(vKey.getBytes("UTF8")))) {
				ret = keyValue.getValue();
				setSessionTime(keyValue, io, sessionId);
				if(ret != null) {
					// キャッシュに登録.
					CacheValue cacheVal = null;
					// Reuses the session's existing CacheValue when there was one at the check
					// above; otherwise a new one is registered.
					if(!cacheSessionFlag) {
						cacheVal = new CacheValue();
						cache.put(sessionId, cacheVal);
					} else {
						cacheVal = cache.get(sessionId);
					}
					cacheVal.put(key, ret);
				}
			}
		}
		
		// Null when neither the cache nor Bdb holds the key.
		return ret;
	}
	
	/**
	 * セッションキーが存在するかチェック.
	 * 
	 * @param keyValue 実際の処理で使用するBdbKeyValueを設定します.
	 * @param sessionId セッションIDを設定します.
	 * @return boolean [true]の場合、対象のキーが存在します.
	 */
	public boolean containsKey(BdbKeyValue keyValue, String sessionId) {
		// Unlike the other public methods, a destroyed cache, a bad id or an I/O error all give
		// false instead of an exception.
		if(!isUse()) {
			return false;
		} else if(sessionId == null ||
			(sessionId = sessionId.trim()).length() != 63) {
			return false;
		}
		sessionId = toSessionId(sessionId);
		try {
			// Only the base record is checked, not any value key.
			return io.containsKey(keyValue.setKey(
				convertSessionKey(sessionId).getBytes("UTF8")));
		} catch(Exception e) {}
		return false;
	}
	
	/**
	 * 対象のセッションキーの最終更新時間を取得.
	 * 
	 * @param keyValue 実際の処理で使用するBdbKeyValueを設定します.
	 * @param sessionId セッションIDを設定します.
	 * @return long 存在しない場合は[-1]、時刻の場合は1970年01月...の1/1000秒で取得できます.
	 */
	public long getLastUpdateTime(BdbKeyValue keyValue, String sessionId)  throws Exception {
		// 開放されている場合.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		// 引数が不正な場合.
		} else if(sessionId == null || 
			(sessionId = sessionId.trim()).length() != 63) {
			throw new IllegalArgumentException("引数は不正です");
		}
		long ret = -1L;
		sessionId = toSessionId(sessionId);
		// -1 when the session has no base record.
		ret = getSessionTime(keyValue, io, sessionId);
		return ret;
	}
	
	/**
	 * Bdb情報を取得.
	 *
	 * @return Bdb Bdb情報が返されます.
	 */
	public Bdb io() {
		// Null once destroyed.
		return (isUse() ? io : null);
	}
	
	/**
	 * セッションタイムアウト時間を取得.
	 * 
	 * @return long セッションタイムアウト時間が返されます.
	 */
	public long getDeleteSessionTime() {
		// The clamped value in milliseconds, or -1 after destroy.
		return sessionTimeout;
	}
	
	/**
	 * 利用可能かチェック.
	 * 
	 * @return boolean [true]の場合、このSessionCacheは利用可能です.
	 */
	public boolean isUse() {
		// All parts must still be live: the Bdb not closed, and neither monitor thread stopped.
		return (
			io != null && io.isClose() == false &&
			cache != null &&
			cacheThread != null && cacheThread.isStop() == false &&
			sessionThread != null && sessionThread.isStop() == false
		);
	}
	
	/** セッション情報の最終更新時間を取得. **/
	protected static final long getSessionTime(BdbKeyValue keyValue, Bdb io, String key)
		throws Exception {
		// Accepts either a bare session id or a full base key.
		if(key == null || (key = key.trim()).length() <= 0) {
			return -1L;
		}
		if(key.startsWith(BASE_SESSION_KEY) == false) {
			key = convertSessionKey(key);
		}
		// Reads only 8 bytes from offset 0, which is where SessionChild.toBinary writes the time.
		if(io.get(keyValue.setKey(key.getBytes("UTF8")), 0, 8) == false) {
			return -1L;
		}
		byte[] val = keyValue.getValue();
		// An 8-byte value is decoded as a long; a value of any other length gives -1.
		if(val == null || val.length == 8) {
			return ConvertParam.convertLong(0, val);
		}
		return -1L;
	}
	
	/** セッション情報の最終更新時間を設定. **/
	protected static final void setSessionTime(BdbKeyValue keyValue, Bdb io, String key)
		throws Exception {
		if(key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		if(key.startsWith(BASE_SESSION_KEY) == false) {
			key = convertSessionKey(key);
		}
		// Only an existing base record is touched, so this never creates a session.
		if(io.containsKey(keyValue.setKey(key.getBytes("UTF8")))) {
			// Overwrites the first 8 bytes with the current time and leaves the key list after
			// them unchanged.
			io.put(keyValue.setValue(
				ConvertParam.convertLong(System.currentTimeMillis())), 0, 8);
		}
	}
	
	/** 該当のセッションを強制的に削除. **/
	protected static final void removeSession(BdbKeyValue keyValue, Bdb io, Map<String, CacheValue> cache, String key)
		throws Exception {
		if(key == null || (key = key.trim()).length() <= 0) {
			return;
		}
		// The prefix is stripped so the id matches the cache keys.
		if(key.startsWith(BASE_SESSION_KEY)) {
			key = toSessionId(key);
		}
		// キャッシュが存在する場合は削除.
		if(cache.containsKey(key)) {
			cache.remove(key);
		}
		
		String baseKey = convertSessionKey(key);
		byte[] baseKeyBin = baseKey.getBytes("UTF8");
		// 該当のセッションキーを取得.
		if(io.get(keyValue.setKey(baseKeyBin))) {
			// 存在する場合は、セッションキーから子供のキーを取得.
			SessionChild ch = new SessionChild(keyValue.getValue());
			// バリューを解放.
			keyValue.setValue(null);
			// Each stored key name is rebuilt into its value key and deleted; the base record is
			// removed last, so if a delete throws midway the base record is still there and the
			// Bdb monitor can find it on a later pass.
			ArrayList<byte[]> lst = ch.getChild();
			int len = lst.size();
			for(int i = 0; i < len; i ++) {
				// 子供のキーを生成.
				String vKey = convertSessionValueKey(key, new String(lst.get(i), "UTF8"));
				// 削除.
				io.remove(keyValue.create(vKey.getBytes("UTF8"), null));
			}
			// セッションを削除.
			io.remove(keyValue.setKey(baseKeyBin));
		}
	}
	
	/** セッションキーをベースキーに変更. **/
	protected static final String convertSessionKey(String name) {
		// Example: "abc" becomes "@session@base:abc".
		return new StringBuilder(BASE_SESSION_KEY).append(name).toString();
	}
	/** ベースキーをセッションキーに変更. **/
	protected static final String toSessionId(String name) {
		// Reverses convertSessionKey; a name without the prefix is returned as is.
		if(name.startsWith(BASE_SESSION_KEY)) {
			return name.substring(BASE_SESSION_KEY.length());
		}
		return name;
	}
	
	/** セッションIDからバリューキーを生成. **/
	protected static final String convertSessionValueKey(String sessionId, String key) {
		// Example: session "abc" and key "user" give "@session@value:abc.user".
		return new StringBuilder(VALUE_SESSION_KEY)
			.append(sessionId).append(".").append(key).toString();
	}
	
	/**
	 * キャッシュタイムアウト時の監視処理.
	 */
	private static class CacheSessionMonThread extends LoopThread {
		/**
		 * Idle time in milliseconds after which a session's cache entry is evicted.
		 */
		private long timeout = -1L;
		private Map<String, CacheValue> map = null;
		
		/** コンストラクタ. **/
		CacheSessionMonThread() {}
		
		/** 
		 * コンストラクタ. 
		 * 
		 * @param map キャッシュオブジェクトを設定します.
		 * @param timeout タイムアウト時間を設定します.
		 */
		public CacheSessionMonThread(Map<String, CacheValue> map, long timeout)
			throws Exception {
			this.map = map;
			this.timeout = timeout;
			// スレッド開始.
			startThread();
		}
		
		/**
		 * クリア.
		 */
		protected void clear() {
			map = null;
		}
		
		/**
		 * 毎回実行される処理.
		 * 
		 * @return boolean [true]の場合、システム終了を知らせます.
		 */
		protected boolean execution() throws Exception {
			// The iterator over a ConcurrentHashMap key set allows removal through it while other
			// threads change the map.
			if(map.size() > 0) {
				Iterator<String> keys = map.keySet().iterator();
				CacheValue val;
				String key;
				while(keys.hasNext()) {
					// キャッシュ処理が集中しないよう
					// ウェイトを設定.
					Thread.sleep(250);
					key = keys.next();
					val = map.get(key);
					// キャッシュ内容が存在しない または
					// タイムアウトした場合.
					if(val == null || val.size() <= 0 ||
						val.getLastTime() + timeout <= System.currentTimeMillis()) {
						if(LOG.isDebugEnabled()) {
							LOG.debug(new StringBuilder("## キャッシュセッション[")
								.append(key).append("]を削除しました").toString());
						}
						keys.remove();
					}
				}
				Thread.sleep(250);
			} else {
				Thread.sleep(1000);
			}
			// Always false, including after a full pass.
			return false;
		}
	}

	/**
	 * Bdbセッションタイムアウト時の監視スレッド.
	 */
	private static class BdbSessionMonThread extends LoopThread {
		/**
		 * Prefix bytes, compared against raw Bdb keys so value records can be skipped without
		 * decoding them.
		 */
		private byte[] baseKeyHeader = null;
		private long timeout = -1L;
		private Bdb io = null;
		private Map<String, CacheValue> cache = null;
		/**
		 * The thread's own scratch object, so it never shares a BdbKeyValue with request threads.
		 */
		private final BdbKeyValue keyValue =  new BdbKeyValue();
		private static final long WAIT = 30L;
		
		/** コンストラクタ. **/
		BdbSessionMonThread() {}
		
		/**
		 * コンストラクタ.
		 * @param io BdbIOオブジェクトを設定します.
		 * @param cache キャッシュオブジェクトを設定します.
		 * @param timeout タイムアウト時間を設定します.
		 */
		public BdbSessionMonThread(Bdb io, Map<String, CacheValue> cache, long timeout) 
			throws Exception {
			this.io = io;
			this.cache = cache;
			this.timeout = timeout;
			this.baseKeyHeader = BASE_SESSION_KEY.getBytes("UTF8");
			// スレッド開始.
			startThread();
		}
		
		/**
		 * 破棄.
		 */
		public void destroy() {
			stopThread();
		}
		
		/**
		 * クリア.
		 */
		protected void clear() {
			io = null;
			cache = null;
		}
		
		/**
		 * 例外処理が発生した場合.
		 */
		protected void toException(Exception e) {
			// Errors from a pass are logged as warnings rather than rethrown.
			LOG.warn("## sessionMonitor-error", e);
		}
		
		/** 先頭が指定ヘッダと一致し、ヘッダより長いかチェック. **/
		private final boolean toHead(byte[] value, byte[] chk) {
			// The key must be strictly longer than the header, so a key equal to the bare prefix
			// does not match.
			int len = chk.length;
			if(len >= value.length) {
				return false;
			}
			for(int i = 0; i < len; i ++) {
				if(chk[i] != value[i]) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * 毎回実行される処理.
		 * 
		 * @return boolean [true]の場合、システム終了を知らせます.
		 */
		protected boolean execution() throws Exception {
			Thread.sleep(WAIT);
			// 空の場合は実行無し.
			if(io.size() <= 0L) {
				// LoopThread runs this until stopThread whatever it returns; true only skips its
				// short wait. Each pass waits 30 ms per key, so the scan cost grows with the whole
				// Bdb size, not just the number of sessions.
				return true;
			}
			Iterator<byte[]> keys = io.keys(keyValue);
			byte[] key;
			String sessionId;
			while(keys.hasNext()) {
				Thread.sleep(WAIT);
				// 終了要求の場合.
				if(isStop()) {
					return true;
				}
				key = keys.next();
				// キー情報が存在しない または
				// IOが開放された または
				// ベースヘッダではない場合は無視.
				if(key == null || key.length <= 0 ||
					io.isClose() || toHead(key, baseKeyHeader) == false) {
					continue;
				}
				sessionId = toSessionId(new String(key, "UTF8"));
				// Reads the 8-byte time from offset 0 of the base record.
				if(io.get(keyValue, 0, 8)) {
					long time = ConvertParam.convertLong(0, keyValue.getValue());
					// 生存時間以内の場合は無視.
					if(time > -1L && time + timeout > System.currentTimeMillis()) {
						continue;
					}
					// セッションを強制削除.
					SessionCache.removeSession(keyValue, io, cache, sessionId);
					SessionCache.LOG.info(new StringBuilder("## 永続化セッション[")
						.append(sessionId).append("]を削除しました").toString());
				}
			}
			return true;
		}
	}
}
