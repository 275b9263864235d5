package org.seltanex.html;

/**
 * HTMLのタグ要素.
 * 
 * 
 */
public interface HtmlTagElement {
	/** キー・バリュー(HtmlTagKeyValue).  **/
	public static final int KEY_VALUE = 0;

	/** 単体名(HtmlTagSimbol).  **/
	public static final int SIMBOL = 1;

	/**
	 * 要素タイプを取得.
	 * 
	 * @return
	 */
	public int getType();

	/**
	 * 要素情報を取得.
	 * 
	 * @return
	 */
	public String get();

	/**
	 * 文字列情報の取得.
	 * 
	 * @param buf
	 *            文字列情報を保持する
	 *            StringBuilderを設定します.
	 */
	public void toString(final StringBuilder buf);
}
