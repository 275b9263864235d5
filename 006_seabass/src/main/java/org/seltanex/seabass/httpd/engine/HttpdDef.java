/*
 * Groups the fixed strings and numbers used by the HTTP engine (protocol versions, auth schemes,
 * methods, header names, index file names, application extensions, MIME types, session names and
 * default sizes) together with three static path helpers. isSeePath checks whether a request path
 * stays inside a probe directory once it is resolved. isApplication recognises application entry
 * extensions and strips them from the request path. toFullUrl turns a relative URL into a
 * root-based URL under the application or public directory.
 */
package org.seltanex.seabass.httpd.engine;

import java.io.IOException;

import org.seltanex.seabass.SeaBassDef;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.util.FileUtil;
import org.seltanex.util.RandomUtil;
import org.seltanex.util.StringUtil;

/**
 * HTTP定義情報.
 *
 */
public abstract class HttpdDef {
	/**
	 * The private constructor, together with the abstract modifier, means the class is never
	 * instantiated and is only used for its static members.
	 */
	private HttpdDef() {
	}

	/** プロトコル情報. **/
	public static final String PROTOCOL_TYPE_HTTP = "HTTP";

	/** プロトコルバージョン情報. **/
	public static final String VERSION_09 = "0.9";

	public static final String VERSION_10 = "1.0";

	public static final String VERSION_11 = "1.1";

	/** 認証タイプ. **/
	public static final String AUTH_TYPE_BASIC = "Basic";

	public static final String AUTH_TYPE_DIGEST = "Digest";

	public static final String AUTH_DIGEST_MD5 = "MD5";

	public static final String AUTH_DIGEST_MD5_SESS = "MD5-sess";

	public static final String AUTH_DIGEST_OPTION = "auth";

	public static final String AUTH_DIGEST_OPTION_INT = "auth-int";

	/** HTTPメソッド. **/
	public static final String METHOD_OPTIONS = "OPTIONS";

	public static final String METHOD_HEAD = "HEAD";

	public static final String METHOD_TRACE = "TRACE";

	public static final String METHOD_GET = "GET";

	public static final String METHOD_POST = "POST";

	/**
	 * Rangeヘッダー関係.
	 */
	public static final String RANGE_HEADER_BYTES = "bytes";

	/** 各種値設定. **/
	public static final String VALUE_ACCEPT = "Accept";

	public static final String VALUE_CHARSET = "Accept-Charset";

	public static final String VALUE_ENCODE = "Accept-Encoding";

	public static final String VALUE_LANG = "Accept-Language";

	public static final String VALUE_ALLOW = "Allow";

	public static final String VALUE_AUTH = "Authorization";

	public static final String VALUE_CACHE_CONTROL = "Cache-Control";

	public static final String VALUE_CONNECTION = "Connection";

	public static final String VALUE_CONTENT_LANG = "Content-Language";

	public static final String VALUE_CONTENT_LENGTH = "Content-Length";

	public static final String VALUE_CONTENT_MD5 = "Content-MD5";

	public static final String VALUE_CONTENT_RANGE = "Content-Range";

	public static final String VALUE_CONTENT_TYPE = "Content-Type";

	public static final String VALUE_DATE = "Date";

	public static final String VALUE_EXPORT = "Export";

	public static final String VALUE_EXPIRES = "Expires";

	public static final String VALUE_MAIL_ADDR = "From";

	public static final String VALUE_HOST = "Host";

	// 作成日を設定します.
	public static final String VALUE_CACHE_TIME = "If-Modified-Since";

	// 更新日付を設定します.
	public static final String VALUE_USE_UPDATE_TIME = "If-Unmodified-Since";

	public static final String VALUE_LAST_UPDATE = "Last-Modified";

	public static final String VALUE_LOCATION = "Location";

	public static final String VALUE_MAX_FORWARDS = "Max-Forwards";

	public static final String VALUE_PRAGMA = "Pragma";

	public static final String VALUE_RANGE = "Range";

	public static final String VALUE_BEFORE_LINK = "Referer";

	public static final String VALUE_NOT_SERVICE = "Retry-After";

	public static final String VALUE_CHANGE_PROTOCOL = "Upgrade";

