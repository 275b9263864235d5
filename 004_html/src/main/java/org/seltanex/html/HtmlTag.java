/*
 * Represents one HTML tag: its lowercased name, whether it is an end tag or a self-closing tag,
 * and an ordered list of attribute elements, either key-value pairs or bare symbols. The attribute
 * methods do nothing, or return null or 0, on an end tag. convert builds an instance from tag text
 * with help from HtmlAnalysis. innerHTML, addHTML and getPath need a parent Html and a list
 * position set through it, and find the closing tag with Html.getEndTag; without these they return
 * early or yield "".
 */
package org.seltanex.html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * HTMLタグ.
 * 
 * 
 */
public class HtmlTag implements HtmlElement {
	private String tagName = null;
	private List<HtmlTagElement> elements = null;
	/**
	 * True for a closing tag such as </div>; such a tag keeps no attributes and no id.
	 */
	private boolean endFlag = false;
	/**
	 * True only for a non-end tag written to close itself; the output methods then add " / "
	 * before ">".
	 */
	private boolean startEndFlag = false;

	/**
	 * Value of the id attribute, taken from the constructor list or from later key-value adds.
	 */
	private String id = null;
	/**
	 * Index of this tag in its parent's element list, -1 while it is in no list.
	 */
	private int listNo = -1;
	private Html parent = null;

