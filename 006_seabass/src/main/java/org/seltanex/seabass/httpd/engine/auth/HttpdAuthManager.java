/*
 * Loads per-URL auth rules from the auth file in the application directory and picks the rule for
 * a request path by longest prefix match. create must run before getElement can return anything.
 * It clears and rebuilds the list, so calling it again reloads the file, and a missing file leaves
 * no rules.
 */
package org.seltanex.seabass.httpd.engine.auth;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.seltanex.conf.Config;
import org.seltanex.seabass.httpd.engine.HttpdDef;
import org.seltanex.util.FileUtil;

/**
 * 認証定義の管理.
 * <p>
 * アプリケーションディレクトリの auth.conf を読み込みます. セクション名が対象URL(前方一致)で、
 * type(Basic/Digest, 省略時はBasic), realm, user(許可ユーザ, 複数可, 省略時は全ユーザ)を設定します.
 * </p>
 * 
 * <pre>
 * [/admin/]
 * type=Basic
 * realm=admin
 * user=root
 * </pre>
 */
public class HttpdAuthManager {

	/** 認証定義ファイル名. */
	public static final String AUTH_FILE = "auth.conf";

	private final List<HttpdAuthElement> list = new ArrayList<HttpdAuthElement>();

	public HttpdAuthManager() {
	}

	/**
	 * 認証定義を読み込み.
	 */
	public void create(String appDir) throws Exception {
		list.clear();
		String path = FileUtil.getFullPath(appDir + "/" + AUTH_FILE);
		if (!FileUtil.isFileExists(path)) {
			return;
		}
		Config conf = Config.read(path);
		Object[] sections = conf.getSections();
		if (sections == null) {
			return;
		}
		for (Object o : sections) {
			String url = (String) o;
			// Only the first type and realm values are read, while every user entry is collected;
			// user names that are blank after trimming are dropped.
			String type = conf.get(url, "type", 0);
			String realm = conf.get(url, "realm", 0);
			String[] users = conf.getAll(url, "user");
			Set<String> set = new HashSet<String>();
			if (users != null) {
				for (String u : users) {
					if (u != null && (u = u.trim()).length() > 0) {
						set.add(u);
					}
				}
			}
			// Any type other than the Digest name, including no type, becomes Basic; a blank realm
			// falls back to the trimmed section URL.
			list.add(new HttpdAuthElement(url.trim(),
					HttpdDef.AUTH_TYPE_DIGEST.equalsIgnoreCase((type == null) ? "" : type.trim())
							? HttpdAuthElement.TYPE_DIGEST : HttpdAuthElement.TYPE_BASIC,
					(realm == null || realm.trim().length() <= 0) ? url.trim() : realm.trim(), set));
		}
	}

	/**
	 * URLに対する認証定義を取得(認証不要の場合はnull). 最も長く一致した定義を返します.
	 */
	public HttpdAuthElement getElement(String urlPath) {
		if (urlPath == null) {
			return null;
		}
		HttpdAuthElement ret = null;
		for (HttpdAuthElement e : list) {
			// Strict < keeps the earlier rule when lengths are equal. E.g. the rules "/admin/" and
			// "/admin/sys/" both prefix "/admin/sys/a", and the longer one wins.
			if (urlPath.startsWith(e.getUrl()) && (ret == null || ret.getUrl().length() < e.getUrl().length())) {
				ret = e;
			}
		}
		return ret;
	}
}
