/*
 * Runs every DaoTestBase test against an in-memory derby database that is created on the first
 * connection.
 */
package org.seltanex.dao;

import java.io.OutputStream;

import org.junit.BeforeClass;

/**
 * 組み込みDerby(メモリDB)でのテスト.
 */
public class DaoDerbyTest extends DaoTestBase {
	/** derby.logを作らないためのログ出力先. */
	public static final OutputStream LOG = OutputStream.nullOutputStream();

	@BeforeClass
	public static void setup() throws Exception {
		// Points derby's error log at the discarding LOG stream before init connects, so no log
		// file is written.
		System.setProperty("derby.stream.error.field", DaoDerbyTest.class.getName() + ".LOG");
		init("adapter = derby\ndriver = org.apache.derby.iapi.jdbc.AutoloadedDriver\n"
			+ "url = jdbc:derby:memory:daotest;create=true\nchecksql = values 1\n");
	}
}
