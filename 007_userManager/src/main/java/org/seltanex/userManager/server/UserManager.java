/*
 * Keeps per-session user records in a Bdb store, keyed by the UTF-8 bytes of the session key, with
 * each value being a UserBean binary record. The single shared instance is set up by init, which
 * clamps the timeout, binds the named Bdb from BdbService and starts a monitor thread. The access
 * methods each check that the store is open, then read or write through a BdbKeyValue buffer
 * supplied by the caller. The monitor thread shares the same AtomicOBJECT reference and deletes
 * expired records, plus reserved-user records 30 seconds after their last access. Once that shared
 * reference is null, every access method throws IOException and isUse returns false.
 */
package org.seltanex.userManager.server;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.bdb.Bdb;
import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.bdb.BdbManager;
import org.seltanex.seabass.dbm.BdbService;
import org.seltanex.util.ConvertParam;
import org.seltanex.util.atomic.AtomicOBJECT;
import org.seltanex.util.thread.LoopThread;

/**
 * ユーザーマネージャ.
 *
 *
 */
public class UserManager {

	/**
	 * The monitor deletes a record with this name 30 seconds after its last access. It first
	 * checks the record's leading "_$" bytes at offsets 17 and 18, so the name must keep that
	 * prefix.
	 */
	public static final String RESERVATION_USER_NAME = "_$reservation$_$user$_$name$_";

	// [Log].
	private static final Log LOG = LogFactory.getLog(UserManager.class);

	// セッションモニタースレッド繰り返し間隔時間.
	private static final long WAIT = 250L;

	// 管理セッション最小値(=30分).
	private static final long MIN_SESSION_TIMEOUT = 60000 * 30;

	// 管理セッション最大値(=7日).
	private static final long MAX_SESSION_TIMEOUT = 60000 * 10080;

	// Bdbオブジェクト.
	private final AtomicOBJECT<Bdb> bdb = new AtomicOBJECT<Bdb>();

	// タイムアウト間隔を設定します.
	private long timeout = -1L;

	// セッションマネージャ.
	private SessionMonThread mon = null;

	/**
	 * コンストラクタ.
	 *
	 */
	private UserManager() {
	}

	// インスタンス定義.
	private static final UserManager SNGL = new UserManager();

	/**
	 * インスタンス取得.
	 *
	 * @return UserManager
	 */
	public final static UserManager getInstance() {
		return SNGL;
	}

