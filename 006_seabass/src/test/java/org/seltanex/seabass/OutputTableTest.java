package org.seltanex.seabass;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * OutputTable run as users run it, in a project that Project made for Derby (embedded, so no server is needed).
 */
public class OutputTableTest {

	// table/ definitions printed as the configured database's DDL, all of them or the one named; without a
	// database it stops with its message.
	@Test(timeout = 120000)
	public void derbyProject() throws Exception {
		File dir = Files.createTempDirectory("otable").toFile();
		try {
			assertTrue(ProjectTest.run(dir, "Project", ProjectTest.HOME.getPath()).endsWith("exit=0"));
			// The first project has no database configured, so OutputTable stops with its message.
			assertTrue(ProjectTest.run(dir, "OutputTable").contains("データベース接続が無効です"));
			File db = new File(dir, "db");
			db.mkdirs();
			// A second project, in a subfolder, configured for Derby.
			assertTrue(ProjectTest.run(db, "Project", ProjectTest.HOME.getPath(), "derby").endsWith("exit=0"));
			Files.write(new File(db, "table/shop.conf").toPath(), ("[item]\nname = char, not null\n"
					+ "[customer]\nmail = char, unique\n").getBytes("UTF8"));
			String out = ProjectTest.run(db, "OutputTable");
			// "char, not null" becomes VARCHAR(255) NOT NULL, and an id column is generated for
			// each table.
			assertTrue(out, out.endsWith("exit=0") && out.contains("create table item(id BIGINT NOT NULL GENERATED")
					&& out.contains("name VARCHAR(255) NOT NULL")
					&& out.contains("create table customer("));
			out = ProjectTest.run(db, "OutputTable", "customer");
			// Naming one table prints only that table.
			assertTrue(out, out.contains("create table customer(") && !out.contains("create table item("));
		} finally {
			ProjectTest.delete(dir);
		}
	}
}