	public static final String VALUE_SERVER_NAME = "Server";

	public static final String VALUE_CLIENT_NAME = "User-Agent";

	public static final String VALUE_START_AUTH = "WWW-Authenticate";

	/** Not-Session情報. **/
	public static final String NOT_SESSION = "Not-Session";

	/**
	 * インデックスとして扱うファイル名.
	 */
	public static final String[] INDEX_HTML = { "index.htm", "index.html", "default.htm", "default.html", "index.ihtm",
			"index.ihtml" };

	/**
	 * アプリケーション入口の拡張子.
	 */
	public static final String[] SEABASS_PLUS = { ".mhtml", ".ms", ".mttml", ".sdoc", ".xrpt" };

	/**
	 * アドレスバー横に表示されるICONのパス.
	 */
	public static final String ADDRESS_BAR_ICON = "/favicon.ico"; // ICON画像を設定.

	/** 定義情報. **/
	public static final String DEF_CHARSET = "UTF8";

	public static final String DEF_CHARSET_HTML = "UTF-8";

	public static final int BUFFER_SIZE = 1024; // 1024バイトのバッファを確保.

	// MIMEタイプ用.
	public static final String MIME_CHARSET = "; charset=";

	/**
	 * A lowercase utf-8 charset suffix, appended to the three MIME type constants below.
	 */
	public static final String MIME_CHARSET_UTF8 = "; charset=utf-8";

	// アジャックス用MIMEタイプ.
	public static final String AJAX_MIME_TYPE = "text/xml" + MIME_CHARSET_UTF8;

	// MHTML用MIMEタイプ.
	public static final String MHTML_MIME_TYPE = "text/html" + MIME_CHARSET_UTF8;

	// エラーページ用MIMEタイプ.
	public static final String ERROR_PAGE_MIME_TYPE = "text/html" + MIME_CHARSET_UTF8;

	public static final int DEFAULT_PORT = 3333;

	public static final int DEFAULT_NET_CONNECT = 500;

	public static final int DEFAULT_NET_POOL = 15;

	/**
	 * セッション名.
	 */
	public static final String SESSION_PARAM = "_seltanex-session";

	/**
	 * セッションファイル名.
	 */
	public static final String SESSION_FILE_NAME = ".session";

	/** 認証処理成功した場合のサービス定数. **/
	public static final String SUCCESS_AUTH_USER = "_success_auth_user";

	public static final String SUCCESS_AUTH_PASSWD = "_success_auth_passwd";

	/**
	 * SeaBass32暗号パラメータ名.
	 */
	public static final String SEABASS32_PARAM_NAME = "_seabass32";

	/**
	 * _sid.
	 */
	public static final String SEABASS32_SID = "_sid";

	/**
	 * _key.
	 */
	public static final String SEABASS32_KEY = "_key";