	/**
	 * [ BDBで管理します ]. ユーザーマネージャの初期化処理.
	 *
	 * @param long
	 *            timeout タイムアウト値を設定します.
	 * @param String
	 *            userManagerName Bdb側のsys構造に存在するマネージャ名を設定します.
	 * @throws Exception
	 */
	public void init(long timeout, String userManagerName) throws Exception {
		// The trimmed name is the one that gets looked up, so a name made only of whitespace is
		// rejected.
		if (userManagerName == null || (userManagerName = userManagerName.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// For example, 60000 (one minute) becomes 1,800,000 (30 minutes) and 30 days becomes
		// 604,800,000 (7 days); values in between are kept.
		if (timeout <= MIN_SESSION_TIMEOUT) {
			timeout = MIN_SESSION_TIMEOUT;
		} else if (timeout >= MAX_SESSION_TIMEOUT) {
			timeout = MAX_SESSION_TIMEOUT;
		}
		// BdbService must already be open; if it is not, this throws before any field changes.
		BdbManager man = BdbService.getInstance().get();
		if (man == null || man.isDestroy()) {
			throw new IOException("Bdbサービスはオープンされていません");
		}
		// The store is bound before the thread starts because the thread reads this same reference
		// on its first pass.
		bdb.set(man.get(userManagerName));
		this.timeout = timeout;

		// セッション監視スレッドを起動.
		mon = new SessionMonThread(bdb, this.timeout);
	}

	/**
	 * [ BDBで管理します ]. ユーザーマネージャの破棄処理.
	 */
	public void destroy() {
		// Before init, mon is null, so this does nothing.
		if (mon != null) {
			mon.stopThread();
		}
	}

	/**
	 * [ BDBで管理します ]. ユーザー情報を保持.
	 *
	 * @param BdbKeyValue
	 *            kv ユーザー情報管理に使用するバッファを設定します.
	 * @param String
	 *            key 対象のセッション情報を設定します.
	 * @param String
	 *            userName 対象のユーザー情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void put(final BdbKeyValue kv, String key, String userName) throws Exception {
		Bdb b;
		// Every access method repeats this check, so calls before init or after the store closes
		// fail with IOException.
		if ((b = bdb.get()) == null || b.isClose()) {
			throw new IOException("オブジェクトは既に閉じています");
		} else if (key == null || key.length() <= 0 || userName == null || (userName = userName.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		UserBean bean = null;
		kv.setKey(key.getBytes("UTF8"));
		// A stored record for the same user has its count raised and its time refreshed, for
		// example count 3 becomes 4. A record for a different user under this key is replaced by a
		// new one with count 1.
		if (b.get(kv)) {
			bean = new UserBean(kv.getValue());
			if (!userName.equals(bean.getUserName())) {
				bean = new UserBean(userName);
				LOG.info("@@@@ セッション[" + key + "]-user:" + userName + " を追加");
			} else {
				bean.update();
			}
		} else {
			bean = new UserBean(userName);
			LOG.info("@@@@ セッション[" + key + "]-user:" + userName + " を追加");
		}
		// kv still holds the key set above, so the value is written under that session key.
		b.put(kv.setValue(bean.toBinary()));
	}

	/**
	 * [ BDBで管理します ].
	 *
	 * @param BdbKeyValue
	 *            kv ユーザー情報管理に使用するバッファを設定します.
	 * @param String
	 *            key 対象のセッション情報を設定します.
	 * @param String
	 *            userName 対象のユーザー情報を設定します.
	 * @return boolean true の場合、ユーザー情報をアップデートしました.
	 * @exception Exception
	 *                例外.
	 */
	public boolean update(final BdbKeyValue kv, String key, String userName) throws Exception {
		Bdb b;
		if ((b = bdb.get()) == null || b.isClose()) {
			throw new IOException("オブジェクトは既に閉じています");
		} else if (key == null || key.length() <= 0 || userName == null || (userName = userName.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		UserBean bean = null;
		kv.setKey(key.getBytes("UTF8"));
		// Unlike put, this never creates or replaces a record. It returns false when the key is
		// absent or holds another user.
		if (b.get(kv)) {
			bean = new UserBean(kv.getValue());
			if (userName.equals(bean.getUserName())) {
				bean.update();
				b.put(kv.create(key.getBytes("UTF8"), bean.toBinary()));
				return true;
			}
		}
		return false;
	}

	/**
	 * [ BDBで管理します ]. ユーザー情報を破棄.
	 *
	 * @param BdbKeyValue
	 *            kv ユーザー情報管理に使用するバッファを設定します.
	 * @param String
	 *            key ユーザー情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void remove(final BdbKeyValue kv, String key) throws Exception {
		Bdb b;
		if ((b = bdb.get()) == null || b.isClose()) {
			throw new IOException("オブジェクトは既に閉じています");
		} else if (key == null || key.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		kv.setKey(key.getBytes("UTF8"));
		// Only an actual deletion is logged; an absent key is silently ignored.
		if (b.remove(kv)) {
			LOG.info("**** セッション[" + key + "]を破棄");
		}
	}

	/**
	 * [ BDBで管理します ]. ユーザー情報を検索.
	 *
	 * @param BdbKeyValue
	 *            kv ユーザー情報管理に使用するバッファを設定します.
	 * @param String
	 *            key 対象のセッション情報を設定します.
	 * @return UserBean 該当するBeanが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public UserBean get(final BdbKeyValue kv, String key) throws Exception {
		Bdb b;
		if ((b = bdb.get()) == null || b.isClose()) {
			throw new IOException("オブジェクトは既に閉じています");
		} else if (key == null || key.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		kv.setKey(key.getBytes("UTF8"));
		if (b.get(kv)) {
			// The bean is a decoded copy; changing it does not change the store until put or
			// update writes it back.
			return new UserBean(kv.getValue());
		}
		return null;
	}

	/**
	 * [ BDBで管理します ]. ユーザー情報を検索.
	 *
	 * @param BdbKeyValue
	 *            kv ユーザー情報管理に使用するバッファを設定します.
	 * @param String
	 *            key 対象のセッション情報を設定します.
	 * @return boolean true:存在する.
	 * @exception Exception
	 *                例外.
	 */
	public boolean containsKey(final BdbKeyValue kv, String key) throws Exception {
		Bdb b;
		if ((b = bdb.get()) == null || b.isClose()) {
			throw new IOException("オブジェクトは既に閉じています");
		} else if (key == null || key.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		kv.setKey(key.getBytes("UTF8"));
		return b.containsKey(kv);
	}

	/**
	 * [ BDBで管理します ]. イテレータ.
	 *
	 * @param BdbKeyValue
	 *            kv ユーザー情報管理に使用するバッファを設定します.
	 * @return Iterator<BdbKeyValue> セッションイテレータが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public Iterator<BdbKeyValue> iterator(BdbKeyValue kv) throws Exception {
		Bdb b;
		if ((b = bdb.get()) == null || b.isClose()) {
			throw new IOException("オブジェクトは既に閉じています");
		}
		return b.keyValues(kv);
	}

	/**
	 * sessionの件数を取得.
	 *
	 * @return long 件数が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public long size() throws Exception {
		Bdb b;
		if ((b = bdb.get()) == null || b.isClose()) {
			throw new IOException("オブジェクトは既に閉じています");
		}
		return b.size();
	}

	/**
	 * タイムアウトを取得.
	 *
	 * @return long タイムアウト値が返されます.
	 */
	public long getTimeout() {
		// This is -1 until init has run.
		return timeout;
	}

	/**
	 * このセッションマネージャが使用できるのかチェック.
	 *
	 * @return boolean true の場合使用できます.
	 */
	public boolean isUse() {
		Bdb b;
		if ((b = bdb.get()) == null || b.isClose()) {
			return false;
		}
		return true;
	}

	/**
	 * セッション監視スレッド.
	 *
	 */
	private static class SessionMonThread extends LoopThread {
		// ユーザー予約期限. 30秒.
		private static final long RESERVATION_USER_TIMEOUT = 1000 * 30;

		// イテレータ用.
		private final BdbKeyValue kv = new BdbKeyValue();

		// Bdb参照.
		private AtomicOBJECT<Bdb> bdb = null;

		// タイムアウト値.
		private long timeout = -1L;

		/** ユーザーBeanオブジェクト. **/
		private UserBean bean = new UserBean();

		/**
		 * コンストラクタ.
		 *
		 * @param bdb
		 * @param timeout
		 * @exception Exception
		 *                例外.
		 */
		SessionMonThread(final AtomicOBJECT<Bdb> bdb, final long timeout) throws Exception {
			// The fields are set before startThread, so the loop never sees a null reference or
			// the -1 default.
			this.bdb = bdb;
			this.timeout = timeout;
			startThread();
		}

		/**
		 * 破棄.
		 */
		protected void clear() {
			// This is the same reference object UserManager holds, so clearing it also makes the
			// manager unusable.
			bdb.set(null);
		}

		/**
		 * Exception発生時の処理.
		 */
		protected void toException(final Exception e) {
		}

		/**
		 * 要求実行.
		 */
		protected boolean execution() throws Exception {
			// 250ms.
			Thread.sleep(WAIT);

			Bdb bdb;
			// A closed or unbound store ends the thread for good.
			if ((bdb = this.bdb.get()) == null || bdb.isClose()) {
				stopThread();
				return false;
			} else if (bdb.size() <= 0L) {
				return true;
			}

			// The thread sleeps 250 ms after each record, so one pass over 40 records takes about
			// 10 seconds.
			Iterator<BdbKeyValue> it = bdb.keyValues(kv);
			long now;
			byte[] v;
			while (it.hasNext()) {
				// 停止要求の場合.
				if (isStop()) {
					return true;
				}
				now = System.currentTimeMillis();
				BdbKeyValue b = it.next();
				// セッション期限切れの場合は削除.
				v = b.getValue();
				// The first 8 bytes of the value are the last access time. For a record last
				// touched at time T with a 30-minute timeout, it is removed on the first pass at
				// or after T + 1,800,000 ms.
				if (ConvertParam.convertLong(0, v) + timeout <= now) {
					it.remove();
					LOG.info("**** セッション[" + new String(b.getKey(), "UTF8") + "]を破棄");
				// ユーザー名が[_$*]のセッション.
				} else {
					// Offsets 17 and 18 are the first two name bytes. Testing them avoids decoding
					// every record, and the 64-byte minimum record length keeps both indexes in
					// range.
					if ( v[17] == (byte)'_' && v[18] == (byte)'$') {
						
						// One bean is reused for every record, so it is cleared afterwards to
						// leave no name from an earlier record.
						bean.create(v);
						// 予約ユーザーの場合.
						if (RESERVATION_USER_NAME.equals(bean.getUserName())) {
							// アップデートから30秒以上経過した場合.
							if (bean.getLastAccess() + RESERVATION_USER_TIMEOUT <= now) {
								// 予約ユーザーを破棄.
								bean.clear();
								// The entry is removed through the iterator, so iteration can go
								// on over the remaining entries.
								it.remove();
							}
						}
						bean.clear();
					}
				}
				// The value buffer is dropped before the per-record sleep.
				v = null;
				// 250ms.
				Thread.sleep(WAIT);
			}
			return true;
		}
	}

}
