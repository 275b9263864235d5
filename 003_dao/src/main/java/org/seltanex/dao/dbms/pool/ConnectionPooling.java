package org.seltanex.dao.dbms.pool;

import java.sql.Connection;

/**
 * コネクションプーリング.
 */
public interface ConnectionPooling {
	/**
	 * Connectionを取得する.
	 *
	 * @return Connection コネクションが返されます.
	 * @throws Exception 例外.
	 */
	Connection getConnection() throws Exception;

	/**
	 * コネクションの切断.
	 */
	void destroy();

	/**
	 * 最大プール数を取得する.
	 *
	 * @return int 最大プール数が返されます.
	 */
	int max();

	/**
	 * 現時点のアクティブ利用数.
	 *
	 * @return int アクティブ数が返されます.
	 */
	int active();

	/**
	 * 現時点のアイドル数.
	 *
	 * @return int アイドル数が返されます.
	 */
	int idle();
}
