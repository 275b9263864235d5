package org.seltanex.seabass.httpd.engine.errors;

import org.seltanex.seabass.httpd.HttpdErrorDef;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * エラーページが存在する場合は、エラーページを返す処理.
 */
public class HttpdErrorPageManager {
	/** デフォルトのエラーテンプレート(リソース). **/
	private static final String DEFAULT_TEMPLATE = "org/seltanex/seabass/httpd/engine/errors/default.error";

	/** デフォルトのエラーファイル. **/
	private static final String ERROR_PAGE = "error";

	/** errorPage用ディレクトリ. **/
	private String errorPageDirectory = null;

	/** 対象のエラーページが存在しない場合のデフォルトのテンプレート文字列. **/
	private String defaultTemplate = null;

	/**
	 * コンストラクタ.
	 */
	private HttpdErrorPageManager() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param directory
	 *            エラーページの対象となるベースディレクトリが設定されます.
	 * @throws Exception
	 *             例外.
	 */
	public HttpdErrorPageManager(String directory) throws Exception {
		// The directory is trimmed first; a null or blank value is rejected before any path is
		// built.
		if (directory == null || (directory = directory.trim()).length() <= 0) {
			throw new IllegalArgumentException("カレントディレクトリは不正です");
		}
		// Separators are normalized and the path is wrapped in slashes, e.g. "C:\web" becomes
		// "/C:/web/" and the error root "/C:/web/error/".
		String ds = StringUtil.changeString(directory, "\\", "/");
		if (!ds.startsWith("/")) {
			ds = "/" + ds;
		}
		if (!ds.endsWith("/")) {
			ds = ds + "/";
		}
		this.errorPageDirectory = ds + ERROR_PAGE + "/";
		// Loaded once here; every request without its own page file falls back to this text.
		this.defaultTemplate = FileUtil.getScriptByResource(DEFAULT_TEMPLATE, null);
	}

	@Override
	protected void finalize() throws Exception {
		errorPageDirectory = null;
		defaultTemplate = null;
	}

	/**
	 * エラーページを取得.
	 * 
	 * @param url
	 *            対象のURLが設定されます.
	 * @param code
	 *            対象のエラーコードが設定されます.
	 * @param message
	 *            対象のエラーメッセージが設定されます. nullの場合は、エラーコードに対するメッセージが採用されます.
	 * @param detail
	 *            対象のエラー内容が設定されます.
	 * @return String エラーページのコンテンツが返されます.
	 */
	public String getErrorPage(String url, final int code, String message, final String detail)
			throws Exception {

		// 存在する場合は、指定エラーの中身を取得.
		if (url == null || url.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (message == null || message.length() <= 0){
			// A null or empty message is replaced by the standard text for the code, since the
			// template builder rejects a blank message.
			message = HttpdErrorDef.convertErrorMessage(code);
		}
		String path = url.substring(1, url.length());
		if (!path.endsWith("/")) {
			int p = path.lastIndexOf("/");
			path = path.substring(0, p + 1);
		}
		String template = defaultTemplate;
		// A page file found in the URL's folder or one of its parents wins over the built-in
		// template.
		String useErrorPage = getErrorTemplate(code, "/" + path);
		if (useErrorPage != null) {
			template = useErrorPage;
		}
		useErrorPage = null;

		return HttpdErrorPageTemplate.createErrorPage(template, String.valueOf(code),
				message, detail, url);
	}

	/**
	 * デフォルトエラーページを取得.
	 * 
	 * @param url
	 *            対象のURLが設定されます.
	 * @param code
	 *            対象のエラーコードが設定されます.
	 * @param message
	 *            対象のエラーメッセージが設定されます.
	 * @param detail
	 *            対象のエラー内容が設定されます.
	 * @return エラーページのコンテンツが返されます.
	 */
	public String getDefaultErrorPage(final String url, final int code, final String message,
			final String detail) {
		// Any failure, including a null or blank message, yields null instead of an exception, so
		// callers must handle null.
		try {
			return HttpdErrorPageTemplate.createErrorPage(defaultTemplate, String.valueOf(code),
					message, detail, url);
		} catch (Exception e) {
			// あきらめる.
			return null;
		}
	}

	/**
	 * 対象のエラーページテンプレートを取得.
	 * 
	 * @param state
	 *            対象のステータスコードを設定します.
	 * @param url
	 *            対象のURLを設定します.
	 * @return String テンプレートが返されます.
	 */
	private String getErrorTemplate(int state, final String url) throws Exception {
		// Everything up to and including the first slash is dropped, so "/a/b/" starts the
		// search at "a/b/".
		String path = url;
		int p = path.indexOf("/");
		if (p < 0) {
			path = "";
		} else {
			path = path.substring(p + 1);
		}

		final String codePage = state + ".html";
		final String errorPage = ERROR_PAGE + ".html";
		String target;
		while (true) {
			target = errorPageDirectory + path;
			if (!target.endsWith("/")) {
				target = target + "/";
			}

			// エラーページ＋エラーコード＋拡張子を探す.
			if (FileUtil.isFileExists(target + codePage)) {
				return FileUtil.getFileByString(target + codePage, "UTF8");
			}
			// エラーページ＋拡張子を探す.
			else if (FileUtil.isFileExists(target + errorPage)) {
				return FileUtil.getFileByString(target + errorPage, "UTF8");
			}
			// それ以外の場合は、親ディレクトリを探す.
			else if (path.length() <= 0) {
				return null;
			}
			// Each miss trims trailing segments from the path; it only shrinks, so the loop
			// reaches the empty path and stops.
			p = path.lastIndexOf("/");
			if (p != -1) {
				path = path.substring(0, p);
				p = path.lastIndexOf("/");
				if (p != -1) {
					path = path.substring(0, p);
				} else {
					path = "";
				}
			} else {
				path = "";
			}
		}
	}

}
