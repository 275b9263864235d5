/*
 * Holds one JDBC Connection for a DBMS kind and runs plain and parameterized SQL on it, reusing
 * one scrollable read statement, one forward-only write statement, and prepared statements cached
 * by their SQL text. commitRollbackFlag tracks whether work has run since the last commit or
 * rollback: every execute sets it to false, commit commits only while it is false, rollback always
 * rolls back, and both set it back to true. close uses it to either roll back or commit before
 * closing the connection and every statement. Parameters are bound by Java type, with Boolean sent
 * as "1" or "0" strings when the kind lacks boolean support.
 */
package org.seltanex.dao.dbms;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dao.dbms.kind.SupportKind;

/**
 * データベースレコード情報のベース実装.
 */
public class BaseRecord implements Record {
	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(BaseRecord.class);

	// サポートKindオブジェクト.
	private SupportKind kind = null;

	// サポートBooleanかフラグ.
	private boolean supportBoolean = false;

	// コネクションオブジェクト.
	private Connection connection = null;

	/** [true]の場合commit、[false]の場合rollback. **/
	private boolean commitRollbackFlag = true;

	/* [true]の場合、シーケンスIDに対応. */
	private boolean sequence = false;

	/* 読み込み用のステートメント. */
	private Statement rstm = null;

	/* 書き込み用のステートメント. */
	private Statement wstm = null;

	/* プリペアードステートメントマップ. */
	private final Map<String, PreparedStatement> preMap
		= new HashMap<String, PreparedStatement>();

	/* デバック. */
	private boolean debug = false;

	/**
	 * このクラスからのコンストラクタ生成は出来ません.
	 */
	private BaseRecord() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param kind
	 * @param debug
	 * @param connection
	 * @exception Exception
	 *                例外.
	 */
	public BaseRecord(SupportKind kind, boolean debug, Connection connection)
		throws Exception {
		// Only the connection is checked; a null kind fails on the isBoolean call below.
		if (connection == null) {
			throw new IllegalArgumentException("コネクションオブジェクトは存在しません");
		}
		this.kind = kind;
		this.debug = debug;

		this.supportBoolean = kind.isBoolean();
		// Sequence support is probed by asking the kind for a sequence id with null; any non-null
		// answer counts as support.
		this.sequence = (kind.getSequenceId(null) != null);

		this.connection = connection;
	}

	/**
	 * ファイナライズ
	 *
	 * Connectionを解除.
	 *
	 * @exception Exception
	 *                例外.
	 */
	@Override
	protected void finalize()
		throws Exception {
		close();
	}

	/**
	 * コネクションの終了.
	 */
	public void close() {
		// Work run since the last commit or rollback leaves the flag false, so closing at that
		// point rolls it back; otherwise commit is called, and any error from either is swallowed.
		if(commitRollbackFlag == false) {
			if(connection != null) {
				try {
					connection.rollback();
				} catch(Exception e) {}
			}
		} else {
			if(connection != null) {
				try {
					connection.commit();
				} catch(Exception e) {}
			}
		}
		if(connection != null) {
			try {
				connection.clearWarnings();
			} catch(Exception e) {}
			try {
				connection.close();
			} catch(Exception e) {}
		}
		// Statements are closed after the connection and their errors ignored; the flag is reset
		// and the connection dropped, so later execute calls throw IOException.
		clearPreStatements();
		clearStatements();
		commitRollbackFlag = true;
		connection = null;
	}

