/*
 * Builds and sends the HTTP response header onto a connection's output stream, then hands that
 * stream back for the body. create binds the object to a connection's stream, URL, status and
 * version, and baseHeader starts the cached header with the status line, Server and Date. After
 * that, pushHeader and pushHeaders add caller headers, dropping connection-level names and keeping
 * Content-Length aside. The header is sent only when getOutputStream is called: writeHeader
 * decides Connection, Keep-Alive, Content-Length or chunked Transfer-Encoding, the Content-Type
 * and the no-cache headers from the flags set earlier. close or clear resets every field so the
 * object can serve another request.
 */
package org.seltanex.seabass.net.nio;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.MimeConfig;
import org.seltanex.seabass.httpd.HttpdErrorDef;
import org.seltanex.seabass.httpd.HttpdHeaders;
import org.seltanex.seabass.httpd.HttpdVersionDef;
import org.seltanex.seabass.httpd.engine.HttpdTimestamp;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * httpd用データ書き込み処理.
 */
public class NetWriteHttpd {
	/**
	 * Java charset alias used to encode the whole header block before it is written.
	 */
	private static final String CHARSET = "UTF8";
	/**
	 * CRLF terminator placed after the status line.
	 */
	private static final String ENTER ="\r\n";
	
	// URL.
	private String url = null;
	
	// 出力ストリーム.
	private OutputStream outputStream = null;
	
	// 基本ヘッダ.
	private final OutputHeader cacheHeader = new OutputHeader();
	
	// 出力情報.
	private String contentLength = null;
	/**
	 * Becomes true only in writeHeader, when the response is chunked and a gzip name was set;
	 * isGZIP reports it to the body writer.
	 */
	private boolean gzipFlag = false;
	private String gzipName = null;
	private boolean notCacheFlag = false;
	/**
	 * Starts true, so the connection closes unless closeOff is called; writeHeader and a
	 * Content-Length of 0 can force it back to true.
	 */
	private boolean closeFlag = true;
	private boolean keepAliveFlag = false;
	private String[] keepAliveInfo = null;
	private boolean chunkedFlag = false;
	private boolean contentLengthFlag = false;
	/**
	 * When true, outputHttp does not force a close for HTTP/1.0 or lower.
	 */
	private boolean noConnection = false;
	private String version = null;
	/**
	 * All version decisions use this number, not the version string: 1.0 or lower forces close in
	 * outputHttp, and 1.1 or higher enables chunking in writeHeader.
	 */
	private double versionDouble = 0;
	/**
	 * Status code written in the status line; 400 or above also picks the default text/html
	 * Content-Type.
	 */
	private int state = 200;
	// 使用中かどうか.
	private boolean useFlag = false;
	
	// 新しいoutputStreamかどうか.
	private boolean newOutputFlag = false;
	
	/**
	 * 生成.
	 * 
	 * @param connectinoInfo
	 *            コネクションオブジェクト.
	 * @param url
	 *            使用しているURL.
	 * @param state
	 * @param version
	 * @param versionDouble
	 * @param noConnection
	 * @exception Exception
	 *                例外.
	 */
	public void create(
		ConnectionInfo connectinoInfo, String url,
		int state, String version, double versionDouble, boolean noConnection) 
		throws Exception {
		// Both checks run before close(), so a rejected call leaves the current binding untouched.
		if(connectinoInfo == null || !connectinoInfo.isUse()) {
			throw new IOException("コネクションオブジェクトは無効です");
		} else if(url == null || (url = url.trim()).length() <= 0) {
			throw new IOException("URLは不正です");
		}
		// Closes the stream held from any earlier request and resets every field before the new
		// values are stored.
		this.close();
		// A null or blank version string becomes "1.1"; versionDouble is stored exactly as passed.
		this.version = (version == null || (version = version.trim()).length() <= 0) ?
			"1.1" : version;
		this.versionDouble = versionDouble;
		this.noConnection = noConnection;
		this.state = state;
		this.outputStream = connectinoInfo.getOutputStream();
		this.url = url;
		this.useFlag = true;
	}
	
