/*
 * Runs the DaoTestBase tests with the mysql adapter and a mariadb JDBC driver on a local server.
 * They run inside a database that is created before the tests and dropped after them.
 */
package org.seltanex.dao;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * MariaDB(127.0.0.1:3306, adapter mysql)でのテスト. テスト用のデータベースを作成し、最後に削除.
 */
public class DaoMariaDbTest extends DaoTestBase {
	/**
	 * The process id in the name keeps concurrent runs from sharing one database.
	 */
	static final String DB = "dao_test_" + ProcessHandle.current().pid();

	/**
	 * The connection names no database, so it can create and drop one.
	 */
	static void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
			c.createStatement().execute(sql);
		}
	}

	@BeforeClass
	public static void setup() throws Exception {
		sql("create database " + DB);
		init("adapter = mysql\ndriver = org.mariadb.jdbc.Driver\nurl = jdbc:mariadb://127.0.0.1:3306/" + DB
			+ "\nuser = root\nchecksql = select 1\n");
	}

	@AfterClass
	public static void drop() throws Exception {
		sql("drop database if exists " + DB);
	}
}
