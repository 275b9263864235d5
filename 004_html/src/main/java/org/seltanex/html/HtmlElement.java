package org.seltanex.html;

/**
 * Html構造要素定義.
 */
public interface HtmlElement {
	/**
	 * 要素NOを取得.
	 *
	 * @return
	 */
	public int getListNo();

	/**
	 * 要素NOを設定.
	 *
	 * @param no
	 */
	public void setListNo(final int no);

	/**
	 * 文字列に変換.
	 *
	 * @param buf
	 */
	public void toString(final StringBuilder buf);
}