	private HtmlTag() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param se
	 *            自動で閉じるタグの場合は、trueを設定します.
	 * @param end
	 *            endタグの場合は、trueを設定します.
	 * @param tag
	 *            対象のタグ名を設定します.
	 */
	public HtmlTag(final boolean se, final boolean end, final String tag)
		throws IOException {
		this(se, end, tag, null);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param se
	 *            自動で閉じるタグの場合は、trueを設定します.
	 * @param end
	 *            endタグの場合は、trueを設定します.
	 * @param tag
	 *            対象のタグ名を設定します.
	 * @param elements
	 *            対象のタグ要素情報を設定します.
	 */
	public HtmlTag(
		final boolean se, final boolean end, final String tag,
			final List<HtmlTagElement> elements)
		throws IOException {
		if (tag == null || HtmlUtil.trim(tag).length() < 0) {
			throw new IOException("不正なタグ名が設定されました");
		}
		final String name = HtmlUtil.trim(tag);
		// The name is stored trimmed and lowercased, so "DIV" and "div" give the same tag.
		this.tagName = name.toLowerCase();
		this.endFlag = end;
		// endタグの場合は、自動クローズ扱いにしない.
		this.startEndFlag = !end && se;
		// End tags ignore the passed elements, so they keep a null list and no id.
		if (!end) {
			this.elements = elements;
			checkId(elements);
		}
	}

	/**
	 * シンボル要素を追加します.
	 * 
	 * @param simbol
	 *            追加するシンボル条件を設定します.
	 */
	public void add(final String simbol) {
		if (endFlag) { return; }
		String s;
		// Null or blank input is ignored, and the stored text is trimmed.
		if (simbol == null || (s = HtmlUtil.trim(simbol)).length() <= 0) {
			return;
		}
		add(new HtmlTagSimbol(s));
	}

	/**
	 * キー・バリュー要素を追加します.
	 * 
	 * @param key
	 *            追加するキーを設定します.
	 * @param value
	 *            追加するバリューを設定します.
	 */
	public void add(final String key, final String value) {
		if (endFlag) { return; }
		String k;
		if (key == null || (k = HtmlUtil.trim(key)).length() <= 0) {
			return;
		}
		add(new HtmlTagKeyValue(k, value));
	}

	/**
	 * 要素を追加します.
	 * 
	 * @param element
	 *            追加する要素を設定します.
	 */
	public void add(final HtmlTagElement element) {
		if (endFlag) { return; }
		if (element == null) {
			return;
		}
		if (this.elements == null) {
			this.elements = new ArrayList<HtmlTagElement>();
		}
		// An id key with a non-empty value updates the id. Key-value pairs then go through addTo,
		// so a repeated key is merged instead of duplicated, while symbols are appended as they
		// are.
		if (element instanceof HtmlTagKeyValue) {
			final HtmlTagKeyValue kv = (HtmlTagKeyValue) element;
			if ("id".equals(kv.getKey())) {
				final String tagId = kv.getValue();
				if (tagId != null && tagId.length() > 0) {
					this.id = tagId;
				}
			}
			addTo(kv);
		} else {
			this.elements.add(element);
		}
	}

	/**
	 * key-valu 情報を追加します.
	 * 
	 * @param tkv
	 *            追加するKeyValue情報を設定します.
	 */
	private void addTo(final HtmlTagKeyValue tkv) {
		// Keys are compared exactly, case included, against the existing key-value elements.
		final int len = this.elements.size();
		final String key = tkv.getKey();
		// KEY部分に一致する要素が存在する場合は、
		// そのKEY部分をトレースする.
		for (int i = 0; i < len; i++) {
			final HtmlTagElement em = this.elements.get(i);
			if (em instanceof HtmlTagKeyValue) {
				final HtmlTagKeyValue kv = (HtmlTagKeyValue) em;
				if (key.equals(kv.getKey())) {
					// style, on??? その場合は[;]区切りのマージ処理を行う.
					if (key.equals("style") || key.startsWith("on")) {
						final String v = kv.getValue();
						// For example, an existing style "color:red" merged with "margin:0"
						// becomes "color:red;margin:0".
						kv.set(key, new StringBuilder(String.valueOf(v)).append(";")
							.append(tkv.getValue()).toString());
					} else {
						// 直接更新.
						kv.set(key, tkv.getValue());
					}
					return;
				}
			}
		}
		// 存在しない場合は、要素に追加する.
		this.elements.add(tkv);
	}

	/**
	 * 指定要素を取得します.
	 * 
	 * @param no
	 *            取得要素を設定します.属性名と違い、属性要素０から大丈夫です.
	 * @return HTMLTagElement 対象要素が返されます.
	 */
	public HtmlTagElement get(final int no) {
		if (endFlag) { return null; }
		// A tag without elements, or a position that is negative or past the end, returns null.
		if (this.elements == null || no <= -1 || no >= this.elements.size()) {
			return null;
		} else {
			return this.elements.get(no);
		}
	}

	/**
	 * 指定要素を取得します.
	 * 
	 * @param name
	 *            取得key-valueの要素名を設定します.
	 * @return HTMLTagKeyValue 対象要素が返されます.
	 *         key-valueが存在しない場合は、ヌルが返されます.
	 */
	public HtmlTagElement get(final String name) {
		return get(name, 0);
	}

	/**
	 * 指定要素を取得します.
	 * 
	 * @param name
	 *            取得key-valueの要素名を設定します.
	 * @param off
	 *            指定の要素開始位置を設定します.
	 * @return HTMLTagKeyValue 対象要素が返されます.
	 *         key-valueが存在しない場合は、ヌルが返されます.
	 */
	public HtmlTagElement get(final String name, final int off) {
		if (endFlag) { return null; }
		// search returns -1 when nothing matches, and get(-1) then yields null, so a missing name
		// gives null and not an exception.
		return get(search(name, off));
	}

	/**
	 * 指定要素を削除します.
	 * 
	 * @param no
	 *            削除要素を設定します.属性名と違い、属性要素０から大丈夫です.
	 * @return HTMLTagElement 対象要素が返されます.
	 */
	public HtmlTagElement remove(final int no) {
		if (endFlag) { return null; }
		if (this.elements == null || no <= -1 || no >= this.elements.size()) {
			return null;
		} else {
			return this.elements.remove(no);
		}
	}

	/**
	 * 指定要素を削除します.
	 * 
	 * @param name
	 *            削除key-valueの要素名を設定します.
	 * @return HTMLTagKeyValue 対象要素が返されます.
	 */
	public HtmlTagElement remove(final String name) {
		return remove(name, 0);
	}

	/**
	 * 指定要素を削除します.
	 * 
	 * @param name
	 *            削除key-valueの要素名を設定します.
	 * @param off
	 *            検索開始位置を設定します.
	 * @return HTMLTagKeyValue 対象要素が返されます.
	 *         範囲外の場合はnullが返されます.
	 */
	public HtmlTagElement remove(final String name, final int off) {
		if (endFlag) { return null; }
		// As with get, a name that is not found leads to remove(-1), which returns null.
		return remove(search(name, off));
	}

	/**
	 * ＨＴＭＬを自分のタグ終了部分に対して付け加えます.
	 * 
	 * @param html
	 *            追加するＨＴＭＬを設定します.
	 */
	public void addHTML(final String html)
		throws IOException {
		if (html == null || html.trim().length() <= 0) {
			return;
		}
		// Only a tag placed in a parent, with a known position and a matching end tag, can take
		// HTML; blank HTML is ignored, and the inserted text is trimmed.
		if (this.listNo < 0 || this.parent == null) {
			return;
		}
		final HtmlTag t = this.parent.getEndTag(this);
		if (t == null) {
			return;
		}
		// Html.insert adds after the given element, so inserting after the element before the end
		// tag puts the trimmed HTML just before the closing tag.
		parent.insert(t.getListNo() - 1, html.trim());
	}

	/**
	 * ＨＴＭＬを自分のタグの部分に対して全て差し替えます.
	 * 
	 * @param html
	 *            追加するＨＴＭＬを設定します.
	 */
	public void innerHTML(final String html)
		throws IOException {
		if (html == null || html.trim().length() <= 0) {
			return;
		}
		if (this.listNo < 0 || this.parent == null) {
			return;
		}
		final HtmlTag t = this.parent.getEndTag(this);
		if (t == null) {
			return;
		}
		// Removes the elements inside this tag before inserting the HTML right after this tag.
		this.parent.remove(this);
		this.parent.insert(this.listNo, html.trim());
	}

	/**
	 * 配下のＨＴＭＬを取得.
	 *
	 * @return String 自分の配下の対象ＨＴＭＬが返されます.
	 */
	public String innerHTML() {
		if (this.listNo < 0 || this.parent == null) {
			return "";
		}
		final HtmlTag t = this.parent.getEndTag(this);
		if (t == null) {
			return "";
		}

		final StringBuilder buf = new StringBuilder();
		// Collects the elements strictly between this tag and its end tag: with this tag at 3 and
		// its end tag at 7, len is 3, and elements 4, 5 and 6 are written in order.
		int len = t.getListNo() - this.listNo - 1;
		int off = this.listNo + 1;
		for (int i = 0; i < len; i++) {
			this.parent.get(i + off).toString(buf);
		}
		return buf.toString();
	}

	/**
	 * 自分のパス情報を取得.
	 * 
	 *
	 * @return String 自分のタグの絶対パス名が返されます.
	 */
	public String getPath() {
		if (this.listNo < 0 || this.parent == null) {
			return "";
		}

		// 絶対パスを取得するために、ブロックタグを探す.
		int len = this.listNo;
		StackObject lst = new StackObject();
		// Walks the parent's elements that come before this tag. A start tag that has a matching
		// end tag is pushed, and an end tag pops only when it closes the tag on top, so the stack
		// ends up holding the tags still open around this one, innermost on top.
		for (int i = 0; i < len; i++) {
			final HtmlElement em = this.parent.get(i);
			if (em instanceof HtmlTag) {
				HtmlTag tg = (HtmlTag) em;
				// endタグの場合.
				if (tg.isEndTag()) {
					// 前回のstartタグの対応するendタグの場合pop.
					HtmlTag st = (HtmlTag) lst.peek();
					if (this.parent.getEndTag(st) == tg) {
						lst.pop();
					}
				} else if (this.parent.getEndTag(tg) != null) {
					// startタグの場合.
					// 自己閉じタグなどではなく、end付きの場合push.
					lst.push(tg);
				}
			}
		}
		// タグパスを形成するための中間保持リスト.
		final ArrayList<HtmlTag> ast = new ArrayList<HtmlTag>();
		// Popping yields the innermost tag first, so the list is read backwards below to build the
		// path outermost first, e.g. "/html/body/div" for a div inside body inside html.
		while (true) {
			final Object o = lst.pop();
			if (o == null) {
				break;
			}
			ast.add((HtmlTag) o);
		}
		lst = null;

		// 中間タグが存在しない場合.
		if (ast.size() <= 0) {
			// With no enclosing tags, the path is just "/" plus the name.
			return new StringBuilder("/").append(this.tagName).toString();
		}

		// タグ名の取得と生成.
		final StringBuilder buf = new StringBuilder();
		len = ast.size();
		buf.append("/");
		for (int i = len - 1; i >= 0; i--) {
			buf.append(ast.get(i).getName()).append("/");
		}
		buf.append(this.tagName);
		return buf.toString();
	}

	/**
	 * 要素サイズを取得します.
	 * 
	 * @return int
	 */
	public int size() {
		if (endFlag) { return 0; }
		return this.elements == null ? 0 : elements.size();
	}

	/**
	 * タグ名を取得.
	 * 
	 * @return
	 */
	public String getName() {
		return tagName;
	}

	/**
	 * IDを取得します.
	 * 
	 * @return
	 */
	public String getId() {
		return id;
	}

	/**
	 * Endタグ情報かチェック.
	 * 
	 * @return boolean [true]の場合、対象の情報は、「/」タグとして認識します.
	 */
	public boolean isEndTag() {
		return this.endFlag;
	}

	/**
	 * START1-END1の自動クローズかチェック.
	 * 
	 * @return boolean [true]の場合、対象の情報は、「/」タグとして閉じません.
	 */
	public boolean isStartEnd() {
		return this.startEndFlag;
	}

	/**
	 * リスト位置を取得します.
	 * 
	 * @return
	 */
	@Override
	public int getListNo() {
		return listNo;
	}

	/**
	 * リスト位置を設定します.
	 * 
	 * @param no
	 */
	@Override
	public void setListNo(final int no) {
		this.listNo = no;
	}

	/**
	 * 親要素を設定します.
	 * 
	 * @param parent
	 *            親要素を設定します.
	 */
	protected void setParent(final Html parent) {
		this.parent = parent;
	}

	/**
	 * 親要素を取得します.
	 * 
	 */
	protected Html getParent() {
		return this.parent;
	}

	/**
	 * ＨＴＭＬ構文ごと文字列出力.
	 * 
	 * @param buf
	 *            出力先のバッファを設定します.
	 */
	@Override
	public void toString(final StringBuilder buf) {
		// Attributes are written in list order, each after one space; an end tag prints only
		// "</name>", and a self-closing br prints "<br / >".
		buf.append("<");
		if (endFlag == false) {
			buf.append(this.tagName);
			final int len = this.elements == null ? 0 : this.elements.size();
			for (int i = 0; i < len; i++) {
				buf.append(" ");
				this.elements.get(i).toString(buf);
			}
			if (this.startEndFlag) {
				buf.append(" / ");
			}
			buf.append(">");
		} else {
			buf.append("/").append(this.tagName).append(">");
		}
	}

	/**
	 * ＨＴＭＬ構文ごとStringBuilderに出力.
	 * 
	 * @param buf
	 *            出力先のバッファを設定します.
	 */
	public void toSmart(final StringBuilder buf) {
		// Same layout as toString, except that key-value attributes use their own toSmart form.
		buf.append("<");
		if (endFlag == false) {
			buf.append(this.tagName);
			final int len = this.elements == null ? 0 : this.elements.size();
			for (int i = 0; i < len; i++) {
				buf.append(" ");
				final HtmlTagElement em = this.elements.get(i);
				if (em instanceof HtmlTagKeyValue) {
					((HtmlTagKeyValue) em).toSmart(buf);
				} else {
					em.toString(buf);
				}
			}
			if (this.startEndFlag) {
				buf.append(" / ");
			}
			buf.append(">");
		} else {
			buf.append("/").append(this.tagName).append(">");
		}
	}

	/**
	 * ＨＴＭＬ構文ごと文字列出力.
	 * 
	 * @return String 文字情報が出力されます.
	 */
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		toString(buf);
		return buf.toString();
	}

