package org.seltanex.seabass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seltanex.seabass.conf.BaseConfig;
import org.seltanex.seabass.conf.IniFile;

/**
 * Project (mproj) run as users run it: its own process in an empty folder, from the install folder that the build
 * lays out before the tests.
 */
public class ProjectTest {
	/** The install folder: seabass/ beside the build's test-classes. */
	static final File HOME;
	static {
		// The code source of this class is the build's test-classes folder; seabass/ sits beside
		// it in the same parent.
		try {
			HOME = new File(new File(ProjectTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getParentFile(), "seabass");
		} catch (Exception e) {
			// A static initializer cannot throw a checked exception, so a failure here stops the
			// class from loading and every test in it errors out.
			throw new IllegalStateException(e);
		}
	}

	private File dir;

	@Before
	public void setUp() throws Exception {
		// A new temporary folder for each test, so Project always starts in an empty folder;
		// tearDown removes it.
		dir = Files.createTempDirectory("project").toFile();
	}

	@After
	public void tearDown() throws Exception {
		delete(dir);
	}

	// No database: the folders, conf/ with every file base.conf names, the dbms off, the page, the launch scripts.
	@Test(timeout = 60000)
	public void noDatabase() throws Exception {
		// run appends "exit=code" after all output, so endsWith("exit=0") checks the exit code and
		// nothing else.
		String out = run(dir, "Project", HOME.getPath());
		assertTrue(out, out.endsWith("exit=0"));
		for (String d : new String[] { "model", "lib", "jar", "log", "table", "error", "template", "public/img",
				"public/css", "public/js", "startup", "cron", "taglib", "report", "application" }) {
			assertTrue(d, new File(dir, d).isDirectory());
		}
		assertTrue(new File(dir, "public/index.html").isFile());
		assertTrue(new File(dir, "seabass").isFile() && new File(dir, "sscript").isFile());
		// Without a database Project copies no driver, so jar/ stays empty.
		assertEquals(0, new File(dir, "jar").list().length);
		BaseConfig base = new BaseConfig();
		base.open(new File(dir, "conf/base.conf").getPath());
		for (String name : new String[] { base.getMimes(), base.getMail(), base.getPackages() }) {
			assertTrue(name, new File(dir, "conf/" + name + ".conf").isFile());
		}
		// The keys may come from any config that base.conf lists, merged the way config() merges
		// them.
		IniFile conf = config(dir);
		assertNotNull(conf.getBoolean("server", "compile", 0));
		assertTrue(conf.getNumber("server", "shutdown-port", 0) > 0);
		assertFalse(conf.getBoolean("dbms", "flag", 0));
	}

	// Each database: its record.conf and a driver in jar/ that holds the driver class record.conf names.
	@Test(timeout = 60000)
	public void databases() throws Exception {
		// Each pair is the argument given to Project and the adapter expected in [dbms]; for
		// example "postgre" must give "postgresql".
		String[][] dbs = { { "derby", "derby" }, { "postgre", "postgresql" }, { "MySQL", "mysql" } };
		for (String[] db : dbs) {
			File d = new File(dir, db[0]);
			d.mkdirs();
			String out = run(d, "Project", HOME.getPath(), db[0]);
			assertTrue(out, out.endsWith("exit=0"));
			IniFile conf = config(d);
			assertTrue(conf.getBoolean("dbms", "flag", 0));
			assertEquals(db[1], conf.get("dbms", "adapter", 0));
			File[] jars = new File(d, "jar").listFiles();
			URL[] urls = new URL[jars.length];
			for (int i = 0; i < jars.length; i++) {
				urls[i] = jars[i].toURI().toURL();
			}
			// With the platform loader as parent, the test's own class path is left out, so the
			// driver class must come from the jars in jar/. The false argument loads the class
			// without initializing it.
			try (URLClassLoader cl = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
				assertNotNull(Class.forName(conf.get("dbms", "driver", 0), false, cl));
			}
		}
	}

	// help prints the usage and makes nothing; no install folder is an error that makes nothing.
	@Test(timeout = 60000)
	public void helpAndMissingInstallFolder() throws Exception {
		String out = run(dir, "Project", HOME.getPath(), "help");
		assertTrue(out, out.contains("derby") && out.contains("postgre") && out.endsWith("exit=0"));
		// With no arguments there is no install folder, so Project must fail with
		// IllegalArgumentException.
		out = run(dir, "Project");
		assertTrue(out, out.contains("IllegalArgumentException") && !out.endsWith("exit=0"));
		// Both runs share the folder, so this checks that neither help nor the error created
		// anything.
		assertEquals(0, dir.list().length);
	}

	/** Merges the configs that base.conf lists, as the server does. */
	static IniFile config(File d) throws Exception {
		BaseConfig base = new BaseConfig();
		base.open(new File(d, "conf/base.conf").getPath());
		IniFile ret = new IniFile();
		// The configs are added in the order base.conf lists them.
		for (int i = 0; i < base.size(); i++) {
			ret.addOpen(new File(d, "conf/" + base.getConfig(i) + ".conf").getPath());
		}
		return ret;
	}

	/** Runs a main of this package in its own process in folder d; returns its output and "exit=code". */
	static String run(File d, String main, String... args) throws Exception {
		// Four fixed slots (java, -cp, class path, main class), with the arguments after them.
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path") + File.pathSeparator + new File(d, "jar/*").getPath();
		cmd[3] = "org.seltanex.seabass." + main;
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Errors go into the same stream, so exception text ends up in the returned string. The
		// output is read to its end before waitFor, so a child that fills the pipe cannot block.
		Process p = new ProcessBuilder(cmd).directory(d).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return out + "exit=" + p.waitFor();
	}

	/** Makes a project in d with its server and shutdown ports on free ports of 127.0.0.1; returns the server port. */
	static int project(File d) throws Exception {
		assertTrue(run(d, "Project", HOME.getPath()).endsWith("exit=0"));
		int port, down;
		// Both sockets are open at the same time, so the two ports differ.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			down = b.getLocalPort();
		}
		File conf = new File(d, "conf/seabass.conf");
		String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
		// The replacements match the exact lines Project writes to seabass.conf. If those lines
		// change, nothing is replaced and the server keeps the ports written there.
		Files.write(conf.toPath(), text.replace("server-port = 3333", "server-port = " + port)
				.replace("shutdown-port = 3334", "shutdown-port = " + down).replace("# server-address", "server-address")
				.getBytes(StandardCharsets.UTF_8));
		return port;
	}

	/** Starts the server with sh seabass in folder d and waits until it serves. */
	static Process startServer(File d) throws Exception {
		File log = new File(d, "server.log");
		Process server = new ProcessBuilder("sh", "seabass").directory(d).redirectErrorStream(true).redirectOutput(log)
				.start();
		// Up to 600 polls of 100 ms, about 60 s. The loop stops early if the process dies.
		for (int i = 0; i < 600 && server.isAlive(); i++) {
			if (log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
					.contains("startup....[END")) {
				return server;
			}
			Thread.sleep(100);
		}
		// The failure carries the log, so a failed start shows the server's own output.
		throw new AssertionError(log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "");
	}

	/** Stops the server with sh seabass stop (forcibly after 30 s) and removes folder d. */
	static void stopServer(File d, Process server) throws Exception {
		if (server != null) {
			new ProcessBuilder("sh", "seabass", "stop").directory(d).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			// The stop command has already finished here; this waits up to 30 s more for the
			// server itself to end.
			if (!server.waitFor(30, TimeUnit.SECONDS)) {
				server.destroyForcibly().waitFor();
			}
		}
		// The folder is removed even when no server was started.
		delete(d);
	}

	/** One GET with Connection: close; returns the whole answer. */
	static String get(int port, String path) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			// Connection: close makes the server close after its answer, so readAllBytes returns
			// at end of stream. The 10 s timeout bounds a read that never ends.
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void delete(File f) throws Exception {
		// Reverse order puts each file before the folder that holds it, so every folder is empty
		// by the time it is deleted. The result of File::delete is ignored.
		Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
				.forEach(File::delete);
	}
}
