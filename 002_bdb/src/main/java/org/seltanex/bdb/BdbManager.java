/*
 * Owns one Berkeley DB JE environment rooted at a directory and hands out named Bdb and BQueue
 * stores that live in it. The constructor creates the directory when it is missing and opens a
 * non-transactional environment. get and getQueue look in two concurrent maps and otherwise build
 * a new implementation bound to this manager. Every accessor refuses once destroy has cleared the
 * environment. destroy closes each registered store before syncing, cleaning and closing the
 * environment. The deferred-write mode is a static flag shared by all managers in the JVM.
 */
package org.seltanex.bdb;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import org.seltanex.util.atomic.AtomicOBJECT;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * bdbマネージャ.
 */
public class BdbManager {

	// 遅延書き込み.
	protected static boolean _DEFERRED_WRITE = true;

	/**
	 * ディレクトリ名.
	 */
	protected final AtomicOBJECT<String> dirName = new AtomicOBJECT<String>();

	/**
	 * 管理オブジェクト.
	 */
	protected final AtomicOBJECT<Environment> env = new AtomicOBJECT<Environment>();

	/**
	 * Bdbオブジェクトの管理Map.
	 */
	protected final ConcurrentHashMap<String, Bdb> manager = new ConcurrentHashMap<String, Bdb>();

	/**
	 * Queueオブジェクトの管理Map.
	 */
	protected final ConcurrentHashMap<String, BQueue> managerq = new ConcurrentHashMap<String, BQueue>();

	/**
	 * スレッドローカル.
	 */
	private static final ThreadLocal<BdbKeyValue> LO = new ThreadLocal<BdbKeyValue>();

	/**
	 * BdbKeyValueの取得.
	 *
	 * スレッドローカルのBdbKeyValueを取得します.
	 *
	 * @return BdbKeyValue BdbKeyValue情報が設定されます.
	 */
	public static final BdbKeyValue getBdbKeyValue() {
		// Each thread keeps one BdbKeyValue, and later calls on the same thread clear and return
		// that same object, so a value from an earlier call is wiped by the next one.
		BdbKeyValue ret = LO.get();
		if (ret == null) {
			ret = new BdbKeyValue();
			LO.set(ret);
		} else {
			ret.clear();
		}
		return ret;
	}

