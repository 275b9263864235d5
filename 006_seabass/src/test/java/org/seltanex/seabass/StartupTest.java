/*
 * Starts the real server as a separate JVM in a temporary project folder, sends raw HTTP and HTTPS
 * requests over sockets, and stops it with the Shutdown program. start writes the conf, public,
 * error and application files and makes a PKCS12 key pair with keytool for the SSL port. It then
 * launches Startup and waits for the log line marking the end of startup, and stop runs Shutdown
 * and deletes the folder. Most tests share that one server through the static fields. The
 * plain-mode test builds, starts and stops its own project backed by an H2 database. request sends
 * a single request with Connection: close and reads until the server closes, so every answer it
 * returns is complete.
 */
package org.seltanex.seabass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server as users run it: Startup in a project folder, HTTP requests on its ports, then Shutdown.
 */
public class StartupTest {

	private static File dir;
	private static Process server;
	/**
	 * Plain HTTP, SSL and shutdown ports, filled from freePorts and written into server.conf by
	 * project.
	 */
	private static int port;
	private static int sslPort;
	private static int downPort;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("seabass-httpd").toFile();
		int[] p = freePorts();
		port = p[0];
		sslPort = p[1];
		downPort = p[2];
		project(dir, port, sslPort, downPort);
		write(dir, "public/hello.txt", "hello");
		write(dir, "public/secret/x.txt", "secret");
		write(dir, "public/deny/x.txt", "denied");
		write(dir, "error/sub/404.html", "sub404");
		// This users.conf replaces the empty one that project wrote, so it must come after the
		// project call.
		write(dir, "conf/users.conf", "[auth-users]\nalice=wonder\n");
		write(dir, "conf/access.conf", "[access]\nurl=/deny/\nmask=10.0.0.0/8\n");
		write(dir, "application/auth.conf", "[/secret/]\ntype=Basic\nrealm=test\nuser=alice\n");
		write(dir, "application/params.ms", "httpPrint(\"ms:\" + getRequestParam(\"a\", 0) + getRequestParam(\"b\", 0));");
		write(dir, "application/page.mhtml", "<html><body>mhtml: <%= getRequestParam(\"a\", 0) %> !</body></html>\n");
		write(dir, "application/echoAjax.ms", "httpPrint(\"ajax:\" + getRequestParam(\"a\", 0));");
		write(dir, "application/echoFilter.ms", "httpPrint(\"filter:\" + getRequestParam(\"a\", 0));");
		// The counter lives in the script session, so a second request carrying the session cookie
		// sees n=2.
		write(dir, "application/count.ms", "var n = _$script$session.getElement(\"n\");\n"
				+ "n = (n == null) ? 1 : Number(n) + 1;\n_$script$session.setElement(\"n\", String(n));\nhttpPrint(\"n=\" + n);");
		// Both scripts reach the same comet manager. cometWait registers its request under group
		// g, and cometSend sends parameter m to that group and prints what send returns.
		String comet = "Packages.org.seltanex.manager.GlobalManager.getValue(\"COMET_MANAGER\")";
		write(dir, "application/cometWait.ms", comet + ".add(\"g\", _$script$request);");
		write(dir, "application/cometSend.ms", "httpPrint(\"sent=\" + " + comet
				+ ".send(\"g\", \"text/plain\", getRequestParam(\"m\", 0)));");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		// keytool runs in the project folder and writes conf/ks.p12, the keystore that server.conf
		// names for the SSL port. It must exit with 0 before the server is started.
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-dname",
				"CN=localhost", "-validity", "2", "-keystore", "conf/ks.p12", "-storetype", "PKCS12", "-storepass",
				"secret1", "-keypass", "secret1").directory(dir).redirectErrorStream(true).start().waitFor());
		// Startup's output is appended to server.log, which waitLog polls for the end of startup.
		server = java(dir, "Startup", "o");
		waitLog(dir, "startup....[END");
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			if (server != null) {
				// Shutdown must exit with 0 and the server must then end within 30 s. The finally
				// block kills the process in any case and removes the folder.
				assertEquals(0, java(dir, "Shutdown").waitFor());
				assertTrue("server process ends", server.waitFor(30, TimeUnit.SECONDS));
			}
		} finally {
			if (server != null) {
				server.destroyForcibly();
			}
			ProjectTest.delete(dir);
		}
	}

	@Test
	public void publicFileWithMimeType() throws Exception {
		String r = request(port, "GET /hello.txt HTTP/1.1\r\n", null);
		// The whole answer is the assertion message, so a failure shows exactly what the server
		// sent.
		assertTrue(r, r.startsWith("HTTP/1.1 200"));
		assertTrue(r, r.contains("Content-Type: text/plain"));
		assertTrue(r, r.endsWith("\r\n\r\nhello"));
		r = request(port, "GET /@js/ref?ref=hello&mime=text/html HTTP/1.1\r\n", null);
		assertTrue(r, r.contains("Content-Type: text/plain") && r.endsWith("\r\n\r\nhello"));
	}

	@Test
	public void scriptPagesPrintParameters() throws Exception {
		// %41 is percent-decoded before the script reads it, so b prints as A. The POST sends the
		// parameters as a form body instead of a query.
		assertTrue(request(port, "GET /params.ms?a=1&b=%41 HTTP/1.1\r\n", null).contains("ms:1A"));
		assertTrue(request(port, "POST /params.ms HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n",
				"a=2&b=x").contains("ms:2x"));
		String r = request(port, "GET /page.mhtml?a=3 HTTP/1.1\r\n", null);
		assertTrue(r, r.contains("mhtml: 3 !</body>") && r.contains("Content-Type: text/html"));
	}

	@Test
	public void ajaxAndFilterScripts() throws Exception {
		assertTrue(request(port, "GET /echoAjax.ms?a=4 HTTP/1.1\r\n", null).contains("ajax:4"));
		assertTrue(request(port, "GET /echoFilter.ms?a=5 HTTP/1.1\r\n", null).contains("filter:5"));
	}

	@Test
	public void missingPageGivesErrorPage() throws Exception {
		String r = request(port, "GET /nothing.html HTTP/1.1\r\n", null);
		// For a path with no matching error page, the 404 answer contains the requested URL.
		assertTrue(r, r.startsWith("HTTP/1.1 404") && r.contains("/nothing.html"));
		// error/sub/404.html serves the URL's own folder and the folders below it.
		for (String url : new String[] { "/sub/nothing.html", "/sub/x/nothing.html" }) {
			r = request(port, "GET " + url + " HTTP/1.1\r\n", null);
			assertTrue(r, r.startsWith("HTTP/1.1 404") && r.endsWith("sub404"));
		}
	}

	@Test
	public void sessionKeptByCookie() throws Exception {
		String r = request(port, "GET /count.ms HTTP/1.1\r\n", null);
		assertTrue(r, r.contains("n=1"));
		// The cookie runs from its name to the next semicolon in the answer, and is sent back
		// as-is.
		int p = r.indexOf("seltanex-session=");
		String cookie = r.substring(p, r.indexOf(";", p));
		assertTrue(request(port, "GET /count.ms HTTP/1.1\r\nCookie: " + cookie + "\r\n", null).contains("n=2"));
	}

	@Test
	public void basicAuthProtectedPath() throws Exception {
		String r = request(port, "GET /secret/x.txt HTTP/1.1\r\n", null);
		assertTrue(r, r.startsWith("HTTP/1.1 401") && r.contains("WWW-Authenticate: Basic realm=\"test\""));
		// Basic needs no nonce, so each request can carry credentials at once. Of the two prepared
		// values, only the second may open the file.
		String bad = "Authorization: Basic YWxpY2U6d3Jvbmc=\r\n";
		assertTrue(request(port, "GET /secret/x.txt HTTP/1.1\r\n" + bad, null).startsWith("HTTP/1.1 401"));
		String good = "Authorization: Basic YWxpY2U6d29uZGVy\r\n";
		assertTrue(request(port, "GET /secret/x.txt HTTP/1.1\r\n" + good, null).endsWith("secret"));
	}

	@Test
	public void accessMaskRefusesPath() throws Exception {
		assertTrue(request(port, "GET /deny/x.txt HTTP/1.1\r\n", null).startsWith("HTTP/1.1 403"));
	}

	@Test
	public void keepAliveServesTwoRequestsOnOneConnection() throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// The 10 s read timeout stops a stalled server from hanging the test.
			s.setSoTimeout(10000);
			for (int i = 0; i < 2; i++) {
				// No Connection: close is sent, so the socket stays open between requests.
				// readHead stops at the blank line and readNBytes(5) takes exactly the body,
				// leaving the stream at the next answer.
				s.getOutputStream().write("GET /hello.txt HTTP/1.1\r\nHost: x\r\n\r\n".getBytes("UTF8"));
				String head = readHead(s.getInputStream());
				assertTrue(head, head.startsWith("HTTP/1.1 200") && head.contains("Connection: Keep-Alive"));
				assertEquals("hello", new String(s.getInputStream().readNBytes(5), "UTF8"));
			}
			// Left idle past its keep-alive time, the server closes the connection.
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	public void cometRequestAnsweredBySend() throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			// The request is left open, and its answer only comes once cometSend delivers a
			// message to group g.
			s.getOutputStream().write("GET /cometWait.ms HTTP/1.1\r\nHost: x\r\n\r\n".getBytes("UTF8"));
			String sent = "";
			// cometSend is retried every 100 ms, up to 50 times, until send reports 1, because the
			// waiting request may not be registered when the first send runs.
			for (int i = 0; i < 50 && !sent.contains("sent=1"); i++) {
				Thread.sleep(100);
				sent = request(port, "GET /cometSend.ms?m=wake HTTP/1.1\r\n", null);
			}
			assertTrue(sent, sent.contains("sent=1"));
			// readAllBytes returns once the server closes the comet connection after writing the
			// message as the body.
			String r = new String(s.getInputStream().readAllBytes(), "UTF8");
			assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\r\n\r\nwake"));
		}
	}

	@Test
	public void httpsOnSslPort() throws Exception {
		// The trust manager accepts any certificate, because the server's key pair is the one
		// keytool made in start.
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		// The server closes the connection after the answer, as it does on the plain port.
		try (Socket s = ctx.getSocketFactory().createSocket("127.0.0.1", sslPort)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write("GET /hello.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes("UTF8"));
			String r = new String(s.getInputStream().readAllBytes(), "UTF8");
			assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\r\n\r\nhello"));
		}
	}

	// Plain mode, with the users of a database table (H2) for Basic auth.
	@Test
	public void plainModeStartsAndShutdownEndsIt() throws Exception {
		File d = Files.createTempDirectory("seabass-plain").toFile();
		Process p = null;
		try {
			int[] ports = freePorts();
			project(d, ports[0], 0, ports[2]);
			String url = "jdbc:h2:" + new File(d, "db").getAbsolutePath();
			// The H2 file sits in the project folder, so deleting the folder removes the database
			// too. The table holds a single name and password row.
			try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
				st.execute("CREATE TABLE auth(name VARCHAR(20), pw VARCHAR(20))");
				st.execute("INSERT INTO auth VALUES('bob', 'builder')");
			}
			// base.conf is rewritten so that it names dbusers and a second config file db in place
			// of users.
			write(d, "conf/base.conf", "[base-config]\nmime=mime\nmail=mail\npackages=packages\ndbusers=dbusers\n"
					+ "config=server\nconfig=db\n");
			write(d, "conf/db.conf", "[dbms]\nflag=true\nadapter=h2\ndriver=org.h2.Driver\nurl=" + url
					+ "\nmax=2\nchecksql=select 1\n");
			write(d, "conf/dbusers.conf", "[db-auth-users]\ntable=auth\nuser=name\npasswd=pw\n");
			write(d, "application/auth.conf", "[/a/]\ntype=Basic\nrealm=db\n");
			write(d, "public/a/x.txt", "plain");
			p = java(d, "Startup");
			waitLog(d, "startup....[END");
			assertTrue(new String(Files.readAllBytes(new File(d, "server.log").toPath()), "UTF8")
					.contains("mode - compile"));
			// auth.conf lists no user for /a/, so a request without credentials gets 401. The
			// request with prepared credentials must then get the file.
			assertTrue(request(ports[0], "GET /a/x.txt HTTP/1.1\r\n", null).startsWith("HTTP/1.1 401"));
			String r = request(ports[0], "GET /a/x.txt HTTP/1.1\r\nAuthorization: Basic Ym9iOmJ1aWxkZXI=\r\n", null);
			assertTrue(r, r.endsWith("plain"));
			assertEquals(0, java(d, "Shutdown").waitFor());
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			assertFalse(p.isAlive());
		} finally {
			if (p != null) {
				p.destroyForcibly();
			}
			ProjectTest.delete(d);
		}
	}

	// A project folder with the conf files Startup reads.
	private static void project(File d, int http, int ssl, int down) throws Exception {
		write(d, "conf/base.conf", "[base-config]\nmime=mime\nmail=mail\npackages=packages\nusers=users\nconfig=server\n");
		// The ssl section always refers to conf/ks.p12, which only start creates.
		write(d, "conf/server.conf", "[server]\ncompile=false\nshutdown-port=" + down + "\n[net]\nserver-port=" + http
				+ "\nserver-address=127.0.0.1\n[ssl]\nport=" + ssl + "\nkeystore=conf/ks.p12\npassword=secret1\n"
				+ "keystore-type=PKCS12\n");
		write(d, "conf/mime.conf", "[mime-type]\ntxt=text/plain\nhtml=text/html\n");
		write(d, "conf/mail.conf", "[smtp]\n");
		write(d, "conf/packages.conf", "[import-package]\n");
		write(d, "conf/users.conf", "[auth-users]\n");
	}

	private static Process java(File d, String main, String... args) throws Exception {
		// Runs the given class of org.seltanex.seabass with the test's own class path. The project
		// folder is the working directory, so relative conf paths resolve there.
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "org.seltanex.seabass." + main;
		System.arraycopy(args, 0, cmd, 4, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(d).redirectErrorStream(true);
		// Startup writes to server.log and any other class to shutdown.log. Both are appended,
		// with stderr merged in.
		return pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(d, main.equals("Startup") ? "server.log"
				: "shutdown.log"))).start();
	}

	private static void waitLog(File d, String text) throws Exception {
		File log = new File(d, "server.log");
		// Polls every 100 ms up to 600 times, about a minute, then fails with the log's contents.
		for (int i = 0; i < 600; i++) {
			if (log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF8").contains(text)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("server did not start: " + new String(Files.readAllBytes(log.toPath()), "UTF8"));
	}

	// Sends one request that asks the server to close, and returns the whole answer.
	private static String request(int p, String head, String body) throws Exception {
		try (Socket s = new Socket("127.0.0.1", p)) {
			s.setSoTimeout(10000);
			byte[] b = (body == null) ? new byte[0] : body.getBytes("UTF8");
			OutputStream out = s.getOutputStream();
			// Content-Length is always sent, 0 when there is no body. Connection: close makes the
			// server end the connection, which lets readAllBytes return.
			out.write((head + "Host: x\r\nConnection: close\r\nContent-Length: " + b.length + "\r\n\r\n")
					.getBytes("UTF8"));
			out.write(b);
			out.flush();
			return new String(s.getInputStream().readAllBytes(), "UTF8");
		}
	}

	private static String readHead(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int d;
		// Reads one byte at a time and stops at the first blank line, so no body bytes are
		// consumed.
		while ((d = in.read()) != -1) {
			buf.write(d);
			if (buf.toString("UTF8").endsWith("\r\n\r\n")) {
				break;
			}
		}
		return buf.toString("UTF8");
	}

	private static int[] freePorts() throws Exception {
		// The three sockets are open together, so the three ports differ. They are closed on
		// return, leaving the ports free for the server to bind.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0);
				ServerSocket c = new ServerSocket(0)) {
			return new int[] { a.getLocalPort(), b.getLocalPort(), c.getLocalPort() };
		}
	}

	private static void write(File d, String name, String text) throws Exception {
		File f = new File(d, name);
		// Creates missing parent folders, such as public/secret for public/secret/x.txt.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