	/**
	 * このPathがSEABASSで扱う特殊パスの場合は「true」.
	 *
	 * ※このメソッドは、強制的にパスの走査を減らすようにしています.
	 *
	 * @param path
	 *            対象のパスを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public static final boolean isSeePath(String path) throws Exception {
		// A null or blank path is never treated as a special path.
		if (path == null || (path = path.trim()).length() <= 0) {
			return false;
		} else if (path.startsWith("/@js/")) {
			// リクエストが"/@js/"の場合はチェックしない.
			return true;
		}
		// "*"が登場した場合はパス内にパトランが設定されているので、無条件で偽を返す.
		else if (path.indexOf("*") != -1) {
			// A path containing '*' is a pattern, not a concrete path, so it is rejected before
			// any file-system resolution.
			return false;
		}
		// 末端情報を取得.
		int p = path.lastIndexOf("/");
		// Only the first character of the last segment is checked, so "/a/.x" and "/a/_x" give
		// false, while "/a/" ends in a slash and skips this check.
		if (p >= 0 && p + 1 != path.length()) {
			// 末端の1文字目のデータを取得.
			char s = path.charAt(p + 1);
			// [0-9A-Za-z]以外の場合は走査しない.
			if (!((s >= '0' && s <= '9') || (s >= 'a' && s <= 'z') || (s >= 'A' && s <= 'Z'))) {
				return false;
			}
		}

		// The full path of the current directory; it is stripped from the resolved target below.
		String base = FileUtil.getFullPath(".");

		// ".@xxxx/path~"のパスを生成.
		String chkDir = ".@" + RandomUtil.randomString(15, true, true, true) + "/";
		// The path is placed under a randomly named ".@" directory, and the result is resolved
		// against it. If resolving ".." segments climbs out of that directory, the resolved path
		// no longer starts with the prefix. For example, ".@R/../x" resolves to base + "/x".
		path = chkDir + path;
		String target = FileUtil.getFullPath(path);

		// 対象のパス情報からWEBベースを削除し、先頭から「.@xxxxxxx」で始まる
		// ディレクトリ名が対象の場合は true.
		target = target.substring(base.length() + 1);
		target = StringUtil.changeString(target, "\\", "/") + "/";
		if (!target.startsWith(chkDir)) {
			return false;
		}
		// パスが「.@xxxxxxx」ディレクトリの外に出ていない.
		return true;
	}

	/**
	 * SEABASSのアプリケーション登録おこなっているか否か.
	 *
	 * @param req
	 *            HttpdRequestオブジェクトを設定します.
	 */
	public static final boolean isApplication(HttpdRequest req) {
		// The extension is matched case-insensitively against a lowercase copy, but the original
		// path is what gets cut.
		String path = req.getUrlPath();
		int len = SEABASS_PLUS.length;
		String pw = path.toLowerCase();
		for (int i = 0; i < len; i++) {
			// The comparison is done on a lowercase copy but the original path is cut, so
			// "/a/Page.MS" becomes "/a/Page". The request path is changed as a side effect of a
			// successful match; a template (.mttml) keeps its URL path, which is its name.
			if (pw.endsWith(SEABASS_PLUS[i])) {
				if (!".mttml".equals(SEABASS_PLUS[i])) {
					path = path.substring(0, path.length() - SEABASS_PLUS[i].length());
					req.setUrlPath(path);
				}
				return true;
			}
		}
		// No registered extension matched, so the request path is left unchanged.
		return false;
	}

	/**
	 * リクエストされた URLをfullPathに変換.
	 * 
	 * @param request
	 *            HttpdRequestを設定します.
	 * @param url
	 *            URLパス文字列を設定します.
	 * @return String fullpathが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public final static String toFullUrl(HttpdRequest request, String url) throws Exception {
		// A null or blank URL throws IOException.
		if (url == null || (url = url.trim()).length() <= 0)
			throw new IOException("指定URLパスは不正です");
		else if (url.startsWith("/")) {
			// An absolute URL is returned as is, with no resolution and no directory check.
			return url;
		}
		final String f = request.getFullPath();
		// A relative URL is resolved against the directory of the current request's full path. For
		// example, "/r/app/a/b.ms" with "c.html" gives "/r/app/a/c.html" before normalisation.
		url = FileUtil.getFullPath(f.substring(0, f.lastIndexOf("/") + 1) + url);
		// The directory check is made on the file-system path before it is converted to a URL. The
		// "length() - 1" below keeps the root's trailing slash as the URL's leading '/': with a
		// public root "/r/pub/", "/r/pub/img/a.png" becomes "/img/a.png". A path outside both
		// roots gives "".
		boolean dirMode = FileUtil.isDirExists(url);
		// ルート以下の場合のみ展開.
		if (url.startsWith(SeaBassDef.NOW_APPLICATION_PATH)) {
			// 「/」付きでURLとして展開.
			// アプリに登録されたWEBルートから、URLを作成.
			url = url.substring(SeaBassDef.NOW_APPLICATION_PATH.length() - 1);
		} else if (url.startsWith(SeaBassDef.NOW_PUBLIC_PATH)) {
			// 「/」付きでURLとして展開.
			// 通常PUBLICの場合.
			url = url.substring(SeaBassDef.NOW_PUBLIC_PATH.length() - 1);
		} else
			return "";
		// 参照情報が、ディレクトリの場合.
		if (dirMode) {
			// 最後に「/」をつけてURLとして参照する.
			url += "/";
		}
		// A directory gets a trailing '/', so "/img" becomes "/img/".
		return url;
	}

}
