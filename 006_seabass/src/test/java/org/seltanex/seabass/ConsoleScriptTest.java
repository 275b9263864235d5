/*
 * Launches ConsoleScript as a separate JVM inside a scratch project folder and checks what it
 * prints. setUp writes a minimal set of conf files, an H2 database holding three item rows, one
 * library function and an empty Item model. Each test then either passes script files as arguments
 * for batch runs or writes lines to standard input for the interactive prompt. tearDown deletes
 * the folder.
 */
package org.seltanex.seabass;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ConsoleScript を利用者と同じく、プロジェクトフォルダで別プロセスとして起動.
 */
public class ConsoleScriptTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("console").toFile();
		// base.conf names the other conf files by base name, and each name listed here is written
		// below, with config=server pointing at server.conf.
		write("conf/base.conf", "[base-config]\nmime=mime\nmail=mail\npackages=packages\nusers=users\nconfig=server\n");
		write("conf/mime.conf", "[mime-type]\nhtml=text/html\n");
		write("conf/mail.conf", "[send-queue]\nflag=false\n");
		write("conf/packages.conf", "[import-package]\npackage=java.util\n");
		write("conf/users.conf", "[auth-users]\n");
		// The H2 file lives under the temp folder, and the same URL goes into server.conf so the
		// child process opens the rows inserted here.
		String url = "jdbc:h2:" + new File(dir, "db/test").getAbsolutePath();
		write("conf/server.conf", "[server]\ncompile=false\n[dbms]\nflag=true\nadapter=h2\ndriver=org.h2.Driver\nurl="
				+ url + "\nuser=sa\nmax=2\n");
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("create table item (id bigint primary key, name varchar(40))");
			// Starts at 4 so the ids it hands out follow the three rows inserted below.
			c.createStatement().execute("create sequence item_id_seq start with 4");
			PreparedStatement ps = c.prepareStatement("insert into item values (?, ?)");
			for (int i = 1; i <= 3; i++) {
				ps.setInt(1, i);
				ps.setString(2, "item" + i);
				ps.executeUpdate();
			}
		}
		write("lib/util.ms", "function twice(n) {\n\treturn n * 2;\n}\n");
		// An empty model file is what the tests rely on to call Item.count() and Item.save()
		// against the item table.
		write("model/ItemModel.ms", "");
	}

	@After
	public void tearDown() throws Exception {
		// Reverse order visits children before their parents, so each folder is already empty when
		// it is deleted.
		Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
				.forEach(File::delete);
	}

	private void write(String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private Process start(String... args) throws Exception {
		// Four fixed slots (java binary, -cp, this JVM's classpath, main class), followed by the
		// script arguments.
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = ConsoleScript.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging stderr lets assertions see error messages, and the working folder makes the
		// relative conf/ and lib/ paths resolve.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
	}

	private static String readAll(Process p) throws Exception {
		// Reads to the end of the stream before waiting, so a child that fills its output pipe
		// cannot stall waitFor.
		String ret = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return ret;
	}

	// 引数のファイルを1度だけ実行(print, lib関数, モデル).
	@Test(timeout = 60000)
	public void batch() throws Exception {
		write("a.ms", "println(\"twice:\" + twice(21));\n");
		write("b.ms", "println(\"items:\" + Item.count());\n");
		String out = readAll(start("a.ms", "b.ms"));
		assertTrue(out, out.contains("twice:42"));
		assertTrue(out, out.contains("items:3"));
	}

	// A batch's model work is committed; a batch that fails is rolled back.
	@Test(timeout = 60000)
	public void batchCommitsOrRollsBack() throws Exception {
		write("add.ms", "Item.save({name: \"b1\"});\n");
		write("bad.ms", "Item.save({name: \"b2\"});\nnoSuchFunction();\n");
		write("count.ms", "println(\"items:\" + Item.count());\n");
		// Three separate processes, so the count only sees what earlier runs committed: 3 rows
		// plus b1 gives 4, while b2 from the failing run is gone.
		readAll(start("add.ms"));
		readAll(start("bad.ms"));
		String out = readAll(start("count.ms"));
		assertTrue(out, out.contains("items:4"));
	}

	// スクリプトエラーはスクリプト名と行で報告.
	@Test(timeout = 60000)
	public void errorNameAndLine() throws Exception {
		write("bad.ms", "println(\"ok\");\nnoSuchFunction();\n");
		String out = readAll(start("bad.ms"));
		assertTrue(out, out.contains("noSuchFunction"));
		// 5行のprint定義 + initJS(1行) の後の2行目.
		assertTrue(out, out.contains("(console[bad.ms]#8)"));
	}

	// 行を評価し、!list !view !mem に答える.
	@Test(timeout = 60000)
	public void prompt() throws Exception {
		Process p = start();
		try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
			// A backslash at a line end continues the function onto the next line; with size 5,
			// add(1) should print 6.
			w.write("var size = 5\nfunction add(a) { \\\nreturn a + size; }\nadd(1)\n!list\n!view\n!mem\n!exit\n");
		}
		String out = readAll(p);
		assertTrue(out, out.contains("\n6"));
		assertTrue(out, out.contains("[add]"));
		assertTrue(out, out.contains("[size]"));
		assertTrue(out, out.contains("size : 5"));
		assertTrue(out, out.contains("total:"));
		assertTrue(out, out.contains("success exit"));
	}

	// lib ファイルの変更は !reload で反映.
	@Test(timeout = 60000)
	public void reloadAfterLibChange() throws Exception {
		Process p = start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
		w.write("twice(5)\n");
		w.flush();
		// Reads output up to the answer 10, so the lib file is rewritten only after the first call
		// has run against the old version.
		for (String s; (s = r.readLine()) != null && !s.startsWith("10");) {
		}
		write("lib/util.ms", "function twice(n) {\n\treturn n * 3;\n}\n");
		w.write("!reload\ntwice(5)\n!exit\n");
		w.close();
		StringBuilder out = new StringBuilder();
		for (String s; (s = r.readLine()) != null;) {
			out.append(s).append("\n");
		}
		p.waitFor();
		assertTrue(out.toString(), out.toString().contains("success reload"));
		// After the reload, twice(5) computes n * 3 and gives 15.
		assertTrue(out.toString(), out.toString().contains("\n15"));
	}
}
