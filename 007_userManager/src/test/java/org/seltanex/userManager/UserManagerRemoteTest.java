/*
 * Runs the user manager end to end in a separate JVM and drives it through its client classes.
 * Setup copies the dist tree into a temp directory, writes the config files, a self-signed
 * keystore and two scripts, then starts Startup and polls its log until startup finishes. An
 * in-process SMTP server receives the mail one script sends. The static fields are filled once in
 * start and read by every test. Teardown runs Shutdown, and its finally block always removes the
 * registered key, stops SMTP and deletes the directory.
 */
package org.seltanex.userManager;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.Seabass32Key;
import org.seltanex.userManager.client.UserManagerService;
import org.seltanex.userManager.client.UserManagerService32;
import org.seltanex.util.Drand48Random;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The user manager as users run it: a project with 007's dist files, started by Startup, used by the clients.
 */
public class UserManagerRemoteTest {
	/**
	 * Temp project root, and the working directory of every child process, so the relative paths
	 * in the config resolve under it.
	 */
	private static File dir;
	/**
	 * Stays null if start fails before launching Startup; stop checks this.
	 */
	private static Process server;
	private static String host;
	private static int sslPort;
	/**
	 * The port is only known after start, so mail.conf is written after the server is up.
	 */
	private static GreenMail green;

