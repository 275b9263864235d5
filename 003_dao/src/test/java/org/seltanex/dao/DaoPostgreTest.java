package org.seltanex.dao;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * PostgreSQL(127.0.0.1:5432)でのテスト. テスト用のデータベースを作成し、最後に削除.
 */
public class DaoPostgreTest extends DaoTestBase {
	static final String DB = "dao_test_" + ProcessHandle.current().pid();

	static void sql(String sql) throws Exception {
		// Connects to the postgres database, since a database cannot be created or dropped over a
		// connection to itself.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
			c.createStatement().execute(sql);
		}
	}

	@BeforeClass
	public static void setup() throws Exception {
		sql("create database " + DB);
		init("adapter = postgresql\ndriver = org.postgresql.Driver\nurl = jdbc:postgresql://127.0.0.1:5432/" + DB
			+ "\nuser = postgres\nchecksql = select 1\n");
	}

	@AfterClass
	public static void drop() throws Exception {
		// "with (force)" ends sessions still held by the pool, which would otherwise block the
		// drop.
		sql("drop database if exists " + DB + " with (force)");
	}
}