	/**
	 * コンストラクタ.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public BdbManager() throws Exception {
		this(null);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param dir
	 *            dirNameを設定します. ディレクトリ名が設定されない場合は[初期パス名]が設定されます.
	 * @throws Exception
	 *             例外.
	 */
	public BdbManager(final String dir) throws Exception {
		this(true, dir);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param mode
	 *            [true]の場合、遅延書き込みが行われます.
	 * @param dir
	 *            dirNameを設定します. ディレクトリ名が設定されない場合は[初期パス名]が設定されます.
	 * @throws Exception
	 *             例外.
	 */
	public BdbManager(final boolean mode, String dir) throws Exception {
		// ディレクトリ設定.
		if (dir == null || (dir = dir.trim()).length() <= 0) {
			// A null, empty or blank name falls back to the current working directory.
			dir = ".";
		}
		// ディレクトリが存在しない場合は生成.
		File dirFile = new File(dir);
		if (!dirFile.isDirectory()) {
			// mkdirs is tried only when the path is not already a directory. If it fails, for
			// example because a regular file has that name, construction stops with an
			// IOException.
			if (!dirFile.mkdirs()) {
				throw new IOException("ディレクトリの作成に失敗しました:" + dir);
			}
		}

		// 遅延書き込み.
		_DEFERRED_WRITE = mode;

		// 設定を生成.
		EnvironmentConfig conf = new EnvironmentConfig();
		// The environment has no transactions but keeps locking, and AllowCreate lets a fresh
		// directory get a new environment.
		conf.setTransactional(false);
		conf.setAllowCreate(true); // 環境が存在しない場合の生成を許可.
		conf.setLocking(true);

		// データベース環境を生成.
		Environment env = new Environment(dirFile, conf);
		dirFile = null;
		this.env.set(env);
		// ディレクトリ名を設定.
		this.dirName.set(dir);
	}

	/**
	 * ファイナライズ.
	 */
	protected void finalize() throws Exception {
		this.destroy();
	}

	/**
	 * 環境を破棄.
	 */
	public void destroy() {
		if (this.env.get() != null) {
			// ディレクトリ名を空に.
			dirName.set(null);
			// 環境情報を取り出してクリア.
			Environment env = this.env.get();
			// env is cleared before anything is closed, so isDestroy turns true and get, getQueue,
			// flush and remove reject calls while the stores are shut down.
			this.env.set(null);

			// オブジェクトを一旦クローズ.
			Iterator<String> it = manager.keySet().iterator();
			String key;
			Bdb bdb;
			try {
				for (; it.hasNext();) {
					key = it.next();
					bdb = manager.get(key);
					if (bdb != null) {
						try {
							// Each close failure is swallowed so one broken store does not stop
							// the rest from closing.
							bdb.close();
						} catch (Exception e) {
							;
						}
					}
				}
			} catch (Exception e) {
				;
			}
			manager.clear();

			it = managerq.keySet().iterator();
			BQueue bq;
			try {
				for (; it.hasNext();) {
					key = it.next();
					bq = managerq.get(key);
					if (bq != null) {
						bq.close();
					}
				}
			} catch (Exception e) {
				;
			}
			managerq.clear();

			// そして、同期を取り破棄。
			try {
				// sync, cleanLog and close are each guarded separately, so the environment is
				// still closed when syncing or log cleaning fails.
				env.sync();
			} catch (Exception e) {
				;
			}
			try {
				env.cleanLog();
			} catch (Exception e) {
				;
			}
			try {
				env.close();
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * 環境の同期化.
	 *
	 * @exception Exception
	 *                例外.
	 */
	public void flush() throws Exception {
		Environment env = this.env.get();
		if (env == null) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		env.sync();
	}

	/**
	 * 指定名のBdbオブジェクトを取得.
	 *
	 * @param name
	 *            名前が設定されます.
	 * @return Bdb Bdbオブジェクトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public Bdb get(String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (env.get() == null) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		Bdb ret = manager.get(name);
		if (ret == null) {
			// When no Bdb is registered under the trimmed name, a new BdbImpl bound to this
			// manager is returned. This method does not itself add it to the map.
			ret = new BdbImpl(false, name, this);
		}
		return ret;
	}

	/**
	 * 指定名のBQueueオブジェクトの取得.
	 *
	 * @param name
	 *            名前が設定されます.
	 * @return BQueue BQueueオブジェクトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public BQueue getQueue(String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (env.get() == null) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		BQueue ret = managerq.get(name);
		if (ret == null) {
			ret = new BQueueImpl(this, name);
		}
		return ret;
	}

	/**
	 * 指定名のBQueueオブジェクトの取得.
	 *
	 * @param name
	 *            名前が設定されます.
	 * @param max
	 *            最大データ数が設定されます.
	 * @param warning
	 *            警告データ数(%)が設定されます.
	 * @return BQueue BQueueオブジェクトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public BQueue getQueue(String name, long max, double warning) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (env.get() == null) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		BQueue ret = managerq.get(name);
		if (ret == null) {
			// An already registered queue is returned as is, so max and warning take effect only
			// when a new BQueueImpl is built.
			ret = new BQueueImpl(this, name, max, warning);
		}
		return ret;
	}

	/**
	 * 指定名のBdbオブジェクトを除外.
	 *
	 * @param name
	 *            名前が設定されます.
	 * @exception Exception
	 *                例外.
	 */
	protected void remove(String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (env.get() == null) {
			throw new IOException("オブジェクトは既にクローズしています");
		}
		// 各キーオブジェクトが保持されている場合は、除外し閉じる.
		Bdb b = manager.remove(name);
		if (b != null) {
			// The store leaves the map before it is closed, so a later get with the same name
			// builds a fresh one.
			b.close();
		}
	}

	/**
	 * ディレクトリ名を取得.
	 *
	 * @return String ディレクトリ名が返されます.
	 */
	public String getDirectory() {
		return dirName.get();
	}

	/**
	 * 無効化かチェック.
	 *
	 * @return boolean [true]の場合、オブジェクトは無効化です.
	 */
	public boolean isDestroy() {
		if (env.get() == null) {
			return true;
		}
		return false;
	}

	/**
	 * 遅延書き込みモード設定.
	 *
	 * @param mode
	 *            [true]の場合, 遅延書き込みを有効します.
	 */
	public static final void setDeferredWrite(boolean mode) {
		// The flag is static, so this changes the mode for every manager, and each constructor
		// call also overwrites it.
		_DEFERRED_WRITE = mode;
	}

	/**
	 * 遅延書き込みモードを取得.
	 *
	 * @return boolean [true]の場合、遅延書き込みが有効です。
	 */
	public static final boolean isDeferredWrite() {
		return _DEFERRED_WRITE;
	}

}