	/**
	 * クリア処理.
	 */
	public void clear() {
		// Drops the stream reference without closing it; close() closes the stream first and then
		// calls this.
		url = null;
		outputStream = null;
		cacheHeader.clear();
		contentLength = null;
		this.gzipFlag = false;
		this.gzipName = null;
		notCacheFlag = false;
		closeFlag = true;
		keepAliveFlag = false;
		keepAliveInfo = null;
		noConnection = false;
		chunkedFlag = false;
		contentLengthFlag = false;
		version = null;
		versionDouble = 0;
		state = 200;
		useFlag = false;
		newOutputFlag = false;
	}
	
	/**
	 * HTTPのクローズ処理.
	 */
	public void close() {
		if(outputStream != null) {
			try {
				// Close errors are swallowed so that clear() always runs.
				outputStream.close();
			} catch(Exception e) {}
		}
		clear();
	}
	
	/**
	 * ストリームの放出.
	 * 
	 * @exception IOException
	 */
	public void finish() throws IOException {
		if(outputStream != null) {
			try {
				// Flush errors are swallowed, so this never actually throws.
				outputStream.flush();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * 基本ヘッダ送信.
	 * 
	 */
	public void baseHeader() {
		// outputHttp empties the cached header first, so this must come before any pushHeader or
		// pushHeaders call, or those headers are lost.
		this.outputHttp(version, state);
	}
	
	/**
	 * 個別ヘッダ送信.
	 * 
	 * @param key
	 * @param value
	 */
	public void pushHeader(String key, String value) {
		this.outputHeader(key, value);
	}
	
	/**
	 * 基本ヘッダ送信.
	 * 
	 * @param header
	 */
	public void pushHeaders(HttpdHeaders header) {
		// A null or empty set is ignored. Each value of a multi-valued name goes through
		// outputHeader on its own, so the same filtering applies to every value.
		if(header != null && header.size() > 0) {
			String key;
			int len;
			Iterator<String> it = header.iterator();
			while(it.hasNext()) {
				key = it.next();
				len = header.size(key);
				for(int i = 0; i < len; i ++) {
					this.outputHeader(key, header.getHeader(key, i));
				}
			}
		}
	}
	
	/**
	 * キャッシュOFF.
	 */
	public void cacheOff() {
		this.notCacheFlag = true;
	}
	
	/**
	 * 通信をクローズ.
	 */
	public void closeOn() {
		this.closeFlag = true;
	}
	
	/**
	 * 通信をクローズOFF.
	 */
	public void closeOff() {
		this.closeFlag = false;
	}
	
	/**
	 * closeフラグ参照.
	 * 
	 * @return boolean [true]の場合、closeフラグが[true]です.
	 */
	public boolean isClose() {
		return this.closeFlag;
	}
	
	/**
	 * chunkedフラグ参照.
	 * 
	 * @return boolean [true]の場合、chunkedフラグが[true]です.
	 */
	public boolean isChunked() {
		return this.chunkedFlag;
	}
	
	/**
	 * ContentLenghtフラグ参照.
	 * 
	 * @return boolean [true]の場合、ContentLenghtヘッダーがある場合[true]返却されます.
	 */
	public boolean isContentLengthHeader() {
		return this.contentLengthFlag;
	}
	
	/**
	 * gzipフラグ参照.
	 * 
	 * @return boolean [true]の場合、gzipフラグが[true]です.
	 */
	public boolean isGZIP() {
		return this.gzipFlag;
	}
	
	/**
	 * GZIP名設定.
	 * 
	 * @param name
	 *            gzip名を設定.
	 */
	public void setGZIPName(String name) {
		this.gzipName = name;
	}
	
	/**
	 * Keep-Alive設定.
	 * 
	 * @param timeout
	 *            timeout情報.
	 * @param max
	 *            max情報.
	 */
	public void setKeepAlive(String timeout, String max) {
		// Stored as given; writeHeader adds each non-null entry as its own Keep-Alive header, but
		// only if no close was forced.
		this.keepAliveInfo = new String[] {timeout, max};
		this.keepAliveFlag = true;
	}
	
	/**
	 * OutputStreamの取得.
	 * 
	 * @return OutputStream OutputStreamが取得されます.
	 * @exception Exception
	 *                例外.
	 */
	public OutputStream getOutputStream(boolean seabass32) throws Exception {
		// create must have run, or close/clear must not have run since.
		if(outputStream == null) {
			throw new IOException("コネクションオブジェクトは生成されていません");
		}
		OutputStream ret = null;
		
		// The header is written only while the cache holds content; otherwise the stream is
		// returned as it is.
		if(!cacheHeader.isClear()) {
			writeHeader(seabass32);
			ret = outputStream;
		} else {
			ret = outputStream;
		}
		return ret;
	}
	
	/**
     * ヘッダ書き込み処理かどうか.
     * 
     * @return
     */
	public boolean isWriteHeader() {
		return !this.cacheHeader.isClear();
	}
	
	/**
     * このサブジェクトが登録されているかチェック.
     * 
     * @param key
     * @return
     */
	public boolean isHeader(String key) {
		return this.cacheHeader.isHeader(key);
	}
	
	/** コンテントレングス情報があるかチェック. **/
	public boolean isContentLength() {
		return contentLength != null;
	}
	
	/**
	 * このオブジェクトが使用中かチェック.
	 * 
	 * @return boolean [true]の場合、このオブジェクトは使用中です.
	 */
	public boolean useObject() {
		return useFlag;
	}
	
	/**
	 * フラッシュ可能かどうか.
	 * 
	 * @return
	 */
	public boolean isFlush() {
		// Assumes the stream is a NioOutputStream and reports whether it still holds unsent data.
		if(outputStream != null && ((NioOutputStream)outputStream).isData()) {
			return true;
		}
		return false;
	}
	
	/**
	 * httpヘッダ格納.
	 * 
	 * @param version
	 * @param state
	 */
	private void outputHttp(String version, int state) {
		// Discards earlier content so that the status line is the first line of the header.
		if(!cacheHeader.isClear()) {
			cacheHeader.clear();
		}
		// HTTPヘッダ.
		cacheHeader
			.put("HTTP/").put(version).put(" ").put(String.valueOf(state))
			.put(" ").put(HttpdErrorDef.convertErrorMessage(state))
			.put(" ").put(ENTER);

		// 基本出力.
		cacheHeader.add("Server", HttpdVersionDef.getPrintServerName());
		cacheHeader.add("Date", HttpdTimestamp.getNowTimestamp());
		
		// HTTP/1.0以下の場合はクローズする.
		if(!this.noConnection && this.versionDouble <= 1.0) {
			// For HTTP/1.0 or lower, unless noConnection is set, the response is closed and never
			// chunked.
			this.closeFlag = true;
			this.chunkedFlag = false;
		}
	}
	
	/**
	 * キャッシュOFF設定.
	 */
	private void notCache() {
		// キャッシュOFF.
		if(!cacheHeader.isHeader("Expires") && !cacheHeader.isHeader("Pragma")) {
			cacheHeader.add("Expires", "Thu, 01 Jan 1970 01:00:00 GMT");
			cacheHeader.add("Pragma", "no-cache");
			// A Last-Modified set by the caller is kept.
			if(!isHeader("Last-Modified")) {
				cacheHeader.add("Last-Modified", HttpdTimestamp.getNowTimestamp());
			}
			cacheHeader.add("Cache-Control", "private");
			cacheHeader.add("Cache-Control", "no-cache");
			cacheHeader.add("Cache-Control", "no-store");
			cacheHeader.add("Cache-Control", "max-age=0");
		}
	}
	
	/**
	 * ボディーサイズ.
	 */
	private static final String CONTENT_LENGTH = "content-length";
	
	/** この一覧のヘッダ名は無効. **/
	private static final Set<String> noSetHeaderNames = new HashSet<String>();
	static {
		// writeHeader sets these headers itself. outputHeader compares the lowercased name against
		// this set, so caller values for "Connection" or "Keep-Alive" are dropped.
		noSetHeaderNames.add("connection");
		noSetHeaderNames.add("transfer-encoding");
		noSetHeaderNames.add("content-encoding");
		noSetHeaderNames.add("keep-alive");;
	}
	
	/**
	 * httpヘッダ情報を追加.
	 * 
	 * @param key 追加ヘッダ名.
	 * @param value 設定値名.
	 */
	private void outputHeader(String key, String value) {
		// After trimming, an empty name or value makes the whole header silently ignored.
		if(key == null || (key = key.trim()).length() <= 0 ||
			value == null || (value = value.trim()).length() <= 0) {
			return;
		}
		final String k = key.toLowerCase();
		// 使用しないヘッダ名の場合は書き込まない.
		if(noSetHeaderNames.contains(k)) {
			return;
		}
		// Content-Length is not cached as a header; a numeric value is stored in contentLength for
		// writeHeader, and a non-numeric one is dropped without error.
		if(k.equals(CONTENT_LENGTH)) {
			if(value == null || (value = value.trim()).length() <= 0 || !StringUtil.isNumber(value)) {
			} else {
				if("0".equals(value)) {
					// Content-Length=0を設定された場合はCloseにする.
					// (size=0の場合は返せない).
					this.closeFlag = true;
				}
				// A later Content-Length replaces an earlier one; "0" also forces the close flag.
				this.contentLength = value;
			}
		} else {
			// リスト登録.
			cacheHeader.add(key, value);
		}
	}
	
	/**
	 * ヘッダ書き込み.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	private void writeHeader(boolean seabass32) throws Exception {
		if(!cacheHeader.isClear()) {
			// エラー発生した場合は通信を切断する.
			try {
				// close処理設定.
				if(closeFlag) {
					// A close request cancels keep-alive before any Connection header is chosen.
					this.keepAliveFlag = false;
				}
				
				// Content-Typeがない場合は設定する.
				if(!isContentType(cacheHeader)) {
					// When no Content-Type was pushed, status 400 and above gets text/html;
					// otherwise the type is derived from the URL's file name.
					if(state >= 400) {
						// Content-Typeをデフォルト設定.
						cacheHeader.add("Content-Type", "text/html; charset=utf-8");
					} else {
						noSetByContentType(cacheHeader, this.url);
					}
				}
				
				// Example: versionDouble 1.1 makes chunking the default, while 1.0 turns off
				// keep-alive and chunking and forces close.
				boolean version11Flag = (this.versionDouble >= 1.1);
				
				// keep-alive設定及び、HTTPVersion 1.0の場合はClose処理.
				if(version11Flag) {
					chunkedFlag = true;
				} else {
					this.keepAliveFlag = false;
					this.chunkedFlag = false;
					this.closeFlag = true;
				}
				
				// Keep-alive needs setKeepAlive to have been called and no forced close; in every
				// other case "Connection: close" is sent and both flags are forced to match.
				if(this.keepAliveFlag && this.keepAliveInfo != null) {
					cacheHeader.add("Connection", "Keep-Alive");
					if(this.keepAliveInfo[0] != null) {
						cacheHeader.add("Keep-Alive", this.keepAliveInfo[0]);
					}
					if(keepAliveInfo[1] != null) {
						cacheHeader.add("Keep-Alive", keepAliveInfo[1]);
					}
				} else {
					cacheHeader.add("Connection", "close");
					this.keepAliveFlag = false;
					this.closeFlag = true;
				}
				
				// Content-Lengthがすでにある場合は書き込まない.
				if(contentLength != null && !cacheHeader.isHeader("Content-Length")) {
					// コンテントレングス設定.
					cacheHeader.add("Content-Length", contentLength);
					// A known length takes priority over chunking. Clearing gzipName and
					// chunkedFlag means a fixed-length response never gets Content-Encoding or
					// Transfer-Encoding.
					contentLength = null;
					gzipName = null;
					chunkedFlag = false;
				} else if(chunkedFlag && !cacheHeader.isHeader("Transfer-Encoding") ) {
					// Transfer-Encodingを以下の通り設定.
					cacheHeader.add("Transfer-Encoding", "chunked");
					// gzip is announced only together with chunked encoding.
					if(gzipName != null) {
						cacheHeader.add("Content-Encoding", gzipName);
						gzipFlag = true;
					}
				}
				
				// キャッシュがOFFの場合.
				if(notCacheFlag) {
					// Runs after the connection headers, so the no-cache block comes last in the
					// header.
					notCache();
				}
				// Both flags are recomputed from the final header content; isChunked and
				// isContentLengthHeader report them to whoever writes the body.
				this.chunkedFlag = cacheHeader.isHeader("Transfer-Encoding");
				this.contentLengthFlag = cacheHeader.isHeader("Content-Length");
				
				// ヘッダ書き込み.
				String hd = cacheHeader.get();
				byte[] writeHd;
				// The header is encoded and flushed at once, so it reaches the stream before any
				// body byte.
				writeHd = hd.getBytes(CHARSET);
				hd = null;
				outputStream.write(writeHd, 0, writeHd.length);
				outputStream.flush();
				writeHd = null;
			} catch(Exception e) {
				// On any failure the stream is flushed, closed and nulled, so a later
				// getOutputStream throws; the original exception is rethrown.
				if(outputStream != null) {
					try {
						finish();
					} catch(Exception ee) {}
					try {
						outputStream.close();
					} catch(Exception ee) {}
					outputStream = null;
				}
				throw e;
			}
		}
	}
	
	/**
	 * コンテントが存在しないので、コンテントタイプを設定.
	 * 
	 * @param buf
	 * @param url
	 */
	private static final void noSetByContentType(OutputHeader buf, String url) {
		// 拡張子が存在しない場合、またはuriが.msの場合はxml.
		url = FileUtil.getFileName(url);
		// Only the file-name part of the URL is examined. Example: "report" (no dot) or "a.ms"
		// gives text/xml, "page.mhtml" gives text/html, and other names go to the MimeConfig
		// stored under "MIME_TYPE".
		if(url.indexOf(".") == -1 || url.endsWith(".ms")) {
			// Content-Typeを以下の通り設定.
			buf.add("Content-Type", "text/xml; charset=utf-8");
			// .mhtmlの場合は html に設定.
		} else if(url.endsWith(".mhtml")) {
			// Content-Typeを以下の通り設定.
			buf.add("Content-Type", "text/html; charset=utf-8");
		} else {
			// Mime変換で設定.
			MimeConfig conf = (MimeConfig)GlobalManager
				.getValue("MIME_TYPE");
			String mime = conf.getNameByMimeType(url);
			// Example: a mapped "text/html" is sent as "text/html; charset=utf-8"; a type
			// containing neither "xml" nor "html", such as an image type, is sent unchanged.
			if(mime.indexOf("xml") != -1 || mime.indexOf("html") != -1) {
				buf.add("Content-Type", mime + "; charset=utf-8");
			} else {
				// Content-Typeを以下の通り設定.
				buf.add("Content-Type", mime);
			}
		}
	}

	/**
	 * コンテントタイプが存在するかチェック.
	 * 
	 * @param buf
	 * @return
	 */
	private static final boolean isContentType(OutputHeader buf) {
		return buf.isHeader("Content-Type");
	}
}
