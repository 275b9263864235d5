/*
 * Parses an HTTP request read byte by byte from an InputStream into an HttpdRequestImpl.
 * receiveHttpRequest reads the header block, up to the first CR LF CR LF, into the shared
 * RequestBuffer. That block is split into a request line and header lines, and any query string is
 * moved from the URL into the query parameters. For POST the same buffer is then reused for the
 * body, read as chunked, by Content-Length, or until the stream stays empty, and multipart or
 * urlencoded bodies become query parameters and uploaded binaries. Reads that return -1 are
 * retried with 1 ms sleeps up to MAX_RETRY_COUNT times in a row.
 */
package org.seltanex.seabass.net.nio;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.seltanex.seabass.httpd.HttpdBinary;
import org.seltanex.seabass.httpd.HttpdHeaders;
import org.seltanex.seabass.httpd.engine.HttpdUtil;
import org.seltanex.seabass.net.HttpdRequestImpl;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * HttpServerからの要求を解析します.
 *
 */
public abstract class CreateHttpdRequest {
	/** 最大リトライ回数. **/
	private static final int MAX_RETRY_COUNT = 24;

	/** コンテントレングス. **/
	private static final String CONTENT_LENGTH = "Content-Length";

	/** Transfer-Encoding. **/
	private static final String TRANSFER_ENCODING = "Transfer-Encoding";

	/** トランスファーエンコーディング:チャンクタイプ. **/
	private static final String CHUNKED = "chunked";

	/** フォームのコンテントタイプ. **/
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

	/** デフォルトチャーセット. **/
	private static final String CHARSET = "UTF8";

	/** 改行コード. **/
	private static final byte[] ENTER = new byte[] { 13, 10 };

	/** 終端文字列. **/
	private static final byte[] END_HEADER = new byte[] { ENTER[0], ENTER[1],
			ENTER[0], ENTER[1] };

	/**
	 * コンストラクタ.
	 *
	 */
	private CreateHttpdRequest() {
	}

	/**
	 * HTTP要求を受信して要求情報を取得.
	 *
	 * @param out
	 *            取得(作成される)リクエストデータが入ります.
	 * @param conn
	 *            コネクション情報が設定されます.
	 * @param seqId
	 *            シーケンスIDが設定されます.
	 * @param stream
	 *            Httpによる入力ストリームが設定されます.
	 * @param buf
	 *            バッファクラスが設定されます.
	 * @exception Exception
	 *                エラー.
	 */
	public static final void receiveHttpRequest(final HttpdRequestImpl out,
			final ConnectionInfo conn, final int seqId,
			final InputStream stream, final RequestBuffer buf)
			throws Exception {
		// Httpヘッダ取得.
		try {
			// readHeader returns false only when no byte at all was read, so a stream that closes
			// at once becomes this IOException.
			if (readHeader(out, stream, buf) == false) {
				throw new IOException("HTTPヘッダの解析に失敗しました");
			}

			// POST系の場合.
			if ("POST".equals(out.getMethod())) {
				// The method test is case-sensitive, so only an exact "POST" reads a body; for
				// other methods no bytes after the header block are read here.
				readResponseByBody(out, stream, buf);
			}
			// コネクション情報を出力に引き継がせる.
			out.setConnectionInfo(conn);
		} finally {
			// Reset in finally so the shared buffer starts empty for the next request even when
			// parsing throws.
			buf.reset();
		}
	}

