/*
 * Reads the [dbms] section of a Config, resolves the adapter name to one of the SupportKind
 * instances in KINDS, and hands it with the connection and pool settings to a new RecordFactory.
 * The factory is registered on the DaoSessionFactory singleton only after create returns; if
 * create throws, nothing is registered here.
 */
package org.seltanex.dao;

import org.seltanex.conf.Config;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.dao.dbms.kind.KindDerby;
import org.seltanex.dao.dbms.kind.KindFireBird;
import org.seltanex.dao.dbms.kind.KindH2;
import org.seltanex.dao.dbms.kind.KindHSql;
import org.seltanex.dao.dbms.kind.KindMySql;
import org.seltanex.dao.dbms.kind.KindOracle;
import org.seltanex.dao.dbms.kind.KindPostgre;
import org.seltanex.dao.dbms.kind.SupportKind;

/**
 * Dao初期化.
 *
 * [dbms]セクションの debug, adapter, driver, url, user, passwd, pool(プールタイプ),
 * keepAlive(ミリ秒, 省略時-1), max(省略時10), checksql, readOnly, autoCommit を読み込みます.
 */
public class InitDao {
	/** 対象セクション名. **/
	private static final String SECTION = "dbms";

	/** サポートDBMS. **/
	private static final SupportKind[] KINDS = {
		new KindMySql(), new KindPostgre(), new KindOracle(), new KindDerby(),
		new KindFireBird(), new KindH2(), new KindHSql()
	};

	private InitDao() {
	}

	/**
	 * アダプタ名からサポートDBMSを取得.
	 *
	 * @param adapter アダプタ名を設定します.
	 * @return SupportKind 非サポートの場合は[null]が返されます.
	 */
	private static final SupportKind getSupportKind(String adapter) {
		if (adapter == null) {
			return null;
		}
		// Matching ignores surrounding spaces and case, so " MySQL " finds the mysql kind. A
		// missing or unknown name gives null, which init passes on to create unchanged.
		adapter = adapter.trim().toLowerCase();
		for (int i = 0; i < KINDS.length; i++) {
			if (KINDS[i].getAdapter().equals(adapter)) {
				return KINDS[i];
			}
		}
		return null;
	}

	/**
	 * 初期化.
	 *
	 * @param conf [dbms]セクションを含む設定情報を設定します.
	 * @throws Exception 例外.
	 */
	public static final void init(Config conf) throws Exception {
		// keepAlive and max are first read as raw text so that an absent or blank entry falls back
		// to -1 and 10 without being parsed. With the tests' "max = 4" the pool gets 4.
		String keepAlive = conf.get(SECTION, "keepAlive", 0);
		String max = conf.get(SECTION, "max", 0);
		RecordFactory rf = new RecordFactory();
		rf.create(getSupportKind(conf.get(SECTION, "adapter", 0)),
			conf.getBoolean(SECTION, "debug", 0),
			conf.get(SECTION, "pool", 0),
			conf.get(SECTION, "driver", 0),
			conf.get(SECTION, "url", 0),
			conf.get(SECTION, "user", 0),
			conf.get(SECTION, "passwd", 0),
			keepAlive == null || keepAlive.trim().length() <= 0 ? -1L : conf.getLong(SECTION, "keepAlive", 0),
			max == null || max.trim().length() <= 0 ? 10 : conf.getInt(SECTION, "max", 0),
			conf.get(SECTION, "checksql", 0),
			conf.getBoolean(SECTION, "readOnly", 0),
			conf.getBoolean(SECTION, "autoCommit", 0));
		DaoSessionFactory.getInstance().setRecordFactory(rf);
	}
}
