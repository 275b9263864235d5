/*
 * Serves static content: it maps a request's URL path to a file under the public folder or,
 * failing that, the application folder, and writes the file to the response. getUsePath does that
 * lookup and the other methods rely on it. checkToLastUpdateTime stores the resolved path on the
 * request so that get can reuse it. In get, names ending in .js, .css or .ico are read through the
 * shared PublicCache. Include files (.ihtm, .ihtml, .ijs, .icss) are expanded by IncludeScript,
 * and any other file is streamed from disk through the caller's buffer.
 */
package org.seltanex.seabass.httpd.engine;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.seltanex.seabass.SeaBassDef;
import org.seltanex.seabass.httpd.HttpdExecutionManager;
import org.seltanex.seabass.httpd.HttpdMode;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.httpd.engine.script.scripts.IncludeScript;
import org.seltanex.seabass.net.HttpdRequestImpl;
import org.seltanex.util.BinaryUtil;
import org.seltanex.util.FileUtil;

/**
 * 公開用リクエストマネージャ.
 */
public class HttpdPublicManager implements HttpdExecutionManager {

	/** gzip圧縮するの最小値. **/
	protected static final long NOT_GZIP_LENGTH = 1024L;
	
	/** インクルードファイル用の文字セット(UTF8を固定). **/
	protected static final String INCLUDE_FILE_CHARSET = "UTF8";
	
	// JavaScript内にある文字コードに対するスペシャルコードを判別.
	protected static final byte[] JS_SPECIAL_CODE = new byte[] {'$','@','@'};
	
