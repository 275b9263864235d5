package org.seltanex.seabass.httpd.engine.errors;

import org.seltanex.seabass.httpd.HttpdVersionDef;
import org.seltanex.util.StringUtil;

/**
 * エラーテンプレート処理.
 */
public class HttpdErrorPageTemplate {
	/** エラーコード部分文字定義. **/
	public static final String ERROR_CODE = "[%ERROR_CODE%]";

	/** エラーメッセージ部分文字定義. **/
	public static final String ERROR_MESSAGE = "[%ERROR_MESSAGE%]";

	/** エラー内容部分文字定義. **/
	public static final String ERROR_DETAIL = "[%ERROR_DETAIL%]";

	/** エラーURL部分文字定義. **/
	public static final String ERROR_URL = "[%ERROR_URL%]";

	/** サーバ名部分文字定義. **/
	public static final String SERVER = "[%SERVER%]";

	/** コピーライト部分文字定義. **/
	public static final String COPYRIGHT = "[%COPYRIGHT%]";

	/**
	 * エラーページを作成します.
	 * 
	 * @param template
	 *            エラーページテンプレートが設定されます.
	 * @param code
	 *            対象のエラーコードが設定されます.
	 * @param message
	 *            対象のエラーメッセージが設定されます.
	 * @param detail
	 *            対象のエラー内容が設定されます.
	 * @param url
	 *            URLが設定されます.
	 * @return String エラーページのテンプレートを元にエラー情報が設定された結果が返されます.
	 */
	public static final String createErrorPage(String template, final String code,
			String message, String detail, final String url) throws Exception {
		// The message is trimmed before its length test, so a message of only spaces is rejected
		// like an empty one; detail alone may be null.
		if (template == null || template.length() <= 0 || code == null || code.length() <= 0
				|| message == null || (message = message.trim()).length() <= 0
				|| url == null || url.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		} else if (detail == null) {
			// A null detail becomes an empty string, so its token is removed rather than reaching
			// value.length() in escapeHtml.
			detail = "";
		}

		// The code string is inserted without escaping, unlike the three caller-supplied texts
		// below.
		template = StringUtil.changeString(template, ERROR_CODE, code);
		template = StringUtil.changeString(template, ERROR_MESSAGE, escapeHtml(message));
		template = StringUtil.changeString(template, ERROR_DETAIL, escapeHtml(detail));
		template = StringUtil.changeString(template, ERROR_URL, escapeHtml(url));
		template = StringUtil.changeString(template, SERVER, HttpdVersionDef.getPrintServerName());
		template = StringUtil.changeString(template, COPYRIGHT, HttpdVersionDef.getCopyright());

		return template;
	}

	/**
	 * HTML出力用に文字列を変換します.
	 * 
	 * @param value
	 *            対象の文字列が設定されます.
	 * @return String 変換された文字列が返されます.
	 */
	private static final String escapeHtml(final String value) {
		// Single pass over the input, so entities written here are never escaped again; e.g.
		// "a<b&c" becomes "a&lt;b&amp;c".
		final int len = value.length();
		// The 16 extra chars are only an initial capacity; the builder grows when more entities
		// are added.
		final StringBuilder buf = new StringBuilder(len + 16);
		for (int i = 0; i < len; i++) {
			final char c = value.charAt(i);
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&#39;");
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
