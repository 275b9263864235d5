/*
 * Turns script and directory names into normalized '/'-separated paths, loads bundled script text
 * from the classpath, and lists the ".ms" scripts under a directory. trimCurrentDirectory supplies
 * the base paths that setDirectoryByBindings stores in a context. getUseScript returns a sorted
 * list of names, which getScriptManagerCode reduces to a SHA1 digest of each name and its
 * last-modified time. The string constants are fixed variable names and mode or result values used
 * elsewhere in the engine.
 */
package org.seltanex.seabass.httpd.engine.script;

import gnu.trove.THashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.httpd.HttpdParams;
import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.util.Digest;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * スクリプト変数定義.
 *
 */
@SuppressWarnings("unchecked")
public class ScriptDef {
	/** モジュールスクリプト.ログ出力変数名. **/
	public static final String SCRIPT_BY_LOG = "log";

	/** モジュールスクリプト.ログの詳細情報変数名. **/
	public static final String SCRIPT_DETAIL = "__$detail$script";

	/** コメットのモード. **/
	public static final String SCRIPT_MODE = "__$type$script";

	/** 現在実行されているスクリプトファイル. **/
	public static final String CURRENT_SCRIPT = "_$current$name";

	/** コメットモード. **/
	public static final String MODE_COMET = "comet";
	/** 非コメットモード. **/
	public static final String MODE_NOT_COMET = "script";
	/** コンソールモード. **/
	public static final String MODE_CONSOLE = "console";

	/** スクリプトソース表示用. **/
	public static final String EXIT_FOODER = "exit() ;\n";

	/** マネージャー機能名. **/
	public static final String MANAGER = "_$$seabass_manager";
	
	/** ベースモデル. **/
	public static final String SCRIPT_BY_MODEL = "_$script$base_model";
	/** エンジン. **/
	public static final String SCRIPT_BY_ENGINE = "_$script$engine";
	/** セッション. **/
	public static final String SCRIPT_BY_SESSION = "_$script$session";
	/** HTTPヘッダー(HttpHeader). **/
	public static final String SCRIPT_BY_HEADER = "_$script$header";
	/** グループIDを格納する変数. **/
	public static final String SCRIPT_BY_GROUP_ID = "_$script$group_id";
	/** COMET引数. **/
	public static final String SCRIPT_BY_COMET_ARGS = "_$script$comet_args";
	/** レスポンス. **/
	public static final String SCRIPT_BY_RESPONSE = "_$script$response";
	/** リクエスト. **/
	public static final String SCRIPT_BY_REQUEST = "_$script$request";
	/** 問い合わせクエリ. **/
	public static final String SCRIPT_BY_QUERY = "_$script$query";

	/** キャッシュDB. **/
	public static final String SCRIPT_CACHE_DB = "_$cachedb$params";
	/** シェアード領域. **/
	public static final String SCRIPT_SHARED = "_$shared$params";

	/** MHTMLで最後に呼び出された場所. **/
	public static final String SCRIPT_LAST_MHTML = "_$script$lastMHTML";

	/** 最後に呼び出された場所. **/
	public static final String SCRIPT_LAST_CONTROLLER = "_$script$controllerName";

	/** 変数(date). **/
	public static final String SCRIPT_DATE = "_$script$date";

	/** リダイレクト実行. **/
	public static final String SCRIPT_RESULT_REDIRECT = "redirect";
	
	/** フォワード実行. **/
	public static final String SCRIPT_RESULT_FORWARD = "forward";
	
	/** エラーとして実行. **/
	public static final String SCRIPT_RESULT_ERROR = "error";

	/**
	 * コンストラクタ.
	 *
	 */
	private ScriptDef() {}