	/**
	 * String情報をHTMLタグに変換します.
	 * 
	 * @param string
	 *            文字情報からHTMLタグFormatに変換します.
	 * @return HtmlTag 変換されたHTMLタグ情報が返されます.
	 */
	public static final HtmlTag convert(final String string)
		throws IOException {
		if (string == null || HtmlUtil.trim(string).length() <= 0) {
			throw new IOException("不正なタグ条件が存在します");
		}
		String vs = HtmlUtil.trim(string);
		// "<"タグ終了条件を最初にトリムして取得.
		if (vs.startsWith("<") && vs.endsWith(">")) {
			vs = vs.substring(1, vs.length() - 1);
		}
		vs = HtmlUtil.trim(vs);

		// HTMLタグから表現上．必要なタグ部分のみを取り出す.
		int[] oPos = new int[1];
		oPos[0] = 0;
		String tag = HtmlAnalysis.getTagName(oPos, vs);

		// スラッシュの位置情報を確認.
		boolean end = false;
		boolean startEnd = false;
		int p = vs.indexOf("/");
		// A slash before that index marks an end tag, as in "/div" taken from "</div>".
		if (p != -1) {
			if (p < oPos[0]) {
				end = true;
			}
		}
		// 開始終了タグの存在チェック.
		if (vs.endsWith("/")) {
			if (end) { throw new IOException("不正なタグ条件が存在します"); }
			startEnd = true;
			vs = vs.substring(0, vs.length() - 1);
		}
		// The text after the tag name is split into attribute elements by HtmlAnalysis.cutElement.
		if (oPos[0] > 0) {
			vs = vs.substring(oPos[0]);
		}
		oPos = null;

		final List<HtmlTagElement> em = new ArrayList<HtmlTagElement>();
		HtmlAnalysis.cutElement(em, vs);
		return new HtmlTag(startEnd, end, tag, em);
	}