	/**
	 * 要求ヘッダ部を取得.
	 *
	 * @param req
	 *            取得したHTTP要求部が格納されます.
	 * @param stream
	 *            Httpによる入力ストリームが設定されます.
	 * @param buf
	 *            バッファクラスが設定されます.
	 * @return boolean [true]の場合、データの取得に成功しています.
	 * @throws Exception
	 *             エラー.
	 */
	private static final boolean readHeader(final HttpdRequestImpl req,
			final InputStream stream, final RequestBuffer buf)
			throws Exception {
		// endPoint counts how many bytes of END_HEADER have matched in a row; any mismatch sets it
		// back to 0.
		int endPoint = 0;
		int d;
		final int endHeaderLen = END_HEADER.length;
		buf.reset();
		while ((d = stream.read()) > -1) {
			d &= 0x000000ff;
			// Every byte, including the terminating CR LF CR LF, is kept in buf, which
			// convertHttpdHeader later splits on CR LF; the loop stops right after the fourth
			// terminator byte.
			buf.write(d);

			if (d == (END_HEADER[endPoint] & 0x000000ff)) {
				if (++endPoint >= endHeaderLen) {
					break;
				}
			} else {
				endPoint = 0;
			}
		}
		// The loop also ends at end of stream, so a header block without the blank line is still
		// parsed from whatever arrived.
		if (buf.getLength() <= 0) {
			return false;
		}
		return convertHttpdHeader(req, buf.getRawBinary(), buf.getLength());
	}

	/**
	 * ボディを取得.
	 *
	 * @param req
	 *            取得したHTTP要求部が格納されます.
	 * @param stream
	 *            Httpによる入力ストリームが設定されます.
	 * @param buf
	 *            バッファクラスが設定されます.
	 * @return boolean [true]の場合、取得成功です.
	 * @throws Exception
	 *             エラー.
	 */
	private static final boolean readResponseByBody(final HttpdRequestImpl req,
			final InputStream stream, final RequestBuffer buf)
			throws Exception {
		int len; // Content-Lengthを設定.
		// Clearing buf discards the header bytes, so convertHttpdHeader must already have copied
		// everything it needs into req.
		buf.reset();

		// Transfer-Encoding is checked first, so it wins when Content-Length is also present; only
		// its first value is compared, and only the exact lowercase chunked is accepted.
		if (req.getHeader().size(TRANSFER_ENCODING) != 0) {
			// チャンク形式.
			String s;
			if (!(CHUNKED.equals(s = req.getHeader().getHeader(
					TRANSFER_ENCODING, 0)))) {
				throw new IOException("不正な[Transfer-Encoding=" + s + "]を検出しました");
			}
			// チャンクタイプの読み込み.
			readBodyByChunked(buf, stream);
		} else if (req.getHeader().size(CONTENT_LENGTH) != 0) {
			String s = req.getHeader().getHeader(CONTENT_LENGTH, 0);
			// Content-Length情報よりBodyを取得.
			if (s == null || s.length() <= 0) {
				throw new IOException("不正な[" + CONTENT_LENGTH + "]を検出しました");
			}
			// Integer.parseInt throws NumberFormatException for text such as "12a"; a length of
			// zero returns false without reading the stream.
			len = Integer.parseInt(s);
			if (len <= -1) {
				throw new IOException("受信データ長[" + len + "]は不正です");
			} else if (len == 0) {
				return false;
			}
			// 指定Content-Lengthで読み込み.
			readBodyByLength(buf, len, stream);
		} else {
			// その他の場合
			// 最後までストリームを読み込む.
			readBodyByNoSetting(buf, stream);
		}

		// Contentを取得.
		if (buf.getLength() <= 0) {
			return false;
		}

		// ボディ情報を変換.
		convertBody(req, buf.getBinary(buf.getLength()));

		return true;
	}

