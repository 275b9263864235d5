/*
 * Builds the HTTP response for one request in an object reused between requests. create() binds it
 * to a request and resets per-response state, and handlers then adjust headers, caching, closing
 * and gzip. The first getOutput or getPrint commits the status line and headers through the shared
 * NetWriteHttpd and assembles the body stream chain. flushAndClose finishes the response at most
 * once, and clear() drops the binding between uses.
 */
package org.seltanex.seabass.net;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import org.seltanex.seabass.httpd.HttpdHeaders;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.httpd.engine.HttpdCookie;
import org.seltanex.seabass.httpd.engine.session.HttpdSession;
import org.seltanex.seabass.net.nio.ConnectionInfo;
import org.seltanex.seabass.net.nio.NetWriteHttpd;

/**
 * HTTPレスポンス. プールスレッド単位で再利用されます.
 */
public class HttpdResponseImpl implements HttpdResponse {

	private static final String CHARSET = "UTF8";

	private final NetWriteHttpd writer = new NetWriteHttpd();
	private final HttpdHeadersImpl header = new HttpdHeadersImpl();
	private HttpdRequest request = null;
	private String url = null;
	private int state = 200;
	private long timeout = -1L;
	private int count = -1;
	private boolean cache = true;
	/**
	 * create() sets this to true, so the connection closes unless a handler calls
	 * setHttpClose(false).
	 */
	private boolean close = true;
	private boolean gzip = false;
	private boolean created = false;
	private boolean finished = false;
	private OutputStream output = null;
	private Seabass32OutputStream seabass32 = null;
	private PrintWriter print = null;

	public HttpdResponseImpl() {
	}

	@Override
	public HttpdResponse create(HttpdRequest request, String url, long timeout, int count) throws Exception {
		return create(request, url, 200, timeout, count);
	}

	@Override
	public HttpdResponse create(HttpdRequest request, String url, int state, long timeout, int count)
			throws Exception {
		header.clear();
		this.request = request;
		this.url = url;
		this.state = state;
		this.timeout = timeout;
		this.count = count;
		this.close = true;
		this.gzip = request.isGzip();
		this.created = true;
		this.finished = false;
		this.output = null;
		this.seabass32 = null;
		this.print = null;
		return this;
	}

	/**
	 * このレスポンスが送信済み(flushAndClose済み)か.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * 再利用のためにクリア.
	 */
	public void clear() {
		header.clear();
		request = null;
		url = null;
		cache = true;
		// With created false, getOutput and flushAndClose refuse to work until create() runs
		// again.
		created = false;
		finished = false;
		output = null;
		seabass32 = null;
		print = null;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public HttpdHeaders getHeader() {
		return header;
	}

	@Override
	public void setCookieSession(HttpdRequest request) throws Exception {
		if (!(request instanceof HttpdRequestImpl)) {
			return;
		}
		HttpdRequestImpl req = (HttpdRequestImpl) request;
		HttpdSession s = req.getLoadSession();
		String id;
		// A session cookie is added only when a session was loaded during this request, its id
		// differs from the cookie the client sent, and no Set-Cookie header has been set yet. A
		// new session, or an id that arrived only as a query parameter, therefore gets a cookie.
		if (s != null && (id = s.getSessionId()) != null && !id.equals(req.getCookieSessionId())
				&& header.size(HttpdCookie.SET_COOKIE) <= 0) {
			HttpdCookie.putCookie(this, HttpdCookie.createCookie(HttpdSession.SESSION_NAME, id, "/"));
		}
	}

	@Override
	public void setHttpCache(boolean cache) {
		this.cache = cache;
	}

	@Override
	public void setHttpClose(boolean close) {
		this.close = close;
	}

	@Override
	public boolean getGzip() {
		return gzip;
	}

	@Override
	public void setGzip(boolean gzip) {
		this.gzip = gzip;
	}

	@Override
	public boolean isOutputStream() {
		return output != null;
	}

	@Override
	public OutputStream getOutput() throws Exception {
		if (output != null) {
			return output;
		}
		// Reached only before the stream is built, so a response that was never created or is
		// already finished cannot start writing headers.
		if (!created || finished) {
			throw new NioNotConnectException("レスポンスは生成されていません");
		}
		ConnectionInfo conn = request.getConnectionInfo();
		String ver = ((HttpdRequestImpl) request).getHttpVersion();
		// The version is reduced to its number: "HTTP/1.1" becomes "1.1" and 1.1 as a double. A
		// missing version counts as "1.1", and an unparsable one falls back to 1.0 for the numeric
		// form.
		ver = (ver == null) ? "1.1" : ver.trim();
		if (ver.toUpperCase().startsWith("HTTP/")) {
			ver = ver.substring(5);
		}
		double verDouble;
		try {
			verDouble = Double.parseDouble(ver);
		} catch (Exception e) {
			verDouble = 1.0;
		}
		writer.create(conn, url, state, ver, verDouble, false);
		writer.baseHeader();
		String c = request.getHeader().getHeader("Connection");
		// keep-aliveの残り回数が最後の場合も切断する.
		if (close || count <= 1 || (c != null && c.toLowerCase().indexOf("close") != -1)) {
			// A client Connection header containing "close", in any case, also forces a closing
			// response.
			writer.closeOn();
		} else {
			writer.closeOff();
			if (timeout > 0) {
				writer.setKeepAlive("timeout=" + timeout, "max=" + count);
			}
		}
		// The session cookie must be added before pushHeaders or it would not be sent.
		setCookieSession(request);
		writer.pushHeaders(header);
		if (!cache) {
			writer.cacheOff();
		}
		if (gzip) {
			writer.setGZIPName("gzip");
		}
		HttpdRequestImpl req = (HttpdRequestImpl) request;
		OutputStream out = writer.getOutputStream(req.isSeabass32());
		conn.setCloseFlag(writer.isClose());
		// Wrapping goes outward from the socket: chunking is innermost, gzip compresses before
		// chunking, and the Seabass32 stream is outermost, so it sees the plain body.
		if (writer.isChunked()) {
			out = new ChunkedOutputStream(out);
		}
		if (writer.isGZIP()) {
			out = new GZIPOutputStream(out);
		}
		if (req.isSeabass32()) {
			out = seabass32 = new Seabass32OutputStream(out, req.getSeabass32Key(), req.getSeabass32SecKey());
		}
		output = out;
		return out;
	}

	@Override
	public PrintWriter getPrint() throws Exception {
		if (print == null) {
			OutputStream out = getOutput();
			if (seabass32 != null) {
				// The Seabass32 stream is told a writer is in use before the PrintWriter wraps it.
				seabass32.printWriter();
			}
			print = new PrintWriter(new OutputStreamWriter(out, CHARSET));
		}
		return print;
	}

	@Override
	public void flush() throws Exception {
		if (print != null) {
			print.flush();
		}
		if (output != null) {
			output.flush();
		}
	}

	@Override
	public boolean flushAndClose() throws Exception {
		if (!created || finished) {
			return false;
		}
		try {
			// Calling getOutput here makes a response with no body still send its status line and
			// headers.
			OutputStream out = getOutput();
			if (print != null) {
				print.flush();
			}
			out.close();
		} finally {
			// finished is set and the writer closed even when flushing or closing throws, so a
			// second call returns false instead of writing again.
			finished = true;
			writer.close();
		}
		return true;
	}
}
