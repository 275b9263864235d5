package org.seltanex.dao.dbms.pool;

import org.seltanex.dao.dbms.pool.dbcp.DbcpPooling;

/**
 * ConnectionPoolingファクトリ.
 */
public class ConnectPoolFactory {
	/**
	 * Only the static get is meant to be used, so the class is never instantiated. get ignores
	 * type and builds a DbcpPooling for every value, null included.
	 */
	private ConnectPoolFactory() {
	}

	/**
	 * ConnectionPoolingを取得.
	 *
	 * @param type プーリングタイプを設定します(nullや未知の名前は[dbcp]).
	 * @param driver JDBC接続用ドライバ.
	 * @param url JDBC接続用url.
	 * @param user JDBC接続時のログインユーザ.
	 * @param passwd JDBC接続時のログインパスワード.
	 * @param keepAlive コネクションの生存チェック時間.
	 * @param max 最大プーリング数.
	 * @param checkSql コネクションのチェック用のSQL.
	 * @param readOnly ReadOnlyモード接続の場合.
	 * @param autoCommit コネクションAutoCommitモードの場合.
	 * @return ConnectionPooling プーリングオブジェクトが返されます.
	 * @throws Exception 例外.
	 */
	public static final ConnectionPooling get(String type, String driver, String url,
		String user, String passwd, long keepAlive, int max, String checkSql,
		boolean readOnly, boolean autoCommit) throws Exception {
		// DBCPのみ実装されているため、どのタイプ名でもDBCPを利用.
		return new DbcpPooling(driver, url, user, passwd, keepAlive, max,
			checkSql, readOnly, autoCommit);
	}
}
