/*
 * Holds UrlMask entries in 128 buckets, indexed by the URL's character after the leading slash,
 * and decides whether an address may reach a URL. add appends entries to their bucket, and isMask
 * scans only the bucket for the requested URL's second character.
 */
package org.seltanex.seabass.conf;

/**
 * URLと、その許可IPリスト.
 */
class UrlMaskList {
	// ascii.
	private static final int ASCII = 128;

	/** UrlMask設定マスタ情報. **/
	private Object[] topList = null;

	/** urlMaskデータ数.**/
	private int length = 0;

	/**
	 * コンストラクタ.
	 */
	public UrlMaskList() {
		clear();
	}

	/**
	 * 解放処理.
	 */
	@Override
	protected void finalize() throws Exception {
		topList = null;
	}

	/**
	 * データクリア.
	 */
	public void clear() {
		topList = new Object[ASCII];
		length = 0;
	}

	/**
	 * データ追加.
	 * @param mask
	 */
	public void add(UrlMask mask) {
		String url = null;
		if(mask == null ||
			(url = mask.getUrl()) == null || url.length() <= 1) {
			return;
		}
		// The bucket index is the second character masked to 7 bits, so "/api" uses 'a' (97). A
		// character above 127 wraps into 0–127, and a URL of one character or fewer, such as "/",
		// is ignored.
		int no = ((int)url.charAt(1)) & 0x7f;
		UrlMask[] list = null;
		if(topList[no] == null) {
			list = new UrlMask[1];
			topList[no] = list;
			list[0] = mask;
			length ++;
		} else {
			// The bucket grows by copying into an array one slot larger, which keeps entries in
			// insertion order.
			int len = ((UrlMask[])topList[no]).length;
			list = new UrlMask[len + 1];
			System.arraycopy(topList[no], 0,
				list, 0, len);
			topList[no] = list;
			list[len] = mask;
			length ++;
		}
	}

	/**
	 * 接続可能なIPかチェック.
	 * @param url 対象URL.
	 * @param address 接続先IP.
	 * @return [true]の場合、接続許可.
	 */
	public boolean isMask(String url, String address) {
		// A null or one-character URL is allowed; a URL without a leading slash, or a missing
		// address, is refused.
		if(url == null || url.length() <= 1) {
			return true;
		} else if(!url.startsWith("/") ||
			address == null || address.length() <= 0) {
			return false;
		}
		int no = ((int)url.charAt(1)) & 0x7f;
		UrlMask[] list = (UrlMask[])topList[no];
		// If no mask is registered for that first character, access is allowed.
		if(list == null) {
			return true;
		}
		int len = list.length;
		boolean ret = true;
		UrlMask mk;
		// Any prefix match whose mask contains the address allows access. Prefix matches that all
		// fail refuse it, and when no prefix matches, access is allowed, so with only "/admin"
		// registered, "/about" passes for any address.
		for(int i = 0; i < len; i++) {
			mk = list[i];
			if(mk.isUrl(url)) {
				if(mk.isMask(address)) {
					return true;
				}
				ret =  false;
			}
		}
		return ret;
	}

	/**
	 * 格納数を取得.
	 * @return
	 */
	public int size() {
		// This counts every mask added, not the number of buckets.
		return length;
	}
}
