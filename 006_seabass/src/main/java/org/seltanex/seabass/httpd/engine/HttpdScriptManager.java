/*
 * Maps request paths to script files under the application folder and answers existence,
 * readability and time queries for them, while get hands the whole request to ScriptManager. A
 * trimmed script path is tried with the suffixes .ms, Controller.ms, .mhtml, .sdoc and .xrpt in
 * that order, and the first existing file wins. Paths ending in .mttml are templates, answered
 * through TemplateScript instead of the file system. getUsePath stores the resolved file as the
 * request's full path.
 */
package org.seltanex.seabass.httpd.engine;

import org.seltanex.seabass.SeaBassDef;
import org.seltanex.seabass.httpd.HttpdExecutionManager;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.httpd.engine.script.scripts.ScriptManager;
import org.seltanex.seabass.httpd.engine.script.scripts.TemplateScript;
import org.seltanex.seabass.net.HttpdRequestImpl;
import org.seltanex.util.FileUtil;

/**
 * スクリプト実行系Httpリクエストマネージャ.
 */
public class HttpdScriptManager implements HttpdExecutionManager {

	// コントローラファイル名.
	private static final String CONTROLLER = "Controller.ms";
	
	/** リクエストを実行.
	 * 
	 * @param buffer
	 *            ワーク用のバッファが渡されます.
	 * @param request
	 *            httpdRequestが渡されます.
	 * @param response
	 *            httpResponceが渡されます. ここにデータを返してください. また各種クッキーやステータスコードやステータスの変更を行う場合は、ここで変更してください.
	 */
	public void get(byte[] buffer, HttpdRequest request, HttpdResponse respons) throws Exception {
		// No headers or body are written here; ScriptManager receives the request, the response
		// and the application folder.
		ScriptManager.execution(request, respons, SeaBassDef.NOW_APPLICATION_PATH);
	}

	/**
	 * 指定リクエストパスの最終更新時間をチェックし、ファイルのフルパスを設定.
	 * 
	 * @param request
	 * @return long パスのなにかしらの最終更新時間をチェック(判別できない場合は -1L).
	 * @exception Exception
	 */
	@Override
	public long checkToLastUpdateTime(HttpdRequest request) throws Exception {
		String path = getUsePath(request, null);
		if(path == null) {
			return -1L;
		}
		// テンプレートの場合.
		if(path.endsWith(".mttml")) {
			return TemplateScript.getTime(path);
		}
		return FileUtil.getLastTime(path);
	}
	
	/**
	 * 指定パスのファイルの最終更新時間を取得.
	 * 
	 * @return long 最終更新時間(取得できない場合は -1L).
	 */
	@Override
	public long getFileTime(String path) {
		path = ScriptManager.trimScriptPath(path);
		if(path == null) {
			return -1L;
		}
		
		long ret;
		// テンプレートの場合.
		if(path.endsWith(".mttml")) {
			try {
				ret = TemplateScript.getTime(path);
				if(ret != -1L) {
					return ret;
				}
			} catch(Exception e) {}
			// Any template error, or a time of -1, is reported as -1.
			return -1L;
		}
		
		// Controller.msも含め、コントローラ系のファイルをチェック.
		String fullPath = SeaBassDef.NOW_APPLICATION_PATH +
				path.substring(1, path.length());
		// Suffixes are tried in the same order as in getUsePath, so the time belongs to the file
		// that would run. A trimmed path "/shop/" gives NOW_APPLICATION_PATH + "shop/.ms", then
		// "shop/Controller.ms", then .mhtml, .sdoc and .xrpt.
		if((ret = FileUtil.getLastTime(fullPath + ".ms")) != -1L) {
			return ret;
		} else if((ret = FileUtil.getLastTime(fullPath + CONTROLLER)) != -1L) {
			return ret;
		} else if((ret = FileUtil.getLastTime(fullPath + ".mhtml")) != -1L) {
			return ret;
		} else if((ret = FileUtil.getLastTime(fullPath + ".sdoc")) != -1L) {
			return ret;
		} else if((ret = FileUtil.getLastTime(fullPath + ".xrpt")) != -1L) {
			return ret;
		}
		
		return -1L;
	}

