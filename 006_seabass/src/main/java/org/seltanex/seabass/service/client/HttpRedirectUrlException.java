/*
 * Checked exception that carries a redirect URL. Only the one-argument constructor sets it; after
 * the no-argument constructor, getRedirectURL returns null.
 */
package org.seltanex.seabass.service.client;

/**
 * リダイレクトの例外.
 */
public class HttpRedirectUrlException extends Exception {
	private static final long serialVersionUID = 4512696352224982986L;
	private String redirectURL = null;

	/**
	 * コンストラクタ.
	 */
	public HttpRedirectUrlException() {
	}
	
	/**
	 * コンストラクタ.
	 * @param url
	 */
	public HttpRedirectUrlException(String url) {
		redirectURL = url;
	}
	
	/**
	 * URL情報を取得.
	 * 
	 * @return
	 */
	public String getRedirectURL() {
		return redirectURL;
	}
}
