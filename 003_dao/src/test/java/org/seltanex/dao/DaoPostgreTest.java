/*
 * Prepares DaoTestBase through init against a PostgreSQL database created for this process and
 * dropped after the class. It adds one test in which two sessions save the same row version at
 * once. The database is created and dropped over a separate admin connection. The test then uses
 * its own connection to watch pg_locks, so the order of the two competing updates is forced rather
 * than left to timing.
 */
package org.seltanex.dao;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PostgreSQL(127.0.0.1:5432)でのテスト. テスト用のデータベースを作成し、最後に削除.
 */
public class DaoPostgreTest extends DaoTestBase {
	/**
	 * The process id in the name keeps parallel runs from sharing a database.
	 */
	static final String DB = "dao_test_" + ProcessHandle.current().pid();

	/**
	 * Connects to the postgres database, because a database cannot be created or dropped while
	 * connected to it.
	 */
	static void sql(String sql) throws Exception {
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
		// "with (force)" ends any sessions still connected, so the drop does not fail on them.
		sql("drop database if exists " + DB + " with (force)");
	}

	// Two saves from version 1: the second waits for the first one's row lock and then updates no row.
	@Test(timeout = 30000)
	public void concurrentSavesOfOneVersion() throws Exception {
		Long id = item("a", 100, null);
		s.getRecord().commit();
		DaoSession other = DaoSessionFactory.getInstance().getDaoSession();
		DAO.save(s, "Item", true, map("id", id, "price", 110, "optimisticLockVersion", 1L));
		FutureTask<Object> later = new FutureTask<Object>(
			() -> DAO.save(other, "Item", true, map("id", id, "price", 120, "optimisticLockVersion", 1L)));
		new Thread(later).start();
		// Polls every 50 ms until a lock is waiting, which means the second save is blocked on the
		// first's row lock. Only then does the first save commit, so the second always runs after
		// it.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "")) {
			ResultSet rs;
			do {
				Thread.sleep(50);
				rs = c.createStatement().executeQuery("select count(*) from pg_locks where not granted");
				rs.next();
			} while (rs.getInt(1) == 0);
		}
		s.getRecord().commit();
		try {
			later.get();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof OptimisticLockException);
		} finally {
			// The second session is rolled back, closed and cleared whatever the outcome, so its
			// connection holds no open transaction.
			other.getRecord().rollback();
			other.getRecord().close();
			other.clear();
		}
		// Only the first save's price, 110, was stored.
		assertEquals(1, DAO.count(s, "Item", "where price = ?", 110));
	}
}
