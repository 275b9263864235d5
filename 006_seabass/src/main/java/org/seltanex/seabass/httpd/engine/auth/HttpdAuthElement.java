/*
 * Immutable authentication rule for one URL prefix: a scheme code, a realm and the set of allowed
 * user names.
 */
package org.seltanex.seabass.httpd.engine.auth;

import java.util.Set;

/**
 * URL単位の認証定義.
 */
public class HttpdAuthElement {

	/** BASIC認証. */
	public static final int TYPE_BASIC = 0;
	/** DIGEST認証. */
	public static final int TYPE_DIGEST = 1;

	private final String url;
	private final int authType;
	private final String realm;
	private final Set<String> users;

	public HttpdAuthElement(String url, int authType, String realm, Set<String> users) {
		this.url = url;
		this.authType = authType;
		this.realm = realm;
		this.users = users;
	}

	public String getUrl() {
		return url;
	}

	public int getAuthType() {
		return authType;
	}

	public String getRealm() {
		return realm;
	}

	/**
	 * 許可ユーザかチェック(ユーザ指定が無い場合は全ユーザを許可).
	 */
	public boolean isUser(String user) {
		// A null or an empty set means every user is allowed; otherwise the name must be in the
		// set.
		return users == null || users.isEmpty() || users.contains(user);
	}
}