	/** リクエストを実行.
	 * 
	 * @param buffer
	 *            ワーク用のバッファが渡されます.
	 * @param request
	 *            httpdRequestが渡されます.
	 * @param response
	 *            httpResponceが渡されます. ここにデータを返してください. また各種クッキーやステータスコードやステータスの変更を行う場合は、ここで変更してください.
	 */
	public void get(byte[] buffer, HttpdRequest request, HttpdResponse response) throws Exception {
		// ここで取得するファイルパスはサーバパスが取得される. 
		String path = request.getFullPath();
		
		// 設定されていない場合は、getUsePathからパスを取得.
		if(path == null) {
			// No full path is stored, for example because checkToLastUpdateTime did not find a
			// time, so the path is resolved here; for a directory this may also append an index
			// file name to the request's URL path.
			path = getUsePath(request, null);
		}
		
		// The branch order decides how the body is produced: cached bytes, expanded include text,
		// or a raw file stream. A name like "x.ijs" does not end in ".js", so it reaches the
		// include branch, not this one.
		if(isJsOrCssOrIco(path)) {
			// javascriptやcssやicoファイルの場合.
			byte[] data = PublicCache.getInstance().getData(path);
			// Null means the file does not exist on disk, so nothing is written: no create, no
			// headers, no body.
			if(data == null) {
				// データが取得できない場合は何も送信しない.
				return;
			}
			
			// 最終更新時間を取得.
			long time = PublicCache.getInstance().getLastTime(path);
			
			// オブジェクトを設定.
			response.create(request, request.getUrlPath(), request.getKeepAliveTimeout(), request.getKeepAliveCount());
			
			// クッキー設定.
			response.setCookieSession(request);
			
			// キャッシュを設定.
			if(!HttpdMode.cacheMode) {
				// サーバキャッシュがインアクティブ状態の場合は、ブラウザキャッシュを有効.
				response.getHeader().setHeader("Last-Modified",
					HttpdTimestamp.getTimestamp(time));
				// With server caching off, the browser is allowed to cache, using the
				// Last-Modified stamp taken from the cached entry's file time.
				response.setHttpCache(true);
			} else {
				// サーバ側でキャッシュされている場合は、ブラウザヘッダキャッシュを無効.
				response.setHttpCache(false);
			}
			
			// ソケットは閉じない設定.
			response.setHttpClose(false);
			
			// JavaScriptの場合は、$@@のエンコード部分を変換.
			if(path.toLowerCase().endsWith(".js") &&
				BinaryUtil.binaryIndexOf(data, JS_SPECIAL_CODE, 0) != -1) {
				// javascriptをUTF8として取得.
				String js = new String(data, INCLUDE_FILE_CHARSET);
				// 環境変換.
				js = EnvJavascript.convert(request, js);
				// データを変換.
				data = js.getBytes(INCLUDE_FILE_CHARSET);
				// The conversion runs again on every such request and builds a new array, so the
				// bytes held in PublicCache keep their $@@ markers.
				js = null;
			}
			
			// 送信データが1k未満の場合やgzip無効の場合は、gzip圧縮しない.
			if(!response.getGzip() || data.length < NOT_GZIP_LENGTH) {
				// 指定値情報のヘッダを設定する.
				response.setGzip(false);		// 指定サイズ以下の場合はgzip抑制.
				// Content-Length is sent only when the body goes out uncompressed. An 800-byte
				// stylesheet gets gzip turned off and Content-Length 800, while a 5000-byte one
				// with gzip enabled gets no length header here.
				response.getHeader().setHeader("Content-Length", String.valueOf(data.length));
			}
			
			// 送信.
			OutputStream out = null;
			try {
				// データを送信.
				out = response.getOutput();
				out.write(data);
				out.flush();
				out.close();
				// Setting out to null marks a normal close, so the finally block closes the stream
				// only when write, flush or close threw first.
				out = null;
			} finally {
				if(out != null) {
					try {
						out.close();
					} catch(Exception e) {}
				}
			}
			
			
		} else if(includeFileType(path) != -1) {

			// インクルードファイルを読み込む.
			String val = IncludeScript.readScript(path, INCLUDE_FILE_CHARSET);
			// Include text is expanded and encoded in the fixed UTF-8 charset, so the whole body
			// sits in memory and its exact byte count is known before sending.
			byte[] data = val.getBytes(INCLUDE_FILE_CHARSET);
			val = null;

			// オブジェクトを設定.
			response.create(request, request.getUrlPath(), request.getKeepAliveTimeout(), request.getKeepAliveCount());
			
			// クッキー設定.
			response.setCookieSession(request);
			
			// Last-Modified here comes only from the include file's own time on disk.
			if(!HttpdMode.cacheMode) {
				// サーバキャッシュがインアクティブ状態の場合は、ブラウザキャッシュを有効.
				long time = FileUtil.getLastTime(path);
				response.getHeader().setHeader("Last-Modified",
					HttpdTimestamp.getTimestamp(time));
				response.setHttpCache(true);
			} else {
				// サーバ側でキャッシュされている場合は、ブラウザヘッダキャッシュを無効.
				response.setHttpCache(false);
			}
			
			// 送信データが1k未満の場合やgzip無効の場合は、gzip圧縮しない.
			if(!response.getGzip() || data.length < NOT_GZIP_LENGTH) {
				// 指定値情報のヘッダを設定する.
				response.setGzip(false);		// 指定サイズ以下の場合はgzip抑制.
				// This is the same 1024-byte threshold as the cached branch, measured on the
				// expanded bytes rather than the file on disk.
				response.getHeader().setHeader("Content-Length", String.valueOf(data.length));
			}
			
			// ソケットは閉じない設定.
			response.setHttpClose(false);
			
			// 送信.
			OutputStream out = null;
			try {
				// データを送信.
				out = response.getOutput();
				out.write(data);
				out.flush();
				out.close();
				out = null;
			} finally {
				if(out != null) {
					try {
						out.close();
					} catch(Exception e) {}
				}
			}
			
		} else {
			// 通常ファイルの場合.

			// オブジェクトを設定.
			response.create(request, request.getUrlPath(), request.getKeepAliveTimeout(), request.getKeepAliveCount());
			
			// クッキー設定.
			response.setCookieSession(request);
			
			if(!HttpdMode.cacheMode) {
				// サーバキャッシュがインアクティブ状態の場合は、ブラウザキャッシュを有効.
				long time = FileUtil.getLastTime(path);
				response.getHeader().setHeader("Last-Modified",
					HttpdTimestamp.getTimestamp(time));
				response.setHttpCache(true);
			} else {
				// サーバ側でキャッシュされている場合は、ブラウザヘッダキャッシュを無効.
				response.setHttpCache(false);
			}
			
			// The size is read from disk before the file is opened and is checked against the same
			// 1024-byte threshold.
			long allLen = FileUtil.getLength(path);
			
			// 送信データが1k未満の場合やgzip無効の場合は、gzip圧縮しない.
			if(!response.getGzip() || allLen < NOT_GZIP_LENGTH) {
				response.setGzip(false);
				// 指定値情報のヘッダを設定する.
				response.getHeader().setHeader("Content-Length", String.valueOf(allLen));
			}
			
			response.setHttpClose(false);
			
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new BufferedInputStream(new FileInputStream(path));
				out = response.getOutput();
				// Copies the file in chunks the size of the caller's buffer. A read of 0 just
				// loops again; only -1 (end of stream) flushes, closes both streams and leaves the
				// loop.
				for(int len;;) {
					len = in.read(buffer);
					if(len <= 0) {
						if(len <= -1) {
							out.flush();
							// Both streams are set to null right after a normal close, so the
							// finally block closes only those left open by an exception.
							out.close(); out = null;
							in.close(); in = null;
							break;
						}
					} else {
						out.write(buffer, 0, len);
					}
				}
				
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch(Exception e) {}
				}
				if(out != null) {
					try {
						out.close();
					} catch(Exception e) {}
				}
			}
		}
	}
	
	/**
	 * 指定リクエストパスの最終更新時間をチェックし、ファイルのフルパスを設定.
	 * 
	 * @param request
	 * @return long パスのなにかしらの最終更新時間をチェック(判別できない場合は -1L).
	 * @exception Exception
	 */
	public long checkToLastUpdateTime(HttpdRequest request)
	throws Exception {
		// The result stays -1 when the path does not resolve, when a cached-type file is missing
		// or unreadable, or when any other file does not exist.
		long ret = -1L;
		
		// 処理対象となるパスを取得.
		String path = getUsePath(request, null);
		if(path != null) {
			if(isJsOrCssOrIco(path)) {
				// Javascript, Css, Icoの場合.
				// キャッシュ対象となる.
				try {
					// This call loads the file into PublicCache if it is not there yet.
					// Exceptions, such as the 403 for an unreadable file, are swallowed and leave
					// -1.
					ret = PublicCache.getInstance().getLastTime(path);
				} catch(Exception e) {}
			} else {
				if(FileUtil.isFileExists(path)) {
					ret = FileUtil.getLastTime(path);
				}
			}
		}
		
		// The full path is stored only on success; after a -1, get resolves the path again itself.
		// The cast requires the request to be an HttpdRequestImpl.
		if(ret != -1L) {
			// 最終更新時間が取得できた場合だけフルパスを設定.
			((HttpdRequestImpl)request).setFullPath(path);
		}
		
		return ret;
	}
	
	/**
	 * 指定パスのファイルの最終更新時間を取得.
	 * 
	 * @return long 最終更新時間(取得できない場合は -1L).
	 */
	@Override
	public long getFileTime(String path) {
		// The lookup runs without a request, so no URL path is changed even when a directory
		// resolves to an index file.
		path = getUsePath(null, path);
		if(path == null) {
			return -1L;
		}
		
		if(isJsOrCssOrIco(path)) {
			// Javascript, Css, Icoの場合.
			// キャッシュ対象となる.
			try {
				return PublicCache.getInstance().getLastTime(path);
			} catch(Exception e) {}
		} else {
			if(FileUtil.isFileExists(path)) {
				return FileUtil.getLastTime(path);
			}
		}

		return -1L;
	}

	/**
	 * 指定パスのディレクトリが存在するかチェック.
	 * 
	 * @param path
	 *            ディレクトリパスが設定されます. 読み込み用ファイルパスでなく、スクリプト起点が取得されます.
	 * @return boolean [true]の場合、ディレクトリは存在する.
	 */
	@Override
	public boolean isDirectory(String path) {
		// Only the public folder is checked here, while file lookups also fall back to the
		// application folder. The leading slash is dropped, so "/img" and "img" name the same
		// folder.
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		if (FileUtil.isDirExists(SeaBassDef.NOW_PUBLIC_PATH + path)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 指定パスのファイルが存在するかチェック.
	 * 
	 * @param path
	 *            ファイルパスが設定されます. 読み込み用ファイルパスでなく、スクリプト起点が取得されます.
	 * @return boolean [true]の場合、ファイルは存在する.
	 */
	@Override
	public boolean isPath(String path) {
		path = getUsePath(null, path);
		if (path == null) {
			return false;
		}
		if (isJsOrCssOrIco(path)) {
			// Javascript, Css, Icoの場合.
			// キャッシュ対象となる.
			try {
				// A cached time above zero counts as present. A missing file gives -1 and an
				// unreadable one throws; both give false. The check also loads the file into the
				// cache.
				if(PublicCache.getInstance().getLastTime(path) > 0L) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
			}
			return false;
		} else if(FileUtil.isFileExists(path)) {
			return true;
		}
		return false;
	}

	/**
	 * 指定パスのファイルが読み込み可能かチェック.
	 * 
	 * @param path
	 *            ファイルパスが設定されます. 読み込み用ファイルパスでなく、スクリプト起点が取得されます.
	 * @return boolean [true]の場合、ファイルは存在する.
	 */
	@Override
	public boolean isRead(String path) {
		path = getUsePath(null, path);
		if (path == null) {
			return false;
		}
		// Cached types are judged by whether PublicCache can load them, so an unreadable file
		// throws there and gives false; other types ask the file system directly.
		if (isJsOrCssOrIco(path)) {
			// Javascript, Css, Icoの場合.
			// キャッシュ対象となる.
			try {
				if(PublicCache.getInstance().getLastTime(path) > 0L) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
			}
			return false;
		}
		return FileUtil.isRead(path);
	}
	
	/**
	 * 実際に使用されるパスを取得.
	 * 
	 * @param request
	 *            リードエスト情報が渡されます.
	 *            この情報を使い、換算されたパスを設定するので、
	 *            この情報を更新します. しかし名前解決ができない場合は更新されないので注意してください.
	 * @param path
	 *            [null以外]の場合は、requestからではなく、こちらを優先させます.
	 * @return String [ファイルフルパス]が返されます.
	 */
	public static final String getUsePath(HttpdRequest request, String path) {
		// When path is null, request must be non-null and its URL path is used. A non-null path
		// lets callers resolve without a request.
		if(path == null) {
			path = request.getUrlPath();
		}
		String lower = path.toLowerCase();
		
		String ph;	// パス情報を格納.
		// favicon.icoの場合...
		if(lower.endsWith("/favicon.ico")) {
			// httpd_publicフォルダを参照.
			ph = SeaBassDef.NOW_PUBLIC_PATH + path;
			// isBaseFile requires the file to exist and to stay under the base folder after
			// normalizing, so a favicon is first looked for at its requested location, public
			// before application.
			if(isBaseFile(SeaBassDef.NOW_PUBLIC_PATH, ph)) {
				return ph;
			}
			// application_pathDocumentフォルダを参照.
			ph = SeaBassDef.NOW_APPLICATION_PATH + path;
			if(isBaseFile(SeaBassDef.NOW_APPLICATION_PATH, ph)) {
				return ph;
			}
		}
		
		// favicon.icoの場合...
		if(lower.equals("/favicon.ico")) {
			// httpd_public/img内に存在する場合.
			ph = SeaBassDef.NOW_PUBLIC_PATH + "img/" + "/favicon.ico".substring(1, "/favicon.ico".length());
			// For exactly /favicon.ico, four fixed locations are tried in order: public img
			// folder, public root, application img folder, application root. Deeper favicon paths
			// skip this block and use the general lookup below.
			if(FileUtil.isFileExists(ph)) {
				return ph;
			}
			// httpd_publicフォルダを参照.
			ph = SeaBassDef.NOW_PUBLIC_PATH + "/favicon.ico".substring(1, "/favicon.ico".length());
			if(FileUtil.isFileExists(ph)) {
				return ph;
			}
			// application_pathDocument/img内に存在する場合.
			ph = SeaBassDef.NOW_APPLICATION_PATH + "img/" + "/favicon.ico".substring(1, "/favicon.ico".length());
			if(FileUtil.isFileExists(ph)) {
				return ph;
			}
			// application_pathDocumentフォルダを参照.
			ph = SeaBassDef.NOW_APPLICATION_PATH + "/favicon.ico".substring(1, "/favicon.ico".length());
			if(FileUtil.isFileExists(ph)) {
				return ph;
			}
		}
		// favicon.ico以外の場合の処理.
		else {
			String pp;
			// htmlファイルやインクルードファイルの場合.
			if(lower.endsWith(".html") || lower.endsWith(".htm") ||
				includeFileType(lower) != -1) {
				// パス補正.
				if(path.startsWith("/")) {
					// The slash is stripped before joining, so "/docs/a.html" becomes
					// NOW_PUBLIC_PATH + "docs/a.html". The public folder wins when both folders
					// hold the file.
					path = path.substring(1, path.length());
				}
				// httpd_publicフォルダを参照.
				pp = SeaBassDef.NOW_PUBLIC_PATH + path;
				if(isBaseFile(SeaBassDef.NOW_PUBLIC_PATH, pp)) {
					return pp;
				}
				// application_pathDocumentフォルダを参照.
				pp = SeaBassDef.NOW_APPLICATION_PATH + path;
				if(isBaseFile(SeaBassDef.NOW_APPLICATION_PATH, pp)) {
					return pp;
				}
			}
			// 指定の場合がファイル指定だけでない場合...
			else {
				// 先頭の無駄なスラッシュを排除.
				int len;
				// One leading slash is stripped unless the trimmed path is just "/". So "/" is
				// kept and later gets an index file appended, while "/img/a.png" becomes
				// "img/a.png". The trim runs only when the path starts with a slash.
				if(path.startsWith("/") && (path = path.trim()).length() != (len = 1)) {	//判定.
					path = path.substring(1, path.length());
				}
				// 最後が/の場合...
				if(path.endsWith("/")) {
					
					// A directory request tries each INDEX_HTML name in array order, first in the
					// public folder and then in the application folder; the first existing file
					// wins.
					len = HttpdDef.INDEX_HTML.length;
					
					// httpd_publicフォルダを参照.
					pp = SeaBassDef.NOW_PUBLIC_PATH + path;
					for(int i = 0; i < len; i ++) {
						ph = pp + HttpdDef.INDEX_HTML[i];
						if(isBaseFile(SeaBassDef.NOW_PUBLIC_PATH, ph)) {
							// ファイルを代入.
							if(request != null) {
								// The chosen index name is appended to the request's URL path, so
								// "/docs/" becomes "/docs/" plus that name.
								request.setUrlPath(request.getUrlPath() +
									HttpdDef.INDEX_HTML[i]);
							}
							return ph;
						}
					}
					// application_pathDocumentフォルダを参照.
					pp = SeaBassDef.NOW_APPLICATION_PATH + path;
					for(int i = 0; i < len; i ++) {
						ph = pp + HttpdDef.INDEX_HTML[i];
						if(isBaseFile(SeaBassDef.NOW_APPLICATION_PATH, ph)) {
							// ファイルを代入.
							if(request != null) {
								request.setUrlPath(request.getUrlPath() +
									HttpdDef.INDEX_HTML[i]);
							}
							return ph;
						}
					}
					// No index file in either folder means the directory resolves to nothing, and
					// the request is left unchanged.
					return null;
				}
				// それ以外の指定.
				else {
					// httpd_publicフォルダを参照.
					ph = SeaBassDef.NOW_PUBLIC_PATH + path;
					if(isBaseFile(SeaBassDef.NOW_PUBLIC_PATH, ph)) {
						return ph;
					}
					// application_pathDocumentフォルダを参照.
					ph = SeaBassDef.NOW_APPLICATION_PATH + path;
					if(isBaseFile(SeaBassDef.NOW_APPLICATION_PATH, ph)) {
						return ph;
					}
					
					return null;
				}
			}
		}
		// Reached only for an exact /favicon.ico that none of the four locations hold.
		return null;
	}
	
	/**
	 * 指定ファイルが存在し、基準フォルダ配下にあるかチェック.
	 * 
	 * @param base
	 * @param name
	 * @return
	 */
	private static final boolean isBaseFile(String base, String name) {
		if(!FileUtil.isFileExists(name)) {
			return false;
		}
		try {
			// Both paths are made absolute and normalized, so ".." segments are resolved before
			// the comparison. Path.startsWith compares whole name elements: with base "pub", both
			// "pub/../x.txt" and "pub2/x.txt" fail.
			Path b = Paths.get(base).toAbsolutePath().normalize();
			Path f = Paths.get(name).toAbsolutePath().normalize();
			return f.startsWith(b);
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * javascriptやcssやicoファイルかチェック.
	 * 
	 * @param name
	 * @return
	 */
	private static final boolean isJsOrCssOrIco(String name) {
		// Matching ignores case, so "APP.JS" counts as JavaScript.
		name = name.toLowerCase();
		if(!name.endsWith(".js") && !name.endsWith(".css") &&
			!name.endsWith(".ico")) {
			return false;
		}
		return true;
	}
	
	/**
	 * インクルードファイルタイプ判定.
	 * 
	 * @param path
	 * @return
	 */
	private static final int includeFileType(String path) {
		path = path.toLowerCase();
		// The codes 0, 1 and 2 separate the .ihtm/.ihtml, .ijs and .icss groups, but the callers
		// here only compare the result against -1.
		if(path.endsWith(".ihtm") || path.endsWith(".ihtml")) {
			return 0;
		} else if(path.endsWith(".ijs")) {
			return 1;
		} else if(path.endsWith(".icss")) {
			return 2;
		}
		return -1;
	}
}