	/**
	 * 指定Chunkedでデータを読み込み.
	 *
	 * @param buf
	 *            バッファクラスが設定されます.
	 * @param stream
	 *            Httpによる入力ストリームが設定されます.
	 * @throws Exception
	 *             エラー.
	 */
	private static final void readBodyByChunked(final RequestBuffer buf,
			final InputStream stream) throws Exception {
		// Two states share one loop: while len is -1 the bytes form a hexadecimal size line
		// collected in headBuf until CR LF, otherwise len chunk bytes are copied into buf and
		// counted in pnt. Example: the size line "1a" gives len 26, then 26 data bytes are copied.
		final byte[] enterEndPoint = ENTER;
		final int enterEndSize = enterEndPoint.length;
		int enterPnt = 0;
		int pnt = 0;
		int len = -1;
		int cnt = 0;
		int m1Cnt = 0;
		byte[] headBuf = new byte[32];
		String chLen;
		int d;

		while (true) {
			// Each -1 read sleeps 1 ms and retries; the 25th in a row throws, and any real byte
			// resets the counter.
			if ((d = stream.read()) <= -1) {
				// 受信データが無い場合は、一定回数までリトライ.
				if (++m1Cnt > MAX_RETRY_COUNT) {
					throw new IOException("不正なchunked終端を検出しました(" + len + ")");
				}
				Thread.sleep(1L);
				continue;
			}
			m1Cnt = 0;
			d &= 0x000000ff;
			++cnt;
			if (len == -1) {
				if (d == (enterEndPoint[enterPnt] & 0x000000ff)) {
					if (++enterPnt >= enterEndSize) {
						// An empty size line (pnt 0) is the CR LF that ends the previous chunk's
						// data, so it is skipped with no change of state.
						if (pnt > 0) {
							chLen = new String(headBuf, 0, pnt, CHARSET);
							len = convertChunkedDataLength(chLen);
							// 0長の場合、ボディデータお終端なので終了.
							if (len == 0) {
								// 終端の(ENTER)を読み込みしてから終了.
								int exitCnt = 0;
								// After the 0 size line, up to two more bytes are consumed without
								// checking their values; if they do not arrive within the retry
								// limit, the body read so far is kept.
								while (true) {
									if (stream.available() > 0) {
										stream.read();
										m1Cnt = 0;
										if (++exitCnt >= enterEndSize) {
											return;
										}
									} else {
										// 終端の(ENTER)が届かない場合は、一定回数までリトライ.
										if (++m1Cnt > MAX_RETRY_COUNT) {
											return;
										}
										Thread.sleep(1L);
									}
								}
							}
							pnt = 0;
							enterPnt = 0;
							continue;
						}
						enterPnt = 0;
					}
					continue;
				} else if (enterPnt >= 1) {
					throw new IOException("不正なchunkedデータを検出しました");
				}
				// Size lines are limited to the 32 bytes of headBuf.
				if (pnt >= headBuf.length) {
					throw new IOException("不正なchunkedデータを検出しました");
				}
				headBuf[pnt] = (byte) d;
				pnt++;
				continue;
			}

			buf.write(d);
			// When pnt reaches len the chunk is complete and the loop goes back to reading a size
			// line.
			if (len <= ++pnt) {
				len = -1;
				pnt = 0;
				enterPnt = 0;
				continue;
			}
		}
	}

	/**
	 * 指定サイズ分でデータを読み込み.
	 *
	 * @param buf
	 *            バッファクラスが設定されます.
	 * @param contentLength
	 *            読み込みサイズが設定されます.
	 * @param stream
	 *            Httpによる入力ストリームが設定されます.
	 * @throws Exception
	 *             エラー.
	 */
	private static final void readBodyByLength(final RequestBuffer buf,
			final int contentLength, final InputStream stream)
			throws Exception {
		// Reads exactly contentLength bytes one at a time; if read returns -1 25 times in a row,
		// with 1 ms sleeps between, it throws with the expected and received counts.
		int pnt = 0;
		int d;
		int m1Cnt = 0;

		while (true) {
			if ((d = stream.read()) <= -1) {
				// 受信データが無い場合は、一定回数までリトライ.
				if (++m1Cnt > MAX_RETRY_COUNT) {
					throw new IOException("ContentLength受信以前に通信が切断されました(" + contentLength
							+ "/" + pnt + ")");
				}
				Thread.sleep(1L);
				continue;
			}
			m1Cnt = 0;
			buf.write(d);
			// Example: contentLength 3 returns after the third byte, leaving any further bytes in
			// the stream unread.
			if (contentLength <= ++pnt) {
				return;
			}
		}
	}

