/*
 * Builds a JDBC connection pool on Commons DBCP and Commons Pool: the public constructor checks
 * and trims the settings, loads the driver, builds a GenericObjectPool, and wraps it in a
 * PoolingDataSource from which getConnection borrows connections. The pool and data source are
 * shared fields set together and cleared together by destroy, so no other method should be called
 * after destroy.
 */
package org.seltanex.dao.dbms.pool.dbcp;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.commons.pool.impl.StackKeyedObjectPoolFactory;
import org.seltanex.dao.dbms.pool.ConnectionPooling;

/**
 * DBCPを使用したConnectionPooling.
 *
 */
public class DbcpPooling implements ConnectionPooling {
	private static final int CHK_NO_CONNECTION_BY_COUNT = 3;
	private static final long CHK_NO_CONNECTION_BY_TIME = 30000L;
	private static final int PS_SIZE = 3;
	private ObjectPool pool = null;
	private DataSource dataSouce = null;

	private DbcpPooling() {
	}

	private static final ObjectPool getObjectPool(String driver,
			String url, String user, String passwd, long keepAlive,
			int max, String checkSQL, boolean readOnly, boolean autoCommit)
			throws Exception {
		// Null or blank driver and url are rejected; blank user, password and check SQL are turned
		// into null so DBCP skips them.
		if (driver == null || (driver = driver.trim()).length() <= 0 ||
			url == null || (url = url.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else {
			user = user != null && (user = user.trim()).length() > 0 ?
				user : null;
			passwd = passwd != null && (passwd = passwd.trim()).length() > 0 ?
				passwd : null;
			checkSQL = checkSQL != null && (checkSQL = checkSQL.trim())
				.length() > 0 ? checkSQL : null;
		}
		// The evictor runs every 30 seconds; -1 tests every idle connection, but with keepAlive -1
		// the count is capped, e.g. max 10 gives 3 and max 2 gives 2.
		int chkCount = -1;
		if (keepAlive <= -1L) {
			chkCount = CHK_NO_CONNECTION_BY_COUNT >= max ?
				max : CHK_NO_CONNECTION_BY_COUNT;
		}
		// ドライバをロード.
		Class.forName(driver,true,DriverManagerConnectionFactory.class
			.getClassLoader());
		// ３０秒間隔でアイドルコネクションのチェックを行う.
		ObjectPool pool = new GenericObjectPool(null,
			max, (byte) 2, -1L,
			max, 0, true, true, CHK_NO_CONNECTION_BY_TIME, chkCount, keepAlive, false);
		// Arguments in order: growing rather than failing or blocking when exhausted, no wait
		// limit, up to max idle, testing on borrow and return, and keepAlive as the minimum idle
		// time before eviction.
		ConnectionFactory conFactory =
			new DriverManagerConnectionFactory(url, user, passwd);
		 // PreparedStatementのプールの設定.
		 KeyedObjectPoolFactory psFactory =
			 new StackKeyedObjectPoolFactory(max * PS_SIZE, max);
		 // The result is not kept because the PoolableConnectionFactory constructor registers
		 // itself as the pool's object factory.
		 new PoolableConnectionFactory(conFactory, pool,
			 psFactory, checkSQL, readOnly, autoCommit);
		 return pool;
	}

	/**
	 * コンストラクタ.
	 *
	 * @param driver JDBC接続用ドライバ.
	 * @param url JDBC接続用url.
	 * @param user JDBC接続時のログインユーザ.
	 * @param passwd JDBC接続時のログインパスワード.
	 * @param keepAlive コネクションの生存チェックを行う場合のチェック時間.
	 * （-1の場合はコネクションの生存チェックなし）
	 * @param max 最大プーリング数.
	 * @param checkSQL コネクションのチェック用のSQL.
	 * @param readOnly ReadOnlyモード接続の場合.
	 * @param autoCommit コネクションAutoCommitモードの場合.
	 * @throws Exception 例外.
	 */
	public DbcpPooling(String driver,
			String url, String user, String passwd, long keepAlive,
			int max, String checkSQL, boolean readOnly, boolean autoCommit)
			throws Exception {
		pool = getObjectPool(driver, url, user, passwd, keepAlive,
			max, checkSQL, readOnly, autoCommit);
		dataSouce = new PoolingDataSource(pool);
	}

	/**
	 * デストラクタ.
	 *
	 * @throws Exception 例外.
	 */
	protected void finalize() throws Exception {
		// Runs only if the garbage collector finalizes this object, so callers should call destroy
		// themselves.
		destroy();
	}

	/**
	 * コネクションの切断.
	 */
	public void destroy() {
		if (pool != null) {
			// Failures on close are ignored so that both fields are still cleared.
			try {	pool.close(); } catch(Exception e) {}
		}
		pool = null;
		dataSouce = null;
	}

	/**
	 * Connectionを取得する.
	 *
	 * @return Connection コネクションが返されます.
	 * @throws Exception 例外.
	 */
	public Connection getConnection() throws Exception {
		return dataSouce.getConnection();
	}

	/**
	 * 最大プール数を取得する.
	 *
	 * @return int 最大プール数が返されます.
	 */
	public int max() {
		// The cast holds because getObjectPool always builds a GenericObjectPool.
		return ((GenericObjectPool)pool).getMaxActive();
	}

	/**
	 * 現時点のアクティブ利用数.
	 *
	 * @return int アクティブ数が返されます.
	 */
	public int active() {
		return pool.getNumActive();
	}

	/**
	 * 現時点のアイドル数.
	 *
	 * @return int アイドル数が返されます.
	 */
	public int idle() {
		return pool.getNumIdle();
	}
}
