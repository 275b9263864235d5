/*
 * Picks the Script class for a script name and runs the script behind an HTTP request. getScript
 * tests explicit extensions first and otherwise dispatches on the suffix of the name without its
 * extension. execution resolves the request to an application-relative path and runs it through
 * TargetScript, with the request and response in a parameter map. An "error<code>" return value is
 * turned into an error page via WriteError.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import gnu.trove.THashMap;

import java.util.Map;

import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.httpd.engine.HttpdDef;
import org.seltanex.seabass.httpd.engine.WriteError;
import org.seltanex.seabass.httpd.engine.script.Script;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.doc.SeaBassDocAnalysis;
import org.seltanex.util.StringUtil;

/**
 * スクリプト種別の判別と、HTTPリクエストからのスクリプト実行.
 */
public class ScriptManager {
	private ScriptManager() {
	}

	/**
	 * 名前から対象のスクリプトを生成.
	 *
	 * @param name
	 *            [application]からのスクリプト名を設定します.
	 * @param currentDirectory
	 *            カレントディレクトリを設定します.
	 * @return Script スクリプトが返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final Script getScript(String name, String currentDirectory) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			return null;
		}
		// Extensions are compared in lower case, so "Page.MHTML" is treated as .mhtml, while the
		// name passed on keeps its case.
		final String lower = name.toLowerCase();
		if (lower.endsWith(".mhtml")) {
			return new MhtmlScript(name, currentDirectory);
		} else if (lower.endsWith(".mttml")) {
			return new TemplateScript(name);
		} else if (lower.endsWith(".sdoc")) {
			// The .sdoc source is read from currentDirectory plus "application/", with a leading
			// "/" removed from the name to avoid a double slash.
			final String cur = ScriptDef.trimCurrentDirectory(currentDirectory) + "application/";
			return new MhtmlScript(SeaBassDocAnalysis.analysis(
					cur + (name.startsWith("/") ? name.substring(1) : name), Script.CHARSET), currentDirectory);
		} else if (lower.endsWith(".xrpt")) {
			return new XReportScript(name, currentDirectory);
		}
		final String base = cutScriptPlus(name);
		// These suffix tests are case-sensitive and run on the stripped name. E.g.
		// "/user/LoginAjax" gives an AjaxScript, but "/user/loginajax" falls through to EtcScript.
		if (base.endsWith("Ajax")) {
			return new AjaxScript(base, currentDirectory);
		} else if (base.endsWith("Filter")) {
			return new FilterScript(base, currentDirectory);
		} else if (base.endsWith("Trigger")) {
			return new TriggerScript(base, currentDirectory);
		} else if (base.endsWith("Report")) {
			return new ReportScript(base, currentDirectory);
		}
		// Controller及び、その他.
		return new EtcScript(base, currentDirectory);
	}

	/**
	 * スクリプトの拡張子([.mhtml .ms .mttml .sdoc .xrpt])を除去.
	 *
	 * @param name
	 *            対象の名前を設定します.
	 * @return String 拡張子を除いた名前が返されます.
	 */
	public static final String cutScriptPlus(String name) {
		if (name == null) {
			return null;
		}
		final String lower = name.toLowerCase();
		for (int i = 0; i < HttpdDef.SEABASS_PLUS.length; i++) {
			// The first matching entry of HttpdDef.SEABASS_PLUS wins; the test uses the
			// lower-cased name, but the cut keeps the caller's case.
			if (lower.endsWith(HttpdDef.SEABASS_PLUS[i])) {
				return name.substring(0, name.length() - HttpdDef.SEABASS_PLUS[i].length());
			}
		}
		return name;
	}

	/**
	 * スクリプトタイプを文字列に変換.
	 *
	 * @param type
	 *            スクリプトタイプを設定します.
	 * @return String スクリプトタイプ名が返されます.
	 */
	public static final String getTypeByString(int type) {
		switch (type) {
		case 0:
			return "trigger";
		case 2:
			return "ajax";
		case 6:
			return "report";
		case 7:
			return "xreport";
		case 10:
			return "mhtml";
		case 20:
			return "model";
		case 31:
			return "inner";
		case 98:
			return "filter";
		case 99:
			return "etc";
		}
		// Codes outside the listed cases, e.g. 1, give "unknown".
		return "unknown";
	}

	/**
	 * URLパスをスクリプトパスに整形.
	 * 前後の空白とクエリを除き、先頭を[/]にして、[.mttml]以外の拡張子を除去します.
	 *
	 * @param path
	 *            対象のURLパスを設定します.
	 * @return String 整形されたパスが返されます. 不正な場合は null が返されます.
	 */
	public static final String trimScriptPath(String path) {
		if (path == null) {
			return null;
		}
		// The query is cut before trimming, so " /a?x " becomes "/a".
		int p = path.indexOf("?");
		if (p != -1) {
			path = path.substring(0, p);
		}
		path = StringUtil.changeString(path.trim(), "\\", "/");
		if (path.length() <= 0) {
			return null;
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		// The .mttml extension is kept because getScript recognizes templates only by it.
		if (path.toLowerCase().endsWith(".mttml")) {
			return path;
		}
		// E.g. " app\top.mhtml?x=1" becomes "/app/top.mhtml", and then "/app/top" if .mhtml is in
		// HttpdDef.SEABASS_PLUS.
		return cutScriptPlus(path);
	}

	/**
	 * HTTPリクエストに対するスクリプトを実行.
	 *
	 * @param request
	 *            リクエストを設定します.
	 * @param response
	 *            レスポンスを設定します.
	 * @param appPath
	 *            アプリケーションディレクトリ(フルパス)を設定します.
	 * @throws Exception
	 *             例外.
	 */
	public static final void execution(HttpdRequest request, HttpdResponse response, String appPath)
			throws Exception {
		// フルパスはURLの確認時に設定されます(テンプレートはURLパスのまま).
		String path = request.getFullPath();
		// A set full path takes precedence; otherwise the URL path is normalized, and only a null
		// result, such as for a blank path, raises 404.
		if (path == null && (path = trimScriptPath(request.getUrlPath())) == null) {
			throw new HttpdStateException(404, "対象スクリプトは存在しません");
		}
		path = StringUtil.changeString(path, "\\", "/");
		if (appPath != null && path.startsWith(appPath)) {
			// E.g. appPath "/srv/app" turns "/srv/app/top" into "/top", so the script is addressed
			// relative to the application directory.
			path = path.substring(appPath.length());
		}
		final Map<String, Object> params = new THashMap<String, Object>();
		// The request and response are handed to the script run through this map, under these
		// fixed keys.
		params.put("_$script$request", request);
		params.put("_$script$response", response);
		final Object ret = TargetScript.executionScript(path, request, params);
		// exit("error<NNN>") はエラーページを出力.
		if (ret instanceof String && !response.isOutputStream()) {
			// The value is trimmed and lower-cased, so " Error404 " maps to status 404; the page
			// is written only while no output has begun.
			String code = ((String) ret).trim().toLowerCase();
			if (code.startsWith("error")) {
				int err = -1;
				try {
					// A non-numeric tail, as in "error" or "errorX", leaves err at -1, so no page
					// is written; "error-1" also parses to -1 and is ignored.
					err = Integer.parseInt(code.substring("error".length()));
				} catch (Exception e) {
				}
				if (err != -1) {
					WriteError.output(request, response, null, err, "error");
				}
			}
		}
	}
}
