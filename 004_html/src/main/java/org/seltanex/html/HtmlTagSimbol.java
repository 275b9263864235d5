/*
 * Represents a tag attribute given as a bare name, such as checked, stored trimmed and lower-cased
 * and written back unchanged.
 */
package org.seltanex.html;

/**
 * HTMLタグ要素(値を持たない単体名).
 */
public class HtmlTagSimbol implements HtmlTagElement {
	private String name = null;

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            単体名を設定します.
	 */
	public HtmlTagSimbol(final String name) {
		this.name = HtmlUtil.trim(name).toLowerCase();
	}

	@Override
	public int getType() {
		return SIMBOL;
	}

	@Override
	public String get() {
		return name;
	}

	@Override
	public void toString(final StringBuilder buf) {
		buf.append(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
