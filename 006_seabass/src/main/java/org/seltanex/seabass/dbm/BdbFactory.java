package org.seltanex.seabass.dbm;

import org.seltanex.bdb.Bdb;
import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.bdb.BdbManager;

/**
 * スクリプト用BerkeleyDB取得.
 */
public class BdbFactory {
	private BdbFactory() {
	}

	/**
	 * 指定名のBdbを取得.
	 *
	 * @param name
	 *            対象のデータベース名を設定します.
	 * @return Bdb Bdbが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final Bdb get(String name) throws Exception {
		// BdbService.get returns null before init has run, so this call then fails with
		// NullPointerException.
		return BdbService.getInstance().get().get(name);
	}

	/**
	 * BdbKeyValueを取得.
	 *
	 * @return BdbKeyValue BdbKeyValueが返されます.
	 */
	public static final BdbKeyValue getBdbKeyValue() {
		return BdbManager.getBdbKeyValue();
	}
}
