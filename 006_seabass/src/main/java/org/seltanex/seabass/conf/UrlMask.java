/*
 * Pairs a URL prefix with a network mask, so one can test whether a request path falls under the
 * prefix and whether a client address lies inside the mask.
 */
package org.seltanex.seabass.conf;

import org.seltanex.util.NetMask;

/**
 * URLとマスク情報を扱う.
 */
class UrlMask {

	/** マスク情報を設定. **/
	private NetMask mask = null;

	/** URL情報を設定.**/
	private String url = null;

	/**
	 * コンストラクタ.
	 */
	@SuppressWarnings("unused")
	private UrlMask() {
	}

	/**
	 * コンストラクタ.
	 * @param url
	 * @param mask
	 */
	public UrlMask(String url, String mask)
		throws Exception {
		// Both values must be non-blank, and the mask must contain "/", or construction fails.
		if(url == null || (url = url.trim()).length() <= 0 ||
			mask == null || (mask = mask.trim()).length() <= 0 ||
			mask.indexOf("/") == -1) {
			throw new IllegalArgumentException("引数は不正です");
		}
		if(!url.startsWith("/")) {
			// A leading slash is added, so "app" becomes "/app".
			url = "/" + url;
		}
		NetMask m = new NetMask(mask);
		this.url = url;
		this.mask = m;
	}

	/**
	 * URL指定を判別.
	 * @param url
	 * @return
	 */
	public boolean isUrl(String url) {
		if(url != null && url.length() > 0) {
			// This is a plain prefix test, so "/app" also matches "/apple".
			return url.startsWith(this.url);
		}
		return false;
	}

	/**
	 * マスク範囲内か判別.
	 * @param ipAddress
	 * @return
	 */
	public boolean isMask(String ipAddress) {
		if(ipAddress != null && ipAddress.length() > 0) {
			return mask.isRange(ipAddress);
		}
		return false;
	}

	/**
	 * URL情報を取得.
	 * @return
	 */
	public String getUrl() {
		return url;
	}

}