	/**
	 * 最後までデータを読み込み.
	 *
	 * @param buf
	 *            バッファクラスが設定されます.
	 * @param stream
	 *            Httpによる入力ストリームが設定されます.
	 * @throws Exception
	 *             エラー.
	 */
	private static final void readBodyByNoSetting(final RequestBuffer buf,
			final InputStream stream) throws Exception {
		// With no length given, the body is taken to end when read returns -1 more than
		// MAX_RETRY_COUNT times in a row, roughly 25 ms with no data; this ends normally instead
		// of throwing.
		int pnt = 0;
		int d;
		int m1Cnt = 0;

		while (true) {
			if ((d = stream.read()) <= -1) {
				// 受信データが無い状態が一定回数続いた場合は終了.
				if (++m1Cnt > MAX_RETRY_COUNT) {
					return;
				}
				Thread.sleep(1L);
				continue;
			}
			m1Cnt = 0;
			buf.write(d);
			pnt++;
		}
	}

	/**
	 * chunkedのデータ長を変換.
	 *
	 * @param s
	 *            文字列が設定されます.
	 * @return int 変換データが格納されます.
	 * @throws Exception
	 *             エラー.
	 */
	private static final int convertChunkedDataLength(final String s)
			throws Exception {
		try {
			// Parses hexadecimal, so "ff" gives 255; any parse failure becomes an IOException
			// carrying the text.
			return Integer.parseInt(s, 16);
		} catch (Exception e) {
		}
		if (s == null || s.length() <= 0) {
			throw new IOException("不正なchunkedヘッダ値を検出しました");
		}
		throw new IOException("不正なchunkedヘッダ値[" + s + "]を検出しました");
	}

	/**
	 * 対象要素の出現位置を取得.
	 *
	 * @param binary
	 *            検索対象Binaryデータが設定されます.
	 * @param data
	 *            検索対象文字列が設定されます.
	 * @param off
	 *            検索開始位置が設定されます.
	 * @param len
	 *            検索終了位置が設定されます. 0以下の場合は、バイナリの長さになります.
	 * @return int [-1]の場合、発見出来ませんでした.
	 */
	private static int binaryIndexOf(final byte[] binary, final String data,
			final int off, final int len) throws Exception {
		if (binary == null || binary.length <= 0 || data == null
				|| data.length() <= 0) {
			return -1;
		}
		// The search string is encoded with CHARSET before the byte search.
		return binaryIndexOf(binary, data.getBytes(CHARSET), off, len);
	}

