/*
 * Keeps an ordered list of URL-mask and filter pairs and runs the matching filters around a
 * request. add normalizes the mask, stores the pair and then calls the filter's init.
 * executionBeforeFilter walks the list in insertion order, passing each matching filter the
 * response chosen so far, while executionEndFilter and destroyAll walk it in reverse, so the last
 * filter added is the first to finish. A null mask matches every URL; any other mask matches URLs
 * that start with it.
 */
package org.seltanex.seabass.httpd.engine.filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.httpd.HttpdIOFilter;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.util.ObjectList;

/**
 * IOFilterマネージャ.
 */
public class HttpdIOFilterManager {
	private static final Log LOG = LogFactory.getLog(HttpdIOFilterManager.class);

	// [0] => 対象のURL,
	// [1] => HttpdIOFilter
	private final ObjectList list = new ObjectList();

	/**
	 * コンストラクタ.
	 */
	public HttpdIOFilterManager() {
		clear();
	}

	@Override
	protected void finalize() throws Exception {
		list.clear();
	}

	/**
	 * フィルタのクリア.
	 */
	public void clear() {
		list.clear();
	}

	/**
	 * フィルタの解除.
	 */
	public void destroyAll() {
		int len = list.size();
		// Each entry is destroyed in its own try block, so an exception or Error from one filter
		// is logged and the rest are still destroyed.
		for (int i = len - 1; i >= 0; i--) {
			try {
				final Object[] os = (Object[]) list.get(i);
				final HttpdIOFilter filter = (HttpdIOFilter) os[1];
				filter.destroy();
			} catch (Exception e) {
				LOG.error("destroyAll-exception(" + i + ")", e);
			} catch (Error er) {
				LOG.error("destroyAll-error(" + i + ")", er);
			}
		}
	}

	/**
	 * フィルタの追加.
	 * 
	 * @param url
	 *            対象となるURLマスクが設定されます. nullの場合は全てを対象とします.
	 * @param filter
	 *            対象のフィルタが設定されます.
	 */
	public void add(final String url, final HttpdIOFilter filter) throws Exception {
		String urlMask = url;
		if (filter == null) {
			return;
		} else if (urlMask == null || (urlMask = urlMask.trim()).length() <= 0 || urlMask.equals("/")) {
			// A blank mask or a lone "/" is stored as null, the match-all mask; a mask such as
			// "admin" becomes "/admin" below.
			urlMask = null;
		} else if (!urlMask.startsWith("/")) {
			urlMask = "/" + urlMask;
		}
		// 設定.
		list.add(new Object[] { urlMask, filter });
		// 設定直後に初期処理を行う.
		filter.init();
	}

	/**
	 * 引数実行(Before).
	 * 
	 * @param request
	 *            リクエスト情報が渡されます.
	 * @param response
	 *            レスポンス情報が渡されます.
	 */
	public HttpdResponse executionBeforeFilter(final HttpdRequest request, final HttpdResponse response)
			throws Exception {
		HttpdResponse ret = response;
		final String url = request.getUrlPath();
		final int len = list.size();
		for (int i = 0; i < len; i++) {
			final Object[] os = (Object[]) list.get(i);
			final String urlMask = (String) os[0];
			final HttpdIOFilter filter = (HttpdIOFilter) os[1];
			if (urlMask == null || url.startsWith(urlMask)) {
				final HttpdResponse res = filter.beforePointContents(request, ret);
				// The result is compared with the original response, not with ret: e.g. if filter
				// A returns r1 and filter B then returns the original response, ret stays r1.
				if (res != null && res != response) {
					ret = res;
				}
			}
		}
		return ret;
	}

	/**
	 * 引数実行(End).
	 * 
	 * @param request
	 *            リクエスト情報が渡されます.
	 * @param baseResponse
	 *            通常の出力を行う情報が渡されます.
	 * @param dummyResponse
	 *            ダミー出力を行う情報が渡されます.
	 */
	public void executionEndFilter(final HttpdRequest request, final HttpdResponse baseResponse,
			final HttpdResponse dummyResponse) throws Exception {
		final String url = request.getUrlPath();
		final int len = list.size();
		// With filters A then B added, the before pass runs A, B and this pass runs B, A.
		for (int i = len - 1; i >= 0; i--) {
			final Object[] os = (Object[]) list.get(i);
			final String urlMask = (String) os[0];
			final HttpdIOFilter filter = (HttpdIOFilter) os[1];
			if (urlMask == null || url.startsWith(urlMask)) {
				filter.endPointContents(request, baseResponse, dummyResponse);
			}
		}
	}

	/**
	 * フィルタ設定数を取得.
	 * 
	 * @return int 設定数が返されます.
	 */
	public int size() {
		return list.size();
	}

	/**
	 * 設定されたフィルタ情報を文字列で返す.
	 * 
	 * @return String 設定されたフィルタ情報が返されます.
	 */
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		final int len = list.size();
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append("\n");
			}
			final Object[] os = (Object[]) list.get(i);
			final String urlMask = (String) os[0];
			final HttpdIOFilter filter = (HttpdIOFilter) os[1];
			buf.append("url:").append(urlMask).append(" class:").append(filter.getClass().getName());
		}
		return buf.toString();
	}
}