	@BeforeClass
	public static void start() throws Exception {
		green = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		green.start();
		dir = Files.createTempDirectory("seabass-um").toFile();
		int port, down;
		// The three sockets are open at the same time, so the three ports differ; they close at
		// the end of the try so the server can bind them.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket c = new ServerSocket(0)) {
			port = a.getLocalPort();
			down = b.getLocalPort();
			sslPort = c.getLocalPort();
		}
		host = "http://127.0.0.1:" + port + "/any/path";
		// Relative to the test JVM's working directory, so the tests must run from the folder that
		// holds 007_userManager.
		Path dist = new File("007_userManager/dist").toPath();
		try (Stream<Path> s = Files.walk(dist)) {
			// Casting the method reference to Iterable lets a for-each walk the stream; only
			// regular files are copied, and write creates their parent directories.
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
				write(dist.relativize(p).toString(), new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
			}
		}
		// Names the other conf files by base name, such as config=server for server.conf below.
		write("conf/base.conf", "[base-config]\nmime=mime\nmail=mail\npackages=packages\nusers=users\nconfig=server\n");
		write("conf/server.conf", "[server]\ncompile=false\nshutdown-port=" + down + "\n[net]\nserver-port=" + port
				+ "\nserver-address=127.0.0.1\nmax-pool=2\n[ssl]\nport=" + sslPort + "\nkeystore=conf/ks.p12\npassword=secret1\n");
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-keystore",
				"conf/ks.p12", "-storetype", "PKCS12", "-storepass", "secret1", "-keypass", "secret1").directory(dir)
				.redirectErrorStream(true).start().waitFor());
		write("conf/mime.conf", "[mime-type]\ntxt=text/plain\n");
		write("conf/mail.conf", "[smtp]\nhost=127.0.0.1\nport=" + green.getSmtp().getPort() + "\nfrom=um@example.com\n");
		write("conf/packages.conf", "[import-package]\n");
		// alice with this password is the only account the tests log in with.
		write("conf/users.conf", "[auth-users]\nalice=wonder\n");
		write("conf/seabass32.conf", "[seabass32]\nkey=0123456789abcdef0123456789abcdef\n");
		// Read back verbatim by both authority-master assertions.
		write("conf/um/authorityMaster.txt", "admin,管理者+1");
		write("public/hello.txt", "hello");
		// Sends one mail and prints "sent", both checked in scriptsSendMailAndFetchPage.
		write("application/mailAjax.ms", "sendMail(\"to@example.com\", \"件名\", \"本文\");\nhttpPrint(\"sent\");");
		// Two nested requests on two pool threads: round-robin alone would hand the second to the busy outer one.
		String get = "httpGet(\"127.0.0.1:" + port + "/hello.txt\").getString()";
		write("application/fetchAjax.ms", "httpPrint(" + get + " + " + get + ");");
		server = java("Startup");
		File log = new File(dir, "Startup.log");
		// Polls every 100 ms, up to 600 times, so at most about 60 s.
		for (int i = 0; i < 600 && !(log.exists() && read(log).contains("startup....[END")); i++) {
			Thread.sleep(100);
		}
		// The log text becomes the failure message if startup never finishes.
		assertTrue(read(log), read(log).contains("startup....[END"));
		// Loads the same key file the server reads and registers it in GlobalManager under the
		// name that stop removes.
		Seabass32Key key = new Seabass32Key();
		key.open(new File(dir, "conf/seabass32.conf").getPath());
		GlobalManager.getInstance().put("MANAGER_BY_SEABASS32", key);
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			if (server != null) {
				// Shutdown is a separate process that must exit with 0; the server then has 30 s
				// to end.
				assertEquals(0, java("Shutdown").waitFor());
				assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			}
		} finally {
			GlobalManager.getInstance().remove("MANAGER_BY_SEABASS32");
			if (server != null) {
				// Kills the server if it is still running after a failed shutdown.
				server.destroyForcibly();
			}
			green.stop();
			delete(dir);
		}
	}

	@Test
	public void plainClientLogsInUsesAndLogsOut() throws Exception {
		// Index 0 holds the session id and index 1 holds "true" on success.
		String[] s = UserManagerService.login(host, "alice", "wonder");
		assertEquals("true", s[1]);
		assertTrue(UserManagerService.getUserInfo(host, s[0], "alice").contains("\"user\":\"alice\""));
		assertTrue(UserManagerService.update(host, s[0], "alice"));
		// The session belongs to alice, so an update naming bob is refused.
		assertFalse(UserManagerService.update(host, s[0], "bob"));
		assertTrue(UserManagerService.useSession(host, s[0], true));
		assertTrue(UserManagerService.logout(host, s[0], "alice"));
		// After logout the same session is no longer accepted.
		assertFalse(UserManagerService.useSession(host, s[0], false));
		assertEquals("admin,管理者+1", UserManagerService.getAuthorityMaster(host));
	}

	// An https host is reached over TLS, here trusting the server's own certificate.
	@Test
	public void plainClientLogsInOverHttps() throws Exception {
		// The keystore from start serves as the trust store, so the self-signed certificate is
		// accepted.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "conf/ks.p12"))) {
			ks.load(in, "secret1".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(null, tmf.getTrustManagers(), null);
		// The default factory is JVM-wide, so it is restored in finally to leave the other tests
		// untouched.
		SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		try {
			assertEquals("true", UserManagerService.login("https://127.0.0.1:" + sslPort + "/x", "alice", "wonder")[1]);
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(old);
		}
	}

	@Test
	public void wrongPasswordUnknownSessionAndMissingMasterFail() throws Exception {
		// Index i holds the IOException message expected from branch i.
		String[] msg = { "ユーザ名またはパスワードが不正です", "セッションが存在しません", "社員マスターがありません" };
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0) {
					UserManagerService.login(host, "alice", "wrong");
				} else if (i == 1) {
					UserManagerService.getUserInfo(host, "unknown", "alice");
				} else {
					// Fails because start writes only authorityMaster.txt under conf/um.
					UserManagerService.getPersonMaster(host);
				}
				// fail throws AssertionError, which the IOException catch does not take.
				fail();
			} catch (IOException e) {
				assertEquals(msg[i], e.getMessage());
			}
		}
	}

	@Test
	public void seabass32ClientLogsInUsesAndLogsOut() throws Exception {
		Drand48Random r = new Drand48Random();
		String[] s = UserManagerService32.login(r, "client-1", host, "alice", "wonder");
		assertEquals("true", s[1]);
		assertTrue(UserManagerService32.getUserInfo(r, "client-1", host, s[0], "alice").contains("\"count\":1"));
		assertTrue(UserManagerService32.update(r, "client-1", host, s[0], "alice"));
		assertTrue(UserManagerService32.useSession(r, "client-1", host, s[0], false));
		assertTrue(UserManagerService32.logout(r, "client-1", host, s[0], "alice"));
		assertEquals("admin,管理者+1", UserManagerService32.getAuthorityMaster(r, "client-1", host));
		try {
			UserManagerService32.login(r, "client-1", host, "alice", "wrong");
			fail();
		} catch (IOException e) {
			assertEquals("ユーザ名またはパスワードが不正です", e.getMessage());
		}
	}

	@Test
	public void scriptsSendMailAndFetchPage() throws Exception {
		// Strips "/any/path" to reach the server root where the scripts are served.
		String base = host.substring(0, host.indexOf("/any"));
		assertEquals("sent", org.seltanex.seabass.service.client.HttpService.get(base + "/mailAjax", null, null, null)
				.getString().trim());
		// Waits up to 5 s for exactly one message.
		assertTrue(green.waitForIncomingEmail(5000, 1));
		assertEquals("件名", green.getReceivedMessages()[0].getSubject());
		// Each of the two nested fetches returns "hello", giving "hellohello".
		assertEquals("hellohello", org.seltanex.seabass.service.client.HttpService.get(base + "/fetchAjax", null, null,
				null).getString().trim());
	}

	/**
	 * Starts the named class on this JVM's classpath with dir as its working directory, appending
	 * stdout and stderr to <main>.log.
	 */
	private static Process java(String main) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "org.seltanex.seabass." + main).directory(dir)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, main + ".log")))
				.start();
	}

	private static String read(File f) throws Exception {
		// A missing file reads as empty, so the polling loop can run before the log exists.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static void write(String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Deletes depth-first; listFiles returns null for a plain file, which ends the recursion.
	 */
	private static void delete(File f) {
		File[] l = f.listFiles();
		if (l != null) {
			for (File c : l) {
				delete(c);
			}
		}
		f.delete();
	}
}