	/**
	 * 指定パスのディレクトリが存在するかチェック.
	 * 
	 * @param path
	 *            ディレクトリ名が設定されます. 読み込み用ファイルパスではなく スクリプト起点のパスになります.
	 * @return boolean [true]の場合、ディレクトリは存在する.
	 */
	@Override
	public boolean isDirectory(String path) {
		// Unlike the file checks, this neither trims a script path nor adds a suffix; it drops the
		// leading slash and looks for the folder under the application folder.
		if (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		path = SeaBassDef.NOW_APPLICATION_PATH + path;
		if (FileUtil.isDirExists(path)) {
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
		path = ScriptManager.trimScriptPath(path);
		if(path == null) {
			return false;
		}
		
		// テンプレートの場合.
		if(path.endsWith(".mttml")) {
			try {
				// TemplateScript decides whether a template exists, and an exception there counts
				// as absent.
				if(TemplateScript.isTemplate(path)) {
					return true;
				}
			} catch(Exception e) {}
			return false;
		}
		
		// Controller.msも含め、コントローラ系のファイルをチェック.
		String fullPath = SeaBassDef.NOW_APPLICATION_PATH +
				path.substring(1, path.length());
		if(FileUtil.isFileExists(fullPath + ".ms") ||
			FileUtil.isFileExists(fullPath + CONTROLLER) ||
			FileUtil.isFileExists(fullPath + ".mhtml") ||
			FileUtil.isFileExists(fullPath + ".sdoc") || 
			FileUtil.isFileExists(fullPath + ".xrpt")) {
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
		path = ScriptManager.trimScriptPath(path);
		if(path == null) {
			return false;
		}
		
		// テンプレートの場合.
		if(path.endsWith(".mttml")) {
			try {
				if(TemplateScript.isTemplate(path)) {
					return true;
				}
			} catch(Exception e) {}
			return false;
		}
		
		// Controller.msも含め、コントローラ系のファイルをチェック.
		String fullPath = SeaBassDef.NOW_APPLICATION_PATH +
				path.substring(1, path.length());
		// Each candidate is checked on its own, so the path counts as readable if any of the five
		// is readable, whichever one getUsePath would pick.
		if(FileUtil.isRead(fullPath + ".ms") ||
			FileUtil.isRead(fullPath + CONTROLLER) ||
			FileUtil.isRead(fullPath + ".mhtml") ||
			FileUtil.isRead(fullPath + ".sdoc") || 
			FileUtil.isRead(fullPath + ".xrpt")) {
			return true;
		}
			
		return false;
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
	public static final String getUsePath(HttpdRequest request, String path)
	throws Exception {
		// When path is null, request must be non-null.
		if(path == null) {
			path = request.getUrlPath();
		}
		path = ScriptManager.trimScriptPath(path);
		if(path == null) {
			return null;
		}
		String lower = path.toLowerCase();
		
		// テンプレートの場合は、そのまま実行パス.
		if(lower.endsWith(".mttml")) {
			return path;
		}
		
		String p;
		
		// システムフォルダを取得.
		String fullPath = SeaBassDef.NOW_APPLICATION_PATH +
				path.substring(1, path.length());
		// Each hit is stored as the request's full path (cast to HttpdRequestImpl) before
		// returning. No match leaves the request untouched and returns null.
		if(FileUtil.isFileExists(p = fullPath + ".ms")) {
			if(request != null) {
				((HttpdRequestImpl)request).setFullPath(p);
			}
			return p;
		} else if(FileUtil.isFileExists(p = fullPath + CONTROLLER)) {
			if(request != null) {
				((HttpdRequestImpl)request).setFullPath(p);
			}
			return p;
		} else if(FileUtil.isFileExists(p = fullPath + ".mhtml")) {
			if(request != null) {
				((HttpdRequestImpl)request).setFullPath(p);
			}
			return p;
		} else if(FileUtil.isFileExists(p = fullPath + ".sdoc")) {
			if(request != null) {
				((HttpdRequestImpl)request).setFullPath(p);
			}
			return p;
		} else if(FileUtil.isFileExists(p = fullPath + ".xrpt")) {
			if(request != null) {
				((HttpdRequestImpl)request).setFullPath(p);
			}
			return p;
		}
		
		return null;
	}
	
}