	/**
	 * 現在ディレクトリを変換してしまう.
	 *
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static final String trimCurrentDirectory(String path) throws Exception {
		// The path is trimmed before the check, so a null or blank path throws
		// IllegalArgumentException.
		if(path == null || (path = path.trim()).length() <= 0) {
			throw new IllegalArgumentException("対象ディレクトリ名は不正です");
		}
		path = FileUtil.getFullPath(path);
		// The result always uses '/' and starts and ends with '/'. For example, if the full path
		// is "C:\work\app", it becomes "/C:/work/app/".
		path = StringUtil.changeString(path, "\\", "/");
		if(!path.startsWith("/")) {
			path = "/" + path;
		}
		if(!path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}

	/**
	 * 問い合わせスクリプト名を変換します.
	 *
	 * @param rootDir
	 *            ルートディレクトリを設定します.
	 * @param name
	 *            スクリプト名を設定します.
	 * @return String 結果が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final String convertApplicationName(String rootDir,
			String name) throws Exception {
		// Blank arguments are reported as HTTP 404 rather than as an argument error.
		if(rootDir == null || (rootDir = rootDir.trim()).length() <= 0 || name == null || (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(404, "引数は不正です");
		} else if(name.startsWith("/")) {
			return name;
		} else if(name.startsWith("\\")) {
			return StringUtil.changeString(name, "\\", "/");
		}
		// Strips a leading separator from rootDir and adds a trailing one, so rootDir + name forms
		// a relative path.
		if(rootDir.startsWith("\\") || rootDir.startsWith("/")) {
			rootDir = rootDir.substring(1, rootDir.length());
		}
		if(!rootDir.endsWith("/") && !rootDir.endsWith("\\")) {
			rootDir = rootDir + "/";
		}
		if(name.startsWith("\\") || name.startsWith("/")) {
			name = name.substring(1, name.length());
		}
		if(rootDir.startsWith("\\") || rootDir.startsWith("/")) {
			rootDir = "." + rootDir;
		}
		// The full path of the working directory is the prefix that the resolved script path must
		// start after.
		String wScr = FileUtil.getFullPath(".");
		String param = "";
		// Any query string is split off here so that only the path is resolved, and it is appended
		// again unchanged at the end.
		int p = name.indexOf("?");
		if(p != -1) {
			param = name.substring(p);
			name = name.substring(0, p);
		}
		String file = FileUtil.getFileName(name);
		String nScr = FileUtil.getFullPath(rootDir + name);
		// A resolved path shorter than the working directory cannot lie under it, so it is
		// rejected with 404.
		if(wScr.length() > nScr.length()) {
			throw new HttpdStateException(404, "指定名[" + name + "]の条件は不正です");
		}
		// Removes the working-directory prefix. For example, with the working directory "/srv",
		// rootDir "application" and name "top.ms?x=1", "/srv/application/top.ms" becomes
		// "/application/top.ms", and "?x=1" is appended on return.
		nScr = nScr.substring(wScr.length(), nScr.length());
		wScr = null;
		// If resolving the path changed its last segment, the result no longer ends with the
		// requested file name and is rejected.
		if(!nScr.endsWith(file)) {
			throw new HttpdStateException(404, "指定名["+name+"]の条件は不正です");
		}
		return StringUtil.changeString(nScr, "\\", "/") + param;
	}

	/**
	 * スクリプトを取得.
	 *
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static String getScriptByResource(String name) throws Exception {
		return getScriptByResource(name, null, null);
	}

	/**
	 * 指定リソース上のスクリプトを取得.
	 *
	 * @param name
	 * @param src
	 * @param dest
	 * @return
	 * @throws Exception
	 */
	public static String getScriptByResource(String name, String src, String dest) throws Exception {
		// The name is resolved as a resource of the thread's context class loader and decoded as
		// UTF-8.
		ClassLoader cl = Thread.currentThread()
				.getContextClassLoader();
		BufferedReader br = null;
		try {
			StringBuilder buf = new StringBuilder();
			br = new BufferedReader(new InputStreamReader(cl.getResourceAsStream(name), "UTF8"));
			// Replacement is applied line by line, and only when both src and dest are non-null.
			// Every line, including the last, is followed by "\r\n", so line endings in the result
			// are always CRLF.
			if(src != null && dest != null) {
				for(String s = null; (s = br.readLine()) != null;) {
					s = StringUtil.changeString(s, src, dest);
					buf.append(s);
					buf.append("\r\n");
				}
			} else {
				for(String s = null; (s = br.readLine()) != null;) {
					buf.append(s);
					buf.append("\r\n");
				}
			}
			// The reader is closed and set to null here so that the finally block does not close
			// it a second time.
			br.close(); br = null;
			return buf.toString();
		} catch(Exception e) {
			throw e;
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch(Exception e) {}
			}
		}
	}

	/**
	 * スクリプトマネージャーを実行するための、スクリプトコード.
	 *
	 * @param list
	 *            スクリプトのリスト情報しています.
	 * @param currentDirectory
	 * @return
	 * @throws Exception
	 */
	public static final String getScriptManagerCode(final String[] list, final String currentDirectory) throws Exception {
		// Returns null, not a digest, when there are no scripts.
		if(list == null || list.length <= 0) {
			return null;
		}
		long time;
		int len = list.length;
		StringBuilder buf = new StringBuilder();
		// Builds "name-mtime" entries joined by ':', for example "a.ms-100:b.ms-200", so the
		// digest changes whenever a file is added, removed or modified.
		for(int i = 0; i < len; i ++) {
			if(i != 0) {
				buf.append(":");
			}
			if(list[i].startsWith("/") || list[i].startsWith("\\")) {
				// Rewrites the caller's array in place, removing one leading separator from each
				// entry.
				list[i] = list[i].substring(1);
			}
			buf.append(list[i]);
			// currentDirectory is concatenated directly with the entry, so it must already end
			// with a separator.
			time = FileUtil.getLastTime(currentDirectory + list[i]);
			buf.append("-").append(time);
		}
		byte[] bin = buf.toString().getBytes("UTF8");
		buf = null;
		return Digest.convert("SHA1", bin);
	}

	/**
	 * 指定ディレクトリ名から利用するスクリプトを取得.
	 * 
	 * @param dir
	 * @return
	 * @throws Exception
	 */
	public static final String[] getUseScript(String dir) throws Exception {
		ArrayList<String> lst = new ArrayList<String>();
		// 指定ディレクトリのスクリプトファイルをリストアップ.
		list(lst, dir, dir);
		// 指定ディレクトリのスクリプトが存在しない場合は処理しない.
		if(lst.size() > 0) {
			int len = lst.size();
			String[] ret = new String[len];
			for(int i = 0; i < len; i ++) { ret[i] = lst.get(i); }
			lst = null;
			// Sorting fixes the order of names, which keeps the digest from getScriptManagerCode
			// stable for the same set of files.
			Arrays.sort(ret);
			return ret;
		}
		// Returns null, not an empty array, when no ".ms" file is found.
		return null;
	}
	
	/**
	 * スクリプトのリスト情報を参照します.
	 * @param out
	 * @param b
	 * @param dir
	 * @throws Exception
	 */
	private static final void list(final ArrayList<String> out, final String b, final String dir) throws Exception {
		// Walks the tree recursively, while b stays the root so that every entry is stored
		// relative to it. For example, with b "/srv/app", the file "/srv/app/sub/x.ms" is added as
		// "sub/x.ms".
		String o;
		File fp = new File(dir);
		String[] s = fp.list();
		fp = null;
		if(s != null && s.length > 0) {
			int len = s.length;
			for(int i = 0; i < len; i ++) {
				// Entry names are trimmed in place, and blank entries are skipped.
				if(s[i] == null || ((s[i] = s[i].trim()).length() <= 0)) {
					continue;
				}
				o = dir + FileUtil.FILE_SPACE + s[i];
				if(FileUtil.isDirExists(o)) {
					list(out, b, o);
				} else {
					// The ".ms" extension is matched case-insensitively, and only matching files
					// are collected.
					if(o.toLowerCase().endsWith(".ms")) {
						o = o.substring(b.length(), o.length());
						if(o.indexOf("\\") != -1) {
							o = StringUtil.changeString(o, "\\", "/");
						}
						if(o.startsWith("/")) {
							o = o.substring(1, o.length());
						}
						out.add(o);
					}
				}
			}
		}
	}

	/**
	 * スクリプトのバインディングディレクトリを設定.
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static final void setDirectoryByBindings(SeaBassContext context) throws Exception {
		if(context == null) {
			return ;
		}
		// All three stored paths are built from the normalized working directory, so each one ends
		// with '/'.
		String current = trimCurrentDirectory(".");
		context.put("_$path$currentPath", current);
		context.put("_$path$scriptPath", current + "application/");
		context.put("_$path$modelPath", current + "model/");
	}
	
	/**
	 * 制御クエリを取得.
	 * 
	 * @param p
	 * @return
	 */
	public static final Map<String, Object> getQuery(HttpdParams p) {
		// A null parameter object yields a new empty map instead of null.
		if(p == null) {
			return new THashMap();
		} else { 
			return p.getPrivateMap();
		}
	}

}
