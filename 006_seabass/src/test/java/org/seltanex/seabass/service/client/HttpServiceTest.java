/*
 * Runs HttpService against a local JDK HttpServer with three handlers. /echo sends back the
 * method, raw query, content type, user agent, X-Test values and body; /move redirects to /echo;
 * /missing answers 404 with a body. The tests cover query and form encoding, raw bodies, chunked
 * replies, redirects and error results. Each test gets a fresh server on a free port and stops it
 * afterwards.
 */
package org.seltanex.seabass.service.client;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpServiceTest {
	private HttpServer server;
	private String url;

	// Echoes method, query, content type, user agent, X-Test and body; chunked (length 0).
	private static void echo(HttpExchange ex) throws java.io.IOException {
		String s = ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
				+ ex.getRequestHeaders().getFirst("Content-Type") + "|"
				+ ex.getRequestHeaders().getFirst("User-Agent") + "|"
				+ ex.getRequestHeaders().get("X-Test") + "|"
				+ new String(ex.getRequestBody().readAllBytes(), "UTF8");
		byte[] b = s.getBytes("UTF8");
		ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		ex.getResponseHeaders().add("Connection", "close");
		// A length of 0 makes the JDK server send the reply chunked, and the five-byte writes with
		// a flush after each spread it over small pieces.
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		for (int i = 0; i < b.length; i += 5) {
			out.write(b, i, Math.min(5, b.length - i));
			out.flush();
		}
		out.close();
	}

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", HttpServiceTest::echo);
		server.createContext("/move", ex -> {
			ex.getResponseHeaders().add("Location", "/echo?x=1");
			// A length of -1 means the reply has no body.
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.createContext("/missing", ex -> {
			byte[] b = "not here".getBytes("UTF8");
			ex.sendResponseHeaders(404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		url = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static Map<String, Object> params() {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		// The value holds +, /, =, a space and a non-ASCII character, which the assertions expect
		// as %2B, %2F, %3D, + and UTF-8 percent bytes. LinkedHashMap keeps a before n.
		p.put("a", "x+y/z= あ");
		p.put("n", 12);
		return p;
	}

	@Test
	public void getSendsQueryAndReadsChunkedReply() throws Exception {
		HttpHeader h = new HttpHeader();
		h.add("X-Test", "1");
		h.add("x-test", "2");
		// Both X-Test values arrive, whatever the case of the name, and the default user agent
		// starts with seabass(.
		HttpResult r = HttpService.get(url + "/echo", params(), h, null);
		assertEquals(200, r.getState());
		assertEquals("chunked", r.getHeader().get("transfer-encoding"));
		String s = r.getString();
		assertTrue(s, s.startsWith("GET|a=x%2By%2Fz%3D+%E3%81%82&n=12|null|seabass("));
		assertTrue(s, s.endsWith("|[1, 2]|"));
	}

	@Test
	public void postSendsFormAndBodySendsRawBody() throws Exception {
		HttpResult r = HttpService.post("http://" + url + "/echo", params(), null, "ua");
		assertEquals("POST|null|application/x-www-form-urlencoded; charset=UTF-8|ua|null|a=x%2By%2Fz%3D+%E3%81%82&n=12",
				new String(r.getBinary(), "UTF8"));
		// body appends the params to the url's own q=1 and sends the bytes unchanged with the
		// given content type.
		r = HttpService.body(url + "/echo?q=1", "<a/>".getBytes("UTF8"), params(), null, "text/xml", "ua");
		assertEquals("POST|q=1&a=x%2By%2Fz%3D+%E3%81%82&n=12|text/xml|ua|null|<a/>", r.getString());
	}

	@Test
	public void redirectThrowsAndErrorKeepsStateAndBody() throws Exception {
		try {
			HttpService.get(url + "/move", null, null, null);
			fail();
		} catch (HttpRedirectUrlException e) {
			assertEquals("http://" + url + "/echo?x=1", e.getRedirectURL());
		}
		// A 404 comes back as a result rather than an exception, and keeps both its state and its
		// body.
		HttpResult r = HttpService.post(url + "/missing", null, null, null);
		assertEquals(404, r.getState());
		assertEquals("not here", r.getString());
	}
}
