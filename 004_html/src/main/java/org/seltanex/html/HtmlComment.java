/*
 * Holds one HTML comment's text, trimmed and without its markers, and writes it back either inline
 * or, through toStringByEnter, with the text between line breaks; the list position stays -1 until
 * a caller sets it.
 */
package org.seltanex.html;

/**
 * Htmlコメント.
 */
public class HtmlComment implements HtmlElement {
	/** コメント内容. **/
	private String comment = "";

	/** リスト位置. **/
	private int listNo = -1;

	/**
	 * コンストラクタ.
	 *
	 * @param comment
	 *            「&lt;!--」「--&gt;」を除いたコメント内容を設定します.
	 */
	public HtmlComment(final String comment) {
		// Null becomes an empty comment, so get never returns null.
		this.comment = (comment == null) ? "" : comment.trim();
	}

	/**
	 * コメント内容を取得.
	 *
	 * @return
	 */
	public String get() {
		return comment;
	}

	@Override
	public int getListNo() {
		return listNo;
	}

	@Override
	public void setListNo(final int no) {
		this.listNo = no;
	}

	@Override
	public void toString(final StringBuilder buf) {
		buf.append("<!-- ").append(comment).append(" -->");
	}

	/**
	 * 改行付きで出力(script, style内の「//」コメントを保持するため).
	 *
	 * @param buf
	 */
	public void toStringByEnter(final StringBuilder buf) {
		buf.append("<!--\n").append(comment).append("\n-->");
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		toString(buf);
		return buf.toString();
	}
}
