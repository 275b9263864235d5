/*
 * Represents one key=value attribute of a tag. On set the key is trimmed and lower-cased, so
 * lookups by key ignore case, while the value is kept as given. toSmart first runs the value
 * through cutEnter so it fits on one line, and both writers choose the quote character from the
 * value.
 */
package org.seltanex.html;

/**
 * HTMLタグ要素(key=value).
 */
public class HtmlTagKeyValue implements HtmlTagElement {
	private String key = null;
	private String value = null;

	/**
	 * コンストラクタ.
	 *
	 * @param key
	 *            キーを設定します.
	 * @param value
	 *            バリューを設定します.
	 */
	public HtmlTagKeyValue(final String key, final String value) {
		set(key, value);
	}

	/**
	 * 設定.
	 *
	 * @param key
	 *            キーを設定します(小文字で保持).
	 * @param value
	 *            バリューを設定します.
	 */
	public void set(final String key, final String value) {
		this.key = HtmlUtil.trim(key).toLowerCase();
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int getType() {
		return KEY_VALUE;
	}

	@Override
	public String get() {
		return key;
	}

	/**
	 * key="value"形式で出力.
	 * 値に「"」が含まれる場合は「'」で囲みます.
	 */
	@Override
	public void toString(final StringBuilder buf) {
		final String v = (value == null) ? "" : value;
		// Single quotes are used only when the value has a double quote and no single quote; e.g.
		// b"x is written as 'b"x', and anything else is wrapped in double quotes.
		final char c = (v.indexOf('"') >= 0 && v.indexOf('\'') < 0) ? '\'' : '"';
		buf.append(key).append("=").append(c).append(v).append(c);
	}

	/**
	 * スマート出力(値の前後空白と改行を除去).
	 */
	public void toSmart(final StringBuilder buf) {
		final String v = (value == null) ? "" : HtmlUtil.cutEnter(value);
		final char c = (v.indexOf('"') >= 0 && v.indexOf('\'') < 0) ? '\'' : '"';
		buf.append(key).append("=").append(c).append(v).append(c);
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		toString(buf);
		return buf.toString();
	}
}
