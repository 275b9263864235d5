/*
 * Runs the DaoTestBase tests against an in-memory h2 database kept open between connections, and
 * adds a check of ParseSQL's tokenizer.
 */
package org.seltanex.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.seltanex.dao.dbms.ParseSQL;

/**
 * 組み込みH2(メモリDB)でのテスト.
 */
public class DaoH2Test extends DaoTestBase {
	@BeforeClass
	public static void setup() throws Exception {
		init("adapter = h2\ndriver = org.h2.Driver\nurl = jdbc:h2:mem:daotest;DB_CLOSE_DELAY=-1\n"
			+ "checksql = select 1\n");
	}

	@Test
	public void parseSqlMain() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// ParseSQL.main prints to System.out, so its output is captured here and restored in
		// finally even if main throws.
		System.setOut(new PrintStream(b, true));
		try {
			ParseSQL.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Carriage returns are removed so the check holds with either line-ending style.
		assertTrue(b.toString().replace("\r", "").startsWith("select\n*\nfrom\ntest\nwhere\na\n<\n?\n;"));
		assertEquals("[name, >, 'a', and, x, =, 1]", ParseSQL.parse("name>'a' and x=1").toString());
	}
}
