package org.seltanex.seabass.dbm;

import org.seltanex.bdb.BdbManager;
import org.seltanex.util.FileUtil;

/**
 * BerkeleyDBサービス.
 * 唯一のBdbManagerを保持します.
 */
public class BdbService {
	/** BerkeleyDBディレクトリ(カレントディレクトリから). **/
	public static final String DIRECTORY_DBM = "dbm/";

	/** シングルトン. **/
	private static final BdbService SNGL = new BdbService();

	/** BdbManager. **/
	private volatile BdbManager manager = null;

	/**
	 * インスタンスを取得.
	 *
	 * @return BdbService インスタンスが返されます.
	 */
	public static final BdbService getInstance() {
		return SNGL;
	}

	private BdbService() {
	}

	/**
	 * 初期化.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public synchronized void init() throws Exception {
		// Repeated init calls keep the first manager. Its directory is dbm/ resolved from the
		// current directory.
		if (manager == null) {
			manager = new BdbManager(FileUtil.getFullPath(DIRECTORY_DBM));
		}
	}

	/**
	 * 利用中かチェック.
	 *
	 * @return boolean [true]の場合は初期化済みです.
	 */
	public boolean isUse() {
		return manager != null;
	}

	/**
	 * BdbManagerを取得.
	 *
	 * @return BdbManager BdbManagerが返されます. 初期化されていない場合は null が返されます.
	 */
	public BdbManager get() {
		// Read without locking; the volatile field makes a manager set by init visible to other
		// threads.
		return manager;
	}

	/**
	 * 破棄.
	 */
	public synchronized void destroy() {
		if (manager != null) {
			// The manager is destroyed before the field is cleared, so a later init creates a
			// fresh one.
			manager.destroy();
			manager = null;
		}
	}
}