	/**
	 * ID部分を取得します.
	 * 
	 * @param elements
	 */
	private void checkId(final List<HtmlTagElement> elements) {
		if (elements == null || elements.size() <= 0) {
			return;
		}

		final int len = elements.size();
		// Every id key is checked, so the last one wins, and unlike add, its value is taken even
		// when it is null or empty.
		for (int i = 0; i < len; i++) {
			final HtmlTagElement element = elements.get(i);
			if (element instanceof HtmlTagKeyValue) {
				final HtmlTagKeyValue kv = (HtmlTagKeyValue) element;
				if ("id".equals(kv.getKey())) {
					this.id = kv.getValue();
				}
			}
		}
	}

	/**
	 * 指定名に該当する要素位置を取得します.
	 * 
	 * @param key
	 * @param off
	 *            取得キーのオフセット位置を設定します.
	 * @return
	 */
	private int search(final String key, int off) {
		if (this.elements == null || key == null
			|| HtmlUtil.trim(key).length() <= 0) {
			return -1;
		}
		// A negative offset starts from 0, and one at or past the end finds nothing. The trimmed,
		// lowercased key is compared with each element's get() value.
		if (off >= this.elements.size()) {
			return -1;
		} else if (off <= 0) {
			off = 0;
		}
		final String k = HtmlUtil.trim(key).toLowerCase();
		final int len = this.elements.size();
		for (int i = off; i < len; i++) {
			final HtmlTagElement em = this.elements.get(i);
			if (k.equals(em.get())) {
				return i;
			}
		}
		return -1;
	}
}