	/**
	 * 対象要素の出現位置を取得.
	 *
	 * @param binary
	 *            検索対象Binaryデータが設定されます.
	 * @param data
	 *            検索対象Binaryデータが設定されます.
	 * @param off
	 *            検索開始位置が設定されます.
	 * @param len
	 *            検索終了位置が設定されます. 0以下の場合は、バイナリの長さになります.
	 * @return int [-1]の場合、発見出来ませんでした.
	 */
	private static int binaryIndexOf(final byte[] binary, final byte[] data,
			final int off, final int len) throws Exception {
		if (binary == null || binary.length <= 0 || data == null
				|| data.length <= 0) {
			return -1;
		}
		int dataLen = data.length;
		// len is an end index, not a count: zero, negative or past the array means searching to
		// binary.length. Example: CR LF searched in the bytes a b CR LF c d from off 0 with len 6
		// returns 2.
		int elen = (len <= 0 || len >= binary.length) ? binary.length : len;
		int ret = -1;
		for (int i = off; i < elen; i++) {
			if (binary[i] == data[0]) {
				// A match is tried only where the whole pattern fits before elen, so the inner
				// loop never reads past the end.
				if ((i + dataLen) <= elen) {
					ret = i;
					for (int j = 1; j < dataLen; j++) {
						if (binary[i + j] != data[j]) {
							ret = -1;
							break;
						}
					}
					if (ret != -1) {
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Httpヘッダ変換.
	 *
	 * @param out
	 *            返答管理情報が格納されます.
	 * @param binary
	 *            ヘッダ情報が設定されます.
	 * @param endPos
	 *            検索終了位置が設定されます.
	 * @return boolean [true]の場合、ヘッダ情報の取得完了.
	 */
	private static final boolean convertHttpdHeader(final HttpdRequestImpl out,
			final byte[] binary, final int endPos) throws Exception {
		int p = 0;
		int b = 0;
		String one;
		int line = 0;
		int enterLen = ENTER.length; // 改行文字を取得.
		out.create();
		// b is the start of the current line and p the CR that ends it; line counts non-blank
		// lines, so only the first one is treated as the request line.
		while (true) {
			// 終端文字列を取得する.
			p = binaryIndexOf(binary, ENTER, b, endPos);
			// 終端文字がない場合は、最後まで代入.
			if (p == -1) {
				// With no CR LF left, any bytes before endPos are taken as a final unterminated
				// line; otherwise parsing is done.
				if (b >= endPos) {
					break;
				}
				p = endPos;
			}

			// 空白の場合スルー.
			if (b == p) {
				// Blank lines, such as the one that ends the header block, are skipped and not
				// counted.
				b = p + enterLen;
				continue;
			}

			one = new String(binary, b, p - b, CHARSET);
			b = p + enterLen;

			if (line == 0) {
				// Httpの実行情報を作成.
				convertHttpExecutionAndVersion(out, one);

				// HTTPのバージョンが「0.9」の場合.
				if (out.getHttpVersion().endsWith("0.9")) {
					// 要求情報を解析し、クエリ/ヘッダを作成.
					convertAnalysisQuery(out);
					// For HTTP/0.9 only the request line is used; any further lines are ignored.
					return true;
				}
			} else {
				// Httpヘッダ情報を作成.
				convertHttpHeader(out, one);
			}

			// 対象情報の終端を越えた場合.
			if (p >= endPos) {
				break;
			}

			line++;
		}

		// 要求情報を解析し、クエリ/ヘッダを作成.
		convertAnalysisQuery(out);

		return true;
	}

	/**
	 * 指定１行情報からHTTP実行情報を作成.
	 *
	 * @param out
	 *            返答管理情報が格納されます.
	 * @param oneLine
	 *            HTTPに付与されている実行情報が設定されます.
	 */
	private static final void convertHttpExecutionAndVersion(
			final HttpdRequestImpl out, final String oneLine) throws Exception {
		// The request line needs at least two spaces. Example: "GET /a?b=1 HTTP/1.1" gives pos1 3
		// and pos2 10, so method GET, URL /a?b=1 and version HTTP/1.1; everything after the second
		// space becomes the version.
		int pos1 = oneLine.indexOf(" ");
		int pos2 = oneLine.indexOf(" ", pos1 + 1);
		if (pos1 == -1 || pos2 == -1) {
			throw new IOException("不正なHTTPヘッダです:(" + oneLine + ")-length:"
					+ oneLine.length());
		}
		String exec = oneLine.substring(0, pos1);
		String url = oneLine.substring(pos1 + 1, pos2);
		String version = oneLine.substring(pos2 + 1, oneLine.length());

		out.setMethod(exec.trim());
		out.setUrlPath(url.trim());
		out.setHttpVersion(version.trim());
	}

	/**
	 * 指定HTTPヘッダ情報を取得.
	 *
	 * @param out
	 *            返答管理情報が格納されます.
	 * @param oneLine
	 *            HTTPヘッダの１行情報が設定されます.
	 */
	private static final void convertHttpHeader(final HttpdRequestImpl out,
			final String oneLine) {
		// Splits at the first colon only, so "Host: example:80" gives key Host and value
		// example:80; lines without a colon are dropped.
		int p = oneLine.indexOf(":");
		if (p == -1) { // 情報として正しくない場合.
			return;
		}
		String key = oneLine.substring(0, p).trim();
		String ovs = oneLine.substring(p + 1, oneLine.length());
		if (ovs == null || (ovs = ovs.trim()).length() <= 0) {
			// A header with an empty value is still recorded, with a null value.
			out.getHeader().addHeader(key, null);
			return;
		}
		// Values of keys containing User-Agent, Modified or Date are kept whole even when they
		// contain commas.
		if (key.indexOf("User-Agent") != -1 || key.indexOf("Modified") != -1
				|| key.indexOf("Date") != -1) {
			out.getHeader().addHeader(key, ovs);
			return;
		} else if (ovs.indexOf(",") != -1) {
			// A comma list gives one header value per piece, and empty pieces are dropped. The
			// first piece is also split at its first space unless a quote comes before that space.
			// Example: the pieces "a b" and " c" give a, b and c.
			List<String> lst = StringUtil.cutString(ovs, ",");
			int len = lst.size();
			String o;
			int sp;
			HttpdHeaders header = out.getHeader();
			for (int i = 0; i < len; i++) {
				if (i == 0) {
					o = lst.get(i).trim();
					if (o.length() <= 0) {
						continue;
					} else if ((sp = o.indexOf(" ")) != -1) {
						boolean flg = false;
						for (int j = 0; j < sp; j++) {
							char c = o.charAt(j);
							if (c == '\"' || c == '\'') {
								flg = true;
								break;
							}
						}
						if (flg) {
							header.addHeader(key, o);
						} else {
							header.addHeader(key, o.substring(0, sp).trim());
							header.addHeader(key, o.substring(sp + 1).trim());
						}
					} else {
						header.addHeader(key, o);
					}
				} else {
					o = lst.get(i).trim();
					if (o.length() > 0) {
						header.addHeader(key, o);
					}
				}
			}
			return;
		} else if ((ovs = ovs.trim()).length() > 0) {
			out.getHeader().addHeader(key, ovs);
		}
	}

	/**
	 * クエリ情報を解析してクエリ情報を設定.
	 *
	 * @param out
	 *            返答管理情報が格納されます.
	 */
	public static final void convertAnalysisQuery(final HttpdRequestImpl out) {
		String query;
		String url;
		// When HttpdUtil.getQueryValue yields non-blank text, the path is replaced by
		// getReadName's result and the pairs are added to the query with CHARSET; otherwise a bare
		// trailing '?' is removed, e.g. "/a?" becomes "/a".
		query = HttpdUtil.getQueryValue(out.getUrlPath());
		if (query != null && (query = query.trim()).length() > 0) {
			// 実読み込みパスを取得.
			out.setUrlPath(HttpdUtil.getReadName(out.getUrlPath()));
			// パラメータ変換.
			HttpdUtil.convertQueryByParams(out.getQuery(), query, CHARSET);
		} else if ((url = out.getUrlPath().trim()).endsWith("?")) {
			out.setUrlPath(url.substring(0, url.length() - 1));
		}
	}

	/**
	 * Body変換.
	 *
	 * @param out
	 *            返答管理情報が格納されます.
	 * @param body
	 *            ボディ情報が設定されます.
	 */
	private static final void convertAnalysisBody(final HttpdRequestImpl out,
			String body) {
		// A blank body adds nothing; otherwise it goes through the same convertQueryByParams call
		// as the URL query.
		if (body == null || (body = body.trim()).length() <= 0) {
			return;
		}
		// パラメータ変換.
		HttpdUtil.convertQueryByParams(out.getQuery(), body, CHARSET);
	}

	/**
	 * ボディ変換(multipartFormDataとapplication/x-www-formのみ).
	 *
	 * @param out
	 *            返答管理情報が格納されます.
	 * @param binary
	 *            ボディ情報が設定されます.
	 */
	public static final void convertBody(final HttpdRequestImpl out,
			final byte[] binary) throws Exception {
		int len;
		int p = 0;
		int b = 0;
		int enterLen = ENTER.length;

		// コンテンツタイプ解析.
		String multiPartForm = null;
		String dataType = null;
		String contentType;
		// Every Content-Type value is scanned. The boundary comes from the first value containing
		// multipart/form-data and then boundary=, taken to the end of that value. dataType ends as
		// the last value not starting with the form type, or the first value if all do. Example:
		// urlencoded then text/plain gives text/plain.
		if ((len = out.getHeader().size("Content-Type")) >= 1) {
			for (int i = 0; i < len; i++) {
				contentType = out.getHeader().getHeader("Content-Type", i);
				if (multiPartForm == null) {
					int boundary = -1;
					if ((boundary = contentType
							.indexOf("multipart/form-data")) != -1) {
						if ((boundary = contentType.indexOf("boundary=",
								boundary)) != -1) {
							multiPartForm = contentType.substring(
									boundary + "boundary=".length(),
									contentType.length());
						}
					}
				}
				if (dataType == null
						|| !contentType.startsWith(FORM_CONTENT_TYPE)) {
					dataType = contentType;
				}
			}
		}
		// dataTypeがnullの場合は、application/x-www-form-urlencodedを設定.
		if (dataType == null) {
			// With no Content-Type the body is treated as urlencoded.
			dataType = FORM_CONTENT_TYPE;
		}

		// マルチパートフォームデータが存在する場合.
		if (multiPartForm != null && multiPartForm.length() > 0) {
			// Example: boundary XYZ gives the part separator "--XYZ" and the closing line
			// "--XYZ--".
			String target = "--" + multiPartForm;
			String end = target + "--";
			String one;
			String key = null;
			HttpdBinary upload = null;
			String mimeType = null;
			String uploadKey = null;
			byte[] uploadBinary;
			boolean dataFlag = false;
			boolean keyFlag = false;
			int filenameLen = "; filename=\"".length();
			int nameLen = "; name=\"".length();

			// マルチパートフォームを解析.
			while (true) {
				// For each part, a separator line sets keyFlag and header lines set key, uploadKey
				// and mimeType. The first blank line after the separator sets dataFlag, so the
				// next pass reads content instead of lines.
				if (dataFlag == false) {
					p = binaryIndexOf(binary, ENTER, b, binary.length);
					if (p == -1) {
						break;
					} else if (p == b) {
						if (keyFlag == true) {
							dataFlag = true;
						}
						b += enterLen; // 空行の次からデータが来るよ.
						continue;
					}
					one = new String(binary, b, p - b, CHARSET);
					b = p + enterLen;
					if (keyFlag == false) {
						if (one.equals(target)) {
							keyFlag = true;
							continue;
						} else if (one.equals(end)) { // 終了.
							break;
						} else {
							// Before a separator, any non-blank line other than the separator or
							// the closing line is rejected.
							throw new IllegalArgumentException(
									"不正な条件を検出しました"); // 不正な
						}
					} else {
						if (one.startsWith("Content-Disposition:")) {
							// The filename is taken up to its closing quote and reduced by
							// FileUtil.getFileName; its presence is what makes the part an upload.
							int p2 = one.indexOf("; filename=\"");
							if (p2 != -1) {
								p2 += filenameLen;
								uploadKey = one
										.substring(p2, one.indexOf("\"", p2))
										.trim();
								uploadKey = FileUtil.getFileName(uploadKey)
										.trim();
							}
						}
						// "; name=\"" cannot match inside "; filename=\"" because of the leading
						// semicolon and space, so the field name is found even when both appear; a
						// Content-Disposition line with no name falls through to the throw.
						if ((p = one.indexOf("; name=\"")) != -1) {
							p += nameLen;
							key = one.substring(p, one.indexOf("\"", p)).trim();
							continue;
						} else if (one.startsWith("Content-Type:")) { // コンテントタイプ.
							mimeType = one.substring("Content-Type:".length(), one.length())
									.trim();
							continue;
						} else { // keyが存在しない場合.
							throw new IllegalArgumentException("不正な条件を検出しました:["
									+ one + "]");
						}
					}
				}
				if (uploadKey != null) { // ファイルが存在.
					p = binaryIndexOf(binary, target, b, binary.length);
					if (p == -1) {
						throw new IllegalArgumentException("不正な条件を検出しました");
					} else {
						// アップデータ.
						if (uploadKey != null
								&& (uploadKey = uploadKey.trim()).length() > 0) {
							// The content runs from b to the separator, minus the CR LF in front
							// of it. Example: b 100 and a separator at 110 give 8 bytes, 100 to
							// 107.
							len = p - (b + enterLen);
							uploadBinary = new byte[len];
							System.arraycopy(binary, b, uploadBinary, 0, len);
							// b is left on the separator so the next pass reads it as the next
							// separator or the closing line.
							b = p;
							upload = new HttpdBinary(uploadKey, mimeType,
									uploadBinary);
							out.getQuery().addParam(key, upload);
						} else {
							// An empty filename skips the content without adding a parameter.
							b = p;
						}
					}
				} else {
					// フォームテキスト情報.
					p = binaryIndexOf(binary, target, b, binary.length);
					if (p == -1) {
						throw new IllegalArgumentException("不正な条件を検出しました");
					}
					// Text fields are decoded with CHARSET whatever Content-Type the part
					// declares.
					one = new String(binary, b, p - (b + enterLen), CHARSET);
					b = p;
					out.getQuery().addParam(key, one);
				}
				// All per-part state is cleared so a following part cannot inherit a name, file or
				// type.
				one = key = null;
				mimeType = null;
				dataFlag = keyFlag = false;
				uploadKey = null;
			}
		} else if ((dataType != null)
				&& (dataType.startsWith(FORM_CONTENT_TYPE))) {
			StringBuilder buf = new StringBuilder();
			boolean end = false;
			String one;
			// The urlencoded body is decoded with the charset named in Content-Type, else CHARSET,
			// and its lines are joined with no separator.
			String charset = getCharset(dataType);
			while (end == false) {
				p = binaryIndexOf(binary, ENTER, b, binary.length);
				if (p <= -1) {
					p = binary.length;
					end = true;
				} else if (p == b) {
					b += enterLen;
					continue;
				}
				one = new String(binary, b, p - b, charset);
				// \r,\nを取り除く.
				one = StringUtil.changeString(one, "\r", "");
				one = StringUtil.changeString(one, "\n", "");
				b = p + enterLen;
				// Blank lines were skipped above, so only a line made entirely of stray CR or LF
				// bytes is empty here, and it ends the body early.
				if (one.length() <= 0) {
					break;
				}
				buf.append(one);
			}
			String bodys = buf.toString();
			buf = null;

			// Body情報解析.
			convertAnalysisBody(out, bodys);

			bodys = null;
		}
	}

	/**
	 * 文字セット検出.
	 *
	 * @param contentType
	 *            コンテントタイプを設定します.
	 * @return String 文字セットが設定されます.
	 */
	private static final String getCharset(final String contentType) {
		int p = contentType.indexOf("charset=");
		if (p <= -1) {
			return CHARSET;
		}
		// Returns everything after charset= up to the end. Example:
		// "application/x-www-form-urlencoded; charset=Shift_JIS" gives Shift_JIS, and any later
		// parameter would stay attached.
		return contentType.substring(p + "charset=".length());
	}

}
