/*
 * Builds projects with the Project main, runs them through their sh launch scripts and talks to
 * the server over raw sockets. project() creates the folder and moves both ports onto free local
 * ports. start() waits for the startup marker in server.log, get() sends one HTTP/1.1 request, and
 * stop() uses the script's stop command. The model tests run one page script against Derby,
 * PostgreSQL or MariaDB: they first create tables from OutputTable's DDL, then count rows directly
 * over JDBC.
 */
package org.seltanex.seabass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Projects that Project made, run through their launch scripts (sh seabass, sh sscript) with the install's lib/
 * and the project's jar/.
 */
public class ProjectServerTest {
	/**
	 * The JVM's process id in the name keeps simultaneous test runs from sharing one database on
	 * the same server.
	 */
	private static final String DB = "seabass_project_" + ProcessHandle.current().pid();

	/** Where this JVM's Derby writes its log (no derby.log in the working folder). */
	public static final OutputStream DERBY_LOG = OutputStream.nullOutputStream();

	private File dir;
	private Process server;
	private int port;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("server").toFile();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) {
			// A server still running after a failed test is killed before the folder under it is
			// deleted.
			server.destroyForcibly().waitFor();
		}
		ProjectTest.delete(dir);
	}

	// sscript runs a script (it and the server share dbm/, so not at the same time); seabass serves the default
	// page; "seabass stop" ends the server.
	@Test(timeout = 120000)
	public void launchScripts() throws Exception {
		project();
		write("hello.ms", "println(\"sum:\" + (20 + 22));\n");
		Process p = sh("sscript", "hello.ms").start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("sum:42") && p.waitFor() == 0);
		start();
		String page = get("/");
		assertTrue(page, page.startsWith("HTTP/1.1 200") && page.contains("<h1>seabass</h1>"));
		stop();
	}

	// [startup] script = Hello runs startup/HelloStartup.ms at start and HelloShutdown.ms at stop.
	@Test(timeout = 120000)
	public void startupScripts() throws Exception {
		project();
		File conf = new File(dir, "conf/seabass.conf");
		// Uncommenting the sample line in the generated conf turns on the Hello startup and
		// shutdown pair.
		write("conf/seabass.conf", read(conf).replace("# script = name", "script = Hello"));
		write("startup/HelloStartup.ms", "new java.io.File(\"started\").createNewFile();\n");
		write("startup/HelloShutdown.ms", "new java.io.File(\"stopped\").createNewFile();\n");
		start();
		// start() returns only after the startup marker appears, so the file made by
		// HelloStartup.ms must already exist here.
		assertTrue(new File(dir, "started").isFile());
		assertFalse(new File(dir, "stopped").exists());
		stop();
		assertTrue(new File(dir, "stopped").isFile());
	}

	@Test(timeout = 120000)
	public void modelPagesOnDerby() throws Exception {
		project("derby");
		// Sends Derby's error stream to DERBY_LOG, a null stream, by naming the static field as
		// Class.field.
		System.setProperty("derby.stream.error.field", ProjectServerTest.class.getName() + ".DERBY_LOG");
		String url = "jdbc:derby:" + new File(dir, "derby").getAbsolutePath();
		// The first connect creates the database, and the shutdown after it releases the files so
		// the server process can open them.
		createTables(url + ";create=true", null);
		derbyShutdown(url);
		modelPages();
		try (Connection c = DriverManager.getConnection(url)) {
			// Of the names apple, lost and plum, the rollback, rename and delete in modelPages
			// leave only pear, so one row.
			assertEquals(1, count(c));
		}
		derbyShutdown(url);
	}

	@Test(timeout = 120000)
	public void modelPagesOnPostgreSql() throws Exception {
		modelPagesOn("jdbc:postgresql://127.0.0.1:5432/", "postgres", "postgres", "postgre", "localhost:5432/seabass",
				" with (force)");
	}

	@Test(timeout = 120000)
	public void modelPagesOnMariaDb() throws Exception {
		modelPagesOn("jdbc:mariadb://127.0.0.1:3306/", "", "root", "mysql", "localhost:3306/seabass", "");
	}

	// A database of its own on the local server, named in the project's record.conf.
	private void modelPagesOn(String server, String adminDb, String user, String option, String url, String force)
			throws Exception {
		// Created while connected to an admin database: postgres for PostgreSQL, and no database
		// name for MariaDB.
		sql(server + adminDb, user, "create database " + DB);
		try {
			project(option);
			write("conf/record.conf", read(new File(dir, "conf/record.conf")).replace(url,
					server.substring(server.indexOf("//") + 2) + DB));
			createTables(server + DB, user);
			modelPages();
			try (Connection c = DriverManager.getConnection(server + DB, user, "")) {
				assertEquals(1, count(c));
			}
		} finally {
			// For PostgreSQL the suffix is with (force), so open connections do not block the
			// drop.
			sql(server + adminDb, user, "drop database if exists " + DB + force);
		}
	}

	// A page inserts, finds, updates and deletes through the Item model: committed at the end of the request,
	// rolled back on an error.
	private void modelPages() throws Exception {
		write("model/ItemModel.ms", "");
		write("application/item.ms", "var op = String(getRequestParam(\"op\", 0)), name = getRequestParam(\"name\", 0);\n"
				+ "if (op == \"add\" || op == \"fail\") {\n\tItem.save({name: name});\n}\n"
				+ "if (op == \"fail\") {\n\tnoSuchFunction();\n}\n"
				+ "if (op == \"ren\") {\n\tItem.update(\"name = ? where name = ?\", [getRequestParam(\"to\", 0), name]);\n}\n"
				+ "if (op == \"del\") {\n\tItem.remove(\"where name = ?\", [name]);\n}\n"
				+ "var l = Item.find(\"order by name\"), s = [];\n"
				+ "for (var i = 0; i < l.size(); i++) {\n\ts.push(l.get(i).get(\"name\"));\n}\n"
				+ "httpPrint(\"items:\" + s.join(\",\") + \";\");\n");
		start();
		String r = get("/item.ms?op=add&name=apple");
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("items:apple;"));
		// The fail request saves lost and then errors; the non-200 answer and the next listing
		// without lost show the rollback.
		assertFalse(get("/item.ms?op=fail&name=lost").startsWith("HTTP/1.1 200"));
		assertTrue(get("/item.ms?op=add&name=plum").contains("items:apple,plum;"));
		assertTrue(get("/item.ms?op=ren&name=apple&to=pear").contains("items:pear,plum;"));
		assertTrue(get("/item.ms?op=del&name=plum").contains("items:pear;"));
		stop();
	}

	// Runs the create statements that OutputTable prints for table/item.conf.
	private void createTables(String url, String user) throws Exception {
		write("table/item.conf", "[item]\nname = char, not null\n");
		String ddl = ProjectTest.run(dir, "OutputTable");
		try (Connection c = DriverManager.getConnection(url, user, "")) {
			// Runs only lines starting with create, with any trailing semicolon stripped before
			// execute.
			for (String s : ddl.split("\n")) {
				if ((s = s.trim()).startsWith("create ")) {
					c.createStatement().execute(s.endsWith(";") ? s.substring(0, s.length() - 1) : s);
				}
			}
		}
	}

	private static int count(Connection c) throws Exception {
		try (ResultSet rs = c.createStatement().executeQuery("select count(*) from item")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void derbyShutdown(String url) {
		try {
			DriverManager.getConnection(url + ";shutdown=true");
		} catch (SQLException e) {
			// Derby reports a finished shutdown as an exception.
		}
	}

	private static void sql(String url, String user, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, user, "")) {
			c.createStatement().execute(sql);
		}
	}

	// A project (with the database named, if any) on free ports of 127.0.0.1.
	private void project(String... db) throws Exception {
		// The install folder comes first, followed by the optional database option.
		String[] args = new String[db.length + 1];
		args[0] = ProjectTest.HOME.getPath();
		System.arraycopy(db, 0, args, 1, db.length);
		assertTrue(ProjectTest.run(dir, "Project", args).endsWith("exit=0"));
		int down;
		// Binding to port 0 picks free ports, and the sockets close when the try ends so the
		// server can bind them afterward.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			down = b.getLocalPort();
		}
		File conf = new File(dir, "conf/seabass.conf");
		// Replaces the generated defaults 3333 and 3334 and uncomments the server-address line.
		write("conf/seabass.conf", read(conf).replace("server-port = 3333", "server-port = " + port)
				.replace("shutdown-port = 3334", "shutdown-port = " + down).replace("# server-address", "server-address"));
	}

	private void start() throws Exception {
		server = sh("seabass").redirectOutput(new File(dir, "server.log")).start();
		File log = new File(dir, "server.log");
		// Polls every 100 ms for up to 600 tries, about a minute, and stops early if the server
		// dies; on timeout or death the log becomes the failure message.
		for (int i = 0; i < 600 && server.isAlive(); i++) {
			if (log.isFile() && read(log).contains("startup....[END")) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(read(log));
	}

	private void stop() throws Exception {
		// The stop command must exit 0, and the server must then end within 30 seconds.
		assertEquals(0, sh("seabass", "stop").redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
	}

	private String get(String path) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			// Connection: close makes the server end the stream, so readAllBytes returns the
			// status line, headers and body together.
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n")
					.getBytes("UTF8"));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private ProcessBuilder sh(String... args) {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "sh";
		System.arraycopy(args, 0, cmd, 1, args.length);
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private void write(String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
