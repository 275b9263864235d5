/*
 * Static read-only gauges for network pooling and the DB connection pool, looked up in the global
 * manager on each call under the keys "HTTPD" and "DBMS_POOL".
 */
package org.seltanex.seabass;

import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.httpd.engine.HttpdEngine;
import org.seltanex.seabass.net.NetService;
import org.seltanex.seabass.net.nio.NioPoolThread;

/**
 * シーバスシステム.
 *
 */
public class MSystem {

	// ＮＥＴサービス.
	private static final NetService netService() {
		// A missing "HTTPD" entry casts to null, and the getNetService call then throws
		// NullPointerException.
		return ((HttpdEngine) GlobalManager
				.getInstance().get("HTTPD"))
				.getNetService();
	}

	// レコードファクトリー.
	private static final RecordFactory recordFactory() {
		return (RecordFactory) GlobalManager.getInstance()
				.get("DBMS_POOL");
	}

	// 利用ﾌﾟｰﾘﾝｸﾞ数を取得.
	public static int getNetUsePooling() {
		return netService().getNioService().getUsePooling();
	}

	// 利用アクティブプーリング数を取得.
	public static int getNetActivePooling() {
		return netService().getNioService().getActivePooling();
	}

	// ネットスレッドを取得.
	public static NioPoolThread getPoolThread(int no) {
		return netService().getNioService().getNioPoolManager().getThread(no);
	}

	// DB最大数を取得.
	public static int getDbMax() {
		// The factory is fetched twice per call, and 0 is returned while no "DBMS_POOL" entry
		// exists.
		if (recordFactory() != null) {
			return recordFactory().getConnectionManager().max();
		}
		return 0;
	}

	// DB利用数を取得.
	public static int getDbActives() {
		if (recordFactory() != null) {
			return recordFactory().getConnectionManager().active();
		}
		return 0;
	}

	// DB空き数を取得.
	public static int getDbIdle() {
		if (recordFactory() != null) {
			return recordFactory().getConnectionManager().idle();
		}
		return 0;
	}

}
