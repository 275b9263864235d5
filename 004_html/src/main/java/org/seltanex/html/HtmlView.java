/*
 * Holds a piece of markup text that is not a tag, stored trimmed, together with its index in a
 * parent list. toString prints the text as it is, while toString(buf, space) indents every line.
 */
package org.seltanex.html;

/**
 * 純粋なHTMLを保持します.
 * 
 * 
 */
public class HtmlView implements HtmlElement {
	/** 純粋なHTML情報. **/
	private String view = "";

	/** リスト位置. **/
	private int listNo = -1;

	/**
	 * コンストラクタ.
	 * 
	 */
	public HtmlView() {
		view = "";
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param view
	 *            設定対象の情報を設定します.
	 */
	public HtmlView(final String view) {
		set(view);
	}

	/**
	 * 解放処理.
	 * 
	 */
	public void clear() {
		view = "";
	}

	/**
	 * 設定.
	 * 
	 * @param view
	 *            設定対象のＨＴＭＬ情報を設定します.
	 */
	public void set(final String view) {
		// Null or blank input becomes "", so get never returns null.
		if (view == null || view.trim().length() <= 0) {
			this.view = "";
			return;
		}
		this.view = view.trim();
	}

	/**
	 * 取得.
	 * 
	 * @return
	 */
	public String get() {
		return this.view;
	}

	/**
	 * リスト位置取得.
	 * 
	 * @return
	 */
	public int getListNo() {
		return listNo;
	}

	/**
	 * リスト位置を設定します.
	 * 
	 * @param no
	 */
	public void setListNo(final int no) {
		this.listNo = no;
	}

	/**
	 * 文字列情報取得.
	 * 
	 * @param buf
	 *            文字列情報を返す、StringBuilderを設定します.
	 */
	@Override
	public void toString(final StringBuilder buf) {
		buf.append(view);
	}

	/**
	 * 文字列情報取得.
	 * 
	 * @param buf
	 *            文字列情報を返す、StringBuilderを設定します.
	 * @param space
	 *            各行の先頭に付加するスペース数を設定します.
	 */
	public void toString(final StringBuilder buf, final int space) {
		// Carriage returns are removed before splitting on "\n", and each line break is written
		// back as "\r\n" if the text held any "\r"; e.g. "a\r\nb" with space 2 gives "  a\r\n  b".
		final boolean enr = ((view.indexOf("\r") >= 0)
			? true : false);
		final String s;
		if (enr) {
			s = HtmlUtil.changeString(view, "\r", "");
		} else {
			s = view;
		}
		int b = 0;
		int p = s.indexOf("\n");
		// Text without a newline gets a single indent followed by the stored text.
		if (p <= -1) {
			addSpace(buf, space);
			buf.append(view);
		} else {
			do {
				addSpace(buf, space);
				buf.append(s.substring(b, p));
				if (enr) {
					buf.append("\r\n");
				} else {
					buf.append("\n");
				}
				b = p + 1;
			} while ((p = s.indexOf("\n", b)) > -1);
			addSpace(buf, space);
			buf.append(s.substring(b));
		}
	}

	/**
	 * 文字列情報取得.
	 * 
	 * @return String 文字列情報が返されます.
	 */
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		toString(buf);
		return buf.toString();
	}

	/**
	 * 指定数のスペースを追加します.
	 */
	private static final void addSpace(final StringBuilder buf, final int space) {
		for (int i = 0; i < space; i++) {
			buf.append(" ");
		}
	}
}