	/**
	 * コネクションの取得.
	 *
	 * @return Connection コネクションオブジェクト.
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * コミット条件.
	 *
	 * @return boolean [true]の場合、実際にコミットされました.
	 * @exception Exception
	 */
	public boolean commit()
		throws Exception {
		// Nothing happens in auto-commit mode or without a connection. Example: executeUpdate then
		// commit returns true; a second commit with no work in between returns false.
		if(connection != null && connection.getAutoCommit() == false) {
			if (debug && LOG.isDebugEnabled()) {
				LOG.debug("# sql:commit");
			}
			if(commitRollbackFlag == false) {
				connection.commit();
				commitRollbackFlag = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * ロールバック条件.
	 *
	 * @return boolean [true]の場合、実際にロールバックされました.
	 * @exception Exception
	 */
	public boolean rollback()
		throws Exception {
		if(connection != null && connection.getAutoCommit() == false) {
			if (debug && LOG.isDebugEnabled()) {
				LOG.debug("# sql:rollback");
			}
			// Unlike commit, the rollback runs even when no work has run since the last commit.
			connection.rollback();
			commitRollbackFlag = true;
			return true;
		}
		return false;
	}

	/**
	 * ステートメントのクリア.
	 */
	public void clearStatements() {
		// The field is cleared before close is tried, so a failing close never leaves a stale
		// statement behind.
		Statement st = rstm;
		rstm = null;
		if(st != null) {
			try {
				st.close();
			} catch(Exception e) {}
		}
		st = wstm;
		wstm = null;
		if(st != null) {
			try {
				st.close();
			} catch(Exception e) {}
		}
	}

	/**
	 * プリペアステートメントのクリア.
	 */
	public void clearPreStatements() {
		// Each cached prepared statement is closed with errors ignored, then the cache is emptied
		// so the SQL texts are prepared again on next use.
		Iterator<String> it= preMap.keySet().iterator();
		while(it.hasNext()) {
			try {
				preMap.get(it.next()).close();
			} catch(Exception e) {}
		}
		preMap.clear();
	}

	/**
	 * メタカラムの取得.
	 *
	 * @param table
	 *            該当のテーブル名を取得します.
	 * @return MetaColumn 取得したメタカラムを取得します.
	 * @exception Exception
	 *                例外.
	 */
	public MetaColumn getMetaColumn(String table)
		throws Exception {
		return MetaFactory.getInstance().getMetaColumn(false, table, this);
	}

	/**
	 * メタカラムの取得.
	 *
	 * @param mode 
	 * 			[true]を設定すると、キャシュが優先され、<br>
	 *          [false]を設定すると、キャッシュではなく<br>
	 *          データベースから情報を取得.
	 * @param table
	 *          該当のテーブル名を取得します.
	 * @return MetaColumn 取得したメタカラムを取得します.
	 * @exception Exception
	 *              例外.
	 */
	public MetaColumn getMetaColumn(boolean mode, String table)
		throws Exception {
		return MetaFactory.getInstance().getMetaColumn(mode, table, this);
	}

	/**
	 * このクラスが使用中かチェック.
	 *
	 * @return boolean [true]の場合、使用中.
	 */
	public boolean isUse() {
		boolean ret = false;
		try {
			// An error from isClosed is treated as not in use.
			ret = connection != null && connection.isClosed() == false;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * 対象のクエリーを実行.
	 *
	 * @param sql
	 *            実行するsqlを設定します.
	 * @return ResultSet リザルトセットが取得されます.
	 * @exception Exception
	 *                例外.
	 */
	public ResultSet executeQuery(String sql)
		throws Exception {
		if (connection == null) {
			throw new IOException("コネクション情報は存在しません");
		} else if (sql == null || sql.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (debug && LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("# sql:").append(sql).toString());
		}
		long time = System.currentTimeMillis();
		// The same scroll-insensitive statement serves every plain query; under JDBC, running it
		// again closes the result set it returned before, so an earlier result must be read first.
		ResultSet ret = getStatement(true).executeQuery(sql);
		if (debug && LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("# sql:").append(sql).append("[")
					.append(System.currentTimeMillis() - time).append("ms]").toString());
		}
		// Reads also mark work as pending, so close rolls back after a plain query unless commit
		// is called.
		commitRollbackFlag = false;
		return ret;
	}

	/**
	 * 対象のアップデートを実行.
	 *
	 * @param sql
	 *            実行するsqlを設定します.
	 * @return int 結果が取得されます.
	 * @exception Exception
	 *                例外.
	 */
	public int executeUpdate(String sql)
		throws Exception {
		if (connection == null) {
			throw new IOException("コネクション情報は存在しません");
		} else if (sql == null || sql.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (debug && LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("# sql:").append(sql).toString());
		}
		long time = System.currentTimeMillis();
		int ret = getStatement(false).executeUpdate(sql);
		if (debug && LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("# sql:").append(sql).append("[")
					.append(System.currentTimeMillis() - time).append("ms]").toString());
		}
		commitRollbackFlag = false;
		return ret;
	}

	/**
	 * ステートメントを取得.
	 *
	 * @param rs
	 * @return
	 */
	private Statement getStatement(boolean rs)
		throws Exception {
		// true selects the read statement, false the write statement; each is created once and
		// kept until clearStatements.
		if(rs) {
			Statement st = rstm;
			if (st == null) {
				st = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				rstm = st;
			}
			return st;
		}
		Statement st = wstm;
		if (st == null) {
			st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
			wstm = st;
		}
		return st;
	}

	/**
	 * パラメータ形式のクエリーを実行.
	 *
	 * @param notCache
	 *            [true]の場合、prepareStmtをキャッシュしません.
	 * @param sql
	 *            実行するsqlを設定します.
	 * @param params
	 *            パラメータを設定します.
	 * @param size
	 *            パラメータサイズを設定します.
	 * @return ResultSet リザルトセットが取得されます.
	 * @exception Exception
	 *                例外.
	 */
	public ResultSet executeQuery(boolean notCache, String sql, Object[] params,
			int size)
		throws Exception {
		if (connection == null) {
			throw new IOException("コネクション情報は存在しません");
		} else if (sql == null || sql.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (debug && LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("# sql:").append(sql).toString());
		}
		long time = System.currentTimeMillis();
		// When notCache is true the statement is made fresh each call and is not put in preMap, so
		// clearPreStatements and close do not close it.
		PreparedStatement pre = getPreparedStatement(true, notCache, sql);
		putParams(supportBoolean, pre, params, size);
		ResultSet ret = pre.executeQuery();
		commitRollbackFlag = false;
		if (debug && LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("# sql:").append(sql).append("[")
					.append(System.currentTimeMillis() - time).append("ms]").toString());
		}
		return ret;
	}

	/**
	 * パラメータ形式のアップデートを実行.
	 *
	 * @param sql
	 *            実行するsqlを設定します.
	 * @param params
	 *            パラメータを設定します.
	 * @param size
	 *            パラメータサイズを設定します.
	 * @return int 結果が取得されます.
	 * @exception Exception
	 *                例外.
	 */
	public int executeUpdate(String sql, Object[] params, int size)
			throws Exception {
		if (connection == null) {
			throw new IOException("コネクション情報は存在しません");
		} else if (sql == null || sql.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if (debug && LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("# sql:").append(sql).toString());
		}
		long time = System.currentTimeMillis();
		// Updates always go through the cache, keyed by the SQL text.
		PreparedStatement pre = getPreparedStatement(false, false, sql);
		putParams(supportBoolean, pre, params, size);
		int ret = pre.executeUpdate();
		commitRollbackFlag = false;
		if (debug && LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("# sql:").append(sql).append("[")
					.append(System.currentTimeMillis() - time).append("ms]").toString());
		}
		return ret;
	}

	/**
	 * プリペアードステートメントを取得.
	 *
	 * @param readOnly [true]の場合、読み込み用プリペアードステートメントで取得.
	 * @param notCache [true]の場合、プリペアードステートメントのキャッシュ化をしない.
	 * @param sql 対象のsql文を設定.
	 * @return
	 */
	private PreparedStatement getPreparedStatement(boolean readOnly, boolean notCache, String sql)
		throws Exception {
		if(sql == null || sql.length() <= 0 || connection == null) {
			return null;
		}
		PreparedStatement ret = null;
		if(notCache) {
			if(readOnly) {
				ret = connection.prepareStatement(sql,
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			} else {
				ret = connection.prepareStatement(sql,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			}
		} else {
			// The cache key is only the SQL text, not readOnly, so a statement first prepared by
			// an update (forward-only) is reused by a cached query with the same text, and the
			// other way round.
			ret = preMap.get(sql);
			if(ret == null) {
				if(readOnly) {
					ret = connection.prepareStatement(sql,
							ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				} else {
					ret = connection.prepareStatement(sql,
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				}
				preMap.put(sql, ret);
			}
		}
		return ret;
	}

	/**
	 * サポートするDBMSKindオブジェクトを取得.
	 *
	 * @return SupportKind サポートDBMS.
	 */
	public SupportKind getSupportKind() {
		return kind;
	}

	/**
	 * オートコミットかチェック.
	 *
	 * @return boolean [true]の場合、オートコミットです.
	 */
	public boolean isAutoCommit() {
		boolean ret = false;
		try {
			if (connection == null) {
				ret = false;
			}
			// With a null connection this line throws NullPointerException, which the catch turns
			// into false.
			ret = connection.getAutoCommit();
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * シーケンス有りDBMSタイプかチェック.
	 *
	 * @return boolean [true]の場合、シーケンスID対応DBMSです.
	 */
	public boolean isSequence() {
		return sequence;
	}

	/**
	 * デバック状態の取得.
	 * @return
	 */
	public boolean isDebug() {
		return debug;
	}

	/* ///////////////////////////////////////////////// */
	// パラメータ設定.
	/* ///////////////////////////////////////////////// */

	/* パラメータを設定. */
	private static final void putParams(boolean supportBoolean,
			PreparedStatement pre, Object[] params, int size)
		throws Exception {
		// If params is null or shorter than size, nothing is bound and no error is raised;
		// example: size 3 with 2 params binds nothing.
		if (params != null && params.length >= size) {
			for (int i = 0; i < size; i++) {
				putOneParam(supportBoolean, i, pre, params[i]);
			}
		}
	}

	/* パラメータを設定(パラメータ番号は1から). */
	private static final void putOneParam(boolean supportBoolean, int no,
			PreparedStatement pre, Object one)
		throws Exception {
		if (one == null) {
			// JDBC parameter indexes start at 1, hence no + 1 throughout.
			pre.setObject(no + 1, null);
		} else if (one instanceof Boolean) {
			boolean b = (Boolean) one;
			// Example: Boolean.TRUE on a kind without boolean support is bound as the string "1",
			// FALSE as "0".
			if (supportBoolean == false) {
				if (b) {
					pre.setString(no + 1, "1");
				} else {
					pre.setString(no + 1, "0");
				}
			} else {
				pre.setBoolean(no + 1, b);
			}
		} else if (one instanceof String) {
			pre.setString(no + 1, (String) one);
		} else if (one instanceof Integer) {
			pre.setInt(no + 1, (Integer) one);
		} else if (one instanceof Long) {
			pre.setLong(no + 1, (Long) one);
		} else if (one instanceof Float) {
			pre.setFloat(no + 1, (Float) one);
		} else if (one instanceof Double) {
			pre.setDouble(no + 1, (Double) one);
		} else if (one instanceof Date) {
			// Timestamp, Time and java.sql.Date are subclasses of java.util.Date, so they are
			// tested first; a plain Date becomes a Timestamp keeping its milliseconds.
			if (one instanceof Timestamp) {
				pre.setTimestamp(no + 1, (Timestamp) one);
			} else if (one instanceof Time) {
				pre.setTime(no + 1, (Time) one);
			} else if (one instanceof java.sql.Date) {
				pre.setDate(no + 1, (java.sql.Date) one);
			} else {
				pre.setTimestamp(no + 1,
						new Timestamp(((Date) one).getTime()));
			}
		} else if (one instanceof byte[]) {
			pre.setBytes(no + 1, (byte[]) one);
		} else {
			// Any other type, such as Short or BigDecimal, is rejected with its 1-based parameter
			// index and class name.
			throw new IllegalArgumentException("指定パラメータ["
					+ (no + 1)
					+ "]の条件はオブジェクトが一致しません:" + one.getClass().getName());
		}
	}
}
