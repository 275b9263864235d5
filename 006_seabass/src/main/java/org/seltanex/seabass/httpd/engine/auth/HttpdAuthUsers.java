/*
 * Credential store contract: lists the passwords of a user and tells whether a user exists.
 */
package org.seltanex.seabass.httpd.engine.auth;

/**
 * 認証ユーザ管理.
 */
public interface HttpdAuthUsers {

	/**
	 * ユーザのパスワード一覧(ユーザが存在しない場合はnull).
	 */
	public String[] getPassword(String user) throws Exception;

	public boolean isUser(String user) throws Exception;
}
