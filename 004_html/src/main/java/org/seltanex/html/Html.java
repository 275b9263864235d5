/*
 * Parses markup text into a flat, ordered list of elements (tags, text views and comments) and
 * keeps a map from id attribute to tag beside it, so lookups by id, tag name or position need no
 * tree. HtmlAnalysis does the parsing and writes into the same list and map this object owns. The
 * add, set, insert and remove methods keep the list and the map in step through addTag and
 * removeTag. Nesting is never stored: a matching end tag is found by counting open and close tags
 * of the same name, and this drives subtree removal and tidy indentation. The list can be written
 * back as newline-joined text, whitespace-collapsed text or indented text.
 */
package org.seltanex.html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Html.
 */
public class Html {

	// タグの保持領域.
	private final Map<String, HtmlElement> tagId =
		new HashMap<String, HtmlElement>();

	// HTMLのタグ等を保持リスト.
	private final HtmlElementList list = new HtmlElementList();

	// idがない場合はこの情報部を無視するかの情報をセット.
	private boolean noIdMode = false;

	// コンストラクタ.
	public Html() {
	}

	public Html(final String html) throws IOException {
		create(false, html);
	}

	public Html(final boolean noId, final String html) throws IOException {
		create(noId, html);
	}

	/**
	 * 解析作成.
	 */
	public void create() {
		clear();
	}

	/**
	 * 解析作成.
	 *
	 * @param html
	 * @throws IOException
	 */
	public void create(final String html) throws IOException {
		create(false, html);
	}

	/**
	 * 解析作成.
	 *
	 * @param noId
	 * @param html
	 * @throws IOException
	 */
	public void create(final boolean noId, final String html)
			throws IOException {
		String s;
		// A null or blank input only empties the object and leaves the previous noIdMode in place;
		// other input is trimmed before parsing.
		if(html == null || (s = html.trim()).length() <= 0) {
			create();
			return;
		}
		// Clearing first makes create replace the content rather than add to it. The noId choice
		// is kept in the field so later add, set and insert calls parse with the same id rule, and
		// position -1 tells the analyser to append.
		clear();
		noIdMode = noId;
		HtmlAnalysis.analysis(-1, noIdMode, this, tagId, list, s);
	}

	/**
	 * クリア.
	 */
	public void clear() {
		list.clear();
		tagId.clear();
	}

	/**
	 * htmlタグ情報を設定.
	 *
	 * @param element
	 */
	public void add(final HtmlElement element) {
		// An element added directly has its id registered by addTag whatever noIdMode holds; only
		// parsed tags follow that flag.
		if(element == null) {
			return;
		}
		list.add(element);
		addTag(element);
	}

	/**
	 * Viewタグを設定
	 *
	 * @param html
	 */
	public void add(final String html) throws IOException {
		String s;
		if(html == null || (s = html.trim()).length() <= 0) {
			return;
		}
		// The parsed pieces are appended after the current last element.
		HtmlAnalysis.analysis(-1, noIdMode, this, tagId, list, s);
	}

	/**
	 * 現在位置にあるhtmlタグ情報を変更.
	 *
	 * @param no
	 * @param element
	 */
	public void set(final int no, final HtmlElement element) {
		// An out-of-range position or a null element leaves the list unchanged. The replaced
		// element's id is unregistered before the new one's is registered, so if both share an id
		// the map ends up pointing at the new element.
		if(no <= -1 || no >= list.size() || element == null) {
			return;
		}
		final HtmlElement em = list.set(no, element);
		removeTag(em);
		addTag(element);
	}

	/**
	 * 現在位置にあるhtmlタグ情報を変更.
	 *
	 * @param tag
	 * @param element
	 */
	public void set(final HtmlTag tag, final HtmlElement element) {
		if(tag == null) {
			return;
		}
		set(tag.getListNo(), element);
	}

	/**
	 * 現在位置にあるhtmlタグ情報を変更.
	 *
	 * @param no
	 * @param html
	 */
	public void set(final int no, final String html) throws IOException {
		String s;
		// 更新なし or 削除.
		if(no <= -1 || no >= list.size() || html == null ||
			(s = html.trim()).length() <= 0) {
			// An out-of-range position makes remove do nothing, so only a blank html with a valid
			// position acts here, and it deletes the element at that position.
			remove(no);
			return;
		}
		// The old element goes first and the parsed pieces are inserted from that same position,
		// so one element may become several; replacing position 2 with "a<b>" puts a text view at
		// 2 and the tag at 3.
		remove(no);
		HtmlAnalysis.analysis(no, noIdMode, this, tagId, list, s);
	}

	/**
	 * 現在位置にあるhtmlタグ情報を変更.
	 *
	 * @param tag
	 * @param html
	 */
	public void set(final HtmlTag tag, final String html) throws IOException {
		if(tag == null) {
			return;
		}
		set(tag.getListNo(), html);
	}

	/**
	 * 現在の位置にhtmlタグ情報を挿入(前方挿入).
	 *
	 * @param no
	 * @param element
	 */
	public void insert(final int no, final HtmlElement element) {
		if(no <= -1 || no >= list.size() || element == null) {
			return;
		}
		// The element goes after position no, not before it: with no = 2 it lands at 3, and when
		// no is the last index it is appended.
		final int n = no+1;
		if(n >= list.size()) {
			add(element);
		} else {
			list.insert(n, element);
			addTag(element);
		}
	}

	/**
	 * 現在の位置にhtmlタグ情報を挿入(前方挿入).
	 *
	 * @param tag
	 * @param element
	 */
	public void insert(final HtmlTag tag, final HtmlElement element) {
		if(tag == null) {
			return;
		}
		insert(tag.getListNo(), element);
	}

	/**
	 * 現在位置にhtmlタグ情報を挿入(前方挿入).
	 *
	 * @param no
	 * @param html
	 */
	public void insert(final int no, final String html) throws IOException {
		String s;
		if(no <= -1 || no >= list.size() || html == null ||
			(s = html.trim()).length() <= 0) {
			return;
		}
		// As with the element form, parsing starts one place after no, or appends when no is the
		// last index.
		final int n = no + 1;
		if(n >= list.size()) {
			add(s);
		} else {
			HtmlAnalysis.analysis(n, noIdMode, this, tagId, list, s);
		}
	}

	/**
	 * 現在位置にhtmlタグ情報を挿入(前方挿入).
	 *
	 * @param tag
	 * @param html
	 */
	public void insert(final HtmlTag tag, final String html)
			throws IOException {
		if(tag == null) {
			return;
		}
		insert(tag.getListNo(), html);
	}

	/**
	 * 現在位置にあるhtmlタグ情報を削除.
	 *
	 * @param no
	 */
	public void remove(final int no) {
		if(no <= -1 || no >= list.size()) {
			return;
		}
		final HtmlElement em = list.remove(no);
		removeTag(em);
	}

	/**
	 * 現在位置にあるタグ以下、関連したタグ情報を削除.
	 *
	 * @param tag
	 */
	public void remove(final HtmlTag tag) {
		// Only the elements strictly between the tag and its matching end tag are deleted, and
		// both tags stay. A null, self-closing or unmatched tag changes nothing.
		final HtmlTag t = getEndTag(tag);
		if(t == null || t.getListNo() <= -1) {
			return;
		}
		// Example: a tag at 3 and its end tag at 7 give len 3 and off 4. Removing position 4 three
		// times deletes the original items 4, 5 and 6, because each removal shifts the rest left.
		final int len = t.getListNo() - tag.getListNo() - 1;
		final int off = tag.getListNo() + 1;
		for(int i = 0; i < len; i ++) {
			remove(off);
		}
	}

	/**
	 * 現在の位置のhtmlタグ情報を取得.
	 *
	 * @param no
	 * @return
	 */
	public HtmlElement get(final int no) {
		if(no <= -1 || no >= list.size()) {
			return null;
		}
		return list.get(no);
	}

	/**
	 * 登録されているIDからタグ情報を取得.
	 *
	 * @param id
	 * @return
	 */
	public HtmlTag getElementById(final String id)  {
		if(id == null || id.length() <= 0) {
			return null;
		}
		final HtmlElement em = tagId.get(id);
		// An id whose element is not a tag gives null, so the result is a tag or null.
		if(em == null || !(em instanceof HtmlTag)) {
			return null;
		}
		return (HtmlTag)em;
	}

	/**
	 * 指定したタグ要素を取得.
	 *
	 * @param tagName
	 * @return
	 */
	public HtmlTag getElementsByTagName(final String tagName) {
		// Only the first match from position 0 is returned, not every match.
		final int n = searchTag(tagName, 0);
		if(n <= -1) {
			return null;
		}
		return (HtmlTag)list.get(n);
	}

	/**
	 * 指定したタグ要素を取得.
	 *
	 * @param tagName
	 * @param off 検索開始位置.
	 * @return
	 */
	public HtmlTag getElementsByTagName(final String tagName,
		final int off) {
		final int n = searchTag(tagName, off);
		if(n <= -1) {
			return null;
		}
		return (HtmlTag)list.get(n);
	}

	/**
	 * タグ要素を取得.
	 *
	 * @param tag
	 * @return
	 */
	public HtmlTag getElementsByTagName(final HtmlTag tag) {
		if(tag == null) {
			return null;
		}
		final int off = tag.getListNo();
		final String tagName = tag.getName();
		// The search starts just after the given tag, so feeding each result back in walks through
		// every later tag of that name; a tag whose list number is negative restarts the search
		// from 0.
		final int n = searchTag(tagName, off <= -1 ? 0 : off + 1);
		if(n <= -1) {
			return null;
		}
		return (HtmlTag)list.get(n);
	}

	/**
	 * 指定タグの位置から終了タグの情報を取得.
	 *
	 * @param tag
	 * @return
	 */
	public HtmlTag getEndTag(final HtmlTag tag) {
		if(tag == null) {
			return null;
		}
		final int off = tag.getListNo();
		if(off <= -1) {
			return null;
		}
		final int n = searchEndTag(off);
		if(n <= -1) {
			return null;
		}
		return (HtmlTag)list.get(n);
	}

	/**
	 * サイズを取得.
	 *
	 * @return
	 */
	public int size() {
		return list.size();
	}

	/**
	 * 内部で保持しているIDのリストをソートして取得.
	 *
	 * @return
	 */
	public List<String> getIds() {
		if(tagId.size() <= 0) {
			return new ArrayList<String>();
		}
		// The keys are copied and sorted in natural String order into a new list, so changing the
		// result does not touch the map.
		final Object[] o = tagId.keySet().toArray();
		int len;
		if(o == null || (len = o.length) <= 0) {
			return new ArrayList<String>();
		}
		final List<String> ret = new ArrayList<String>();
		for(int i = 0; i < len; i ++) {
			ret.add((String)o[i]);
		}
		Object lst[] = ret.toArray();
		ret.clear();
		Arrays.sort(lst);
		len = lst.length;
		for(int i = 0; i < len; i ++) {
			ret.add((String)lst[i]);
		}
		return ret;
	}

	/**
	 * 内部で保持しているIDのリストをソートして取得.
	 *
	 * @param head
	 * @return
	 */
	public List<String> getIds(final String head) {
		String s;
		String h;
		if(head == null ||
			(h = head.trim()).length() <= 0) {
			return getIds();
		} else if(tagId.size() <= 0) {
			return new ArrayList<String>();
		}
		final Object[] o = tagId.keySet().toArray();
		int len;
		if(o == null || (len = o.length) <= 0) {
			return new ArrayList<String>();
		}
		final List<String> ret = new ArrayList<String>();
		for(int i = 0; i < len; i ++) {
			s = (String)o[i];
			// The prefix match is case-sensitive against the trimmed head: " btn" keeps "btn1" and
			// "btnOk" but not "Btn2".
			if(s.startsWith(h)) {
				ret.add(s);
			}
		}
		Object lst[] = ret.toArray();
		ret.clear();
		Arrays.sort(lst);
		len = lst.length;
		for(int i = 0; i < len; i ++) {
			ret.add((String)lst[i]);
		}
		return ret;
	}

	/**
	 * Id名のイテレータを取得.
	 *
	 * @return
	 */
	public Iterator iterator() {
		// Unlike getIds, this runs over the map's own key set rather than a copy, and the order is
		// unsorted.
		return tagId.keySet().iterator();
	}

	/**
	 * 文字列に変換.
	 */
	public String toString() {
		final int len = list.size();
		if(len <= 0) {
			return "";
		}
		final StringBuilder buf = new StringBuilder();
		for(int i = 0; i < len; i ++) {
			// Elements are separated by a newline, with none after the last one.
			if(i != 0) buf.append("\n");
			list.get(i).toString(buf);
		}
		return buf.toString();
	}

	/**
	 * スマートロード.
	 *
	 * @return
	 */
	public String toSmart() {
		final int len = list.size();
		if(len <= 0) {
			return "";
		}
		// type holds the output mode: 0 is normal, 1 and 2 mean inside pre or textarea, and 10 and
		// 11 mean inside script or style. cnt is the nesting depth of that same tag name.
		int type = 0;
		int cnt = 0;
		final StringBuilder buf = new StringBuilder();
		for(int i = 0; i < len; i ++) {
			final HtmlElement em = list.get(i);
			// 文字列出力処理.
			if(type == 0) {
				// In normal mode, text views are whitespace-collapsed by smart and tags are
				// written in their smart form. Comments fall through and are dropped.
				if(em instanceof HtmlView) {
					smart(buf, (HtmlView)em);
				} else if(em instanceof HtmlTag) {
					((HtmlTag)em).toSmart(buf);
					HtmlTag tg = (HtmlTag)em;
					// Only an opening tag that is not self-closing can switch the mode.
					if(!tg.isEndTag() && !tg.isStartEnd()) {
						final String name = tg.getName();
						// pre.
						if("pre".equals(name)) {
							type = 1;
							cnt = 1;
						// textarea.
						} else if("textarea".equals(name)) {
							type = 2;
							cnt = 1;
						// script.
						} else if("script".equals(name)) {
							type = 10;
							cnt = 1;
						// style.
						} else if("style".equals(name)) {
							type = 11;
							cnt = 1;
						}
					}
				}
				continue;
			}
			// タグの情報.
			if(em instanceof HtmlTag) {
				((HtmlTag)em).toSmart(buf);
				HtmlTag tg = (HtmlTag)em;
				// ap is +1 for an opening tag, -1 for a closing tag and 0 for a self-closing one,
				// so nested tags of the same name keep the mode until the outermost one closes.
				// Example: <pre>, <pre>, </pre>, </pre> take cnt to 1, 2, 1 and 0, and only the
				// last returns to normal mode.
				int ap = 0;
				if(!tg.isEndTag() && !tg.isStartEnd()) {
					ap ++;
				} else if(tg.isEndTag()) {
					ap = -1;
				}
				boolean flg = false;
				final String name = tg.getName();
				// pre.
				if(type == 1 && "pre".equals(name)) {
					cnt += ap;
					flg = true;
				// textarea.
				} else if(type == 2 && "textarea".equals(name)) {
					cnt += ap;
					flg = true;
				// script.
				} else if(type == 10 && "script".equals(name)) {
					cnt += ap;
					flg = true;
				// style.
				} else if(type == 11 && "style".equals(name)) {
					cnt += ap;
					flg = true;
				}
				// 0の場合は通常TYPEに復帰.
				if(flg && cnt <= 0) {
					// Tags with other names inside the block are written but leave cnt unchanged.
					type = 0;
				}
			// ViewTag.
			} else if(em instanceof HtmlView) {
				// Text inside these blocks is written as it stands and keeps its line breaks.
				// Comments are written only when type is 10 or 11, so in pre and textarea they are
				// dropped as in normal mode.
				em.toString(buf);
			// Comment.
			} else if(em instanceof HtmlComment) {
				// 文字列全体系の「pre」「textarea」「script」「style」内は
				// 改行で利用.
				if(type >= 10) {
					((HtmlComment)em).toStringByEnter(buf);
				}
			}
		}
		return buf.toString();
	}

	/**
	 * インデントタブで出力.
	 *
	 * @return
	 */
	public String toTidy() {
		return toTidy(4);
	}

	/**
	 * インデントタブで出力.
	 *
	 * @param indent
	 * @return
	 */
	public String toTidy(final int indent) {
		// A zero or negative indent falls back to the plain newline-joined output.
		if(indent <= 0) {
			return toString();
		}
		final int len = list.size();
		if(len <= 0) {
			return "";
		}
		final StringBuilder buf = new StringBuilder();
		// spaceLen is the indent for the current line; addLen is extra indent that takes effect
		// from the next line on.
		int spaceLen = 0;
		int addLen = 0;
		for(int i = 0; i < len; i ++) {
			addLen = 0;
			if(i != 0) buf.append("\n");
			final HtmlElement em = list.get(i);
			if(em instanceof HtmlTag) {
				final HtmlTag tg = (HtmlTag)em;
				if(tg.isEndTag()) {
					// A closing tag outdents before it is written, and the indent is clamped at
					// zero.
					spaceLen -= indent;
					if(spaceLen <= 0) {
						spaceLen = 0;
					}
				} else if(!tg.isStartEnd()) {
					// Only an opening tag with a matching end tag indents what follows, so an
					// unclosed tag such as a lone <br> does not shift later lines. Example with
					// indent 4: <div>, <p>, text, </p>, </div> are printed with 0, 4, 8, 4 and 0
					// spaces.
					if(getEndTag(tg) != null) {
						addLen = indent;
					}
				}
			} else if(em instanceof HtmlView) {
				// Htmlを整形して出力.
				((HtmlView)em).toString(buf, spaceLen);
				// A text view is given the indent and pads itself, so the space loop below is
				// skipped for it.
				spaceLen += addLen;
				continue;
			}
			final int ln = spaceLen;
			for(int j = 0; j < ln; j ++) {
				buf.append(" ");
			}
			spaceLen += addLen;
			em.toString(buf);
		}
		return buf.toString();
	}

	/**
	 * タグ名を検索.
	 *
	 * @param tagName
	 * @param off
	 * @return
	 */
	public int searchTag(String tagName, final int off) {
		// The name is trimmed and lower-cased before it is compared with getName, and a blank name
		// gives -1. A negative offset is read as 0, and an offset at or past the end finds
		// nothing.
		if(tagName == null || (tagName = HtmlUtil.trim(tagName)).length() <= 0) {
			return -1;
		}
		final int len = list.size();
		if(off >= len) {
			return -1;
		}
		final int n = off <= 0 ? 0 : off;
		tagName = tagName.toLowerCase();
		for(int i = n; i < len; i ++) {
			final HtmlElement e = list.get(i);
			if(e instanceof HtmlTag &&
				tagName.equals(((HtmlTag)e).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * ID名を指定して、構造リストのNOを取得.
	 *
	 * @param id
	 * @return
	 */
	public int searchId(final String id) {
		if(id == null || id.length() <= 0) {
			return -1;
		}
		// The result is the stored element's own list number, or -1 for an unknown id.
		final HtmlElement em = tagId.get(id);
		if(em == null) {
			return -1;
		}
		return em.getListNo();
	}

	/**
	 * 指定したタグ位置から関連したEndタグを検索.
	 *
	 * @param no
	 * @return
	 */
	public int searchEndTag(final int no) {
		final int len = list.size();
		if(no >= len) {
			return -1;
		}
		// A negative position is read as 0, and the start must hold an opening tag that is not
		// self-closing, otherwise the result is -1.
		final int off = no <= 0 ? 0 : no;
		String target = null;
		HtmlElement e = list.get(off);
		// 無効な位置.
		if(!(e instanceof HtmlTag)) {
			return -1;
		}
		// End or SingleTag.
		final HtmlTag tg = (HtmlTag)e;
		if(tg.isEndTag() || tg.isStartEnd()) {
			return -1;
		}
		target = tg.getName();
		// cnt counts open tags of the target name: further openings raise it, closings lower it,
		// and the closing that brings it to 0 is the match. Example: <div> at 0, <div> at 1,
		// </div> at 2 and </div> at 3, searched from 0, take cnt to 2, 1 and 0 and return 3. Other
		// names and self-closing tags are skipped.
		int cnt = 1;
		for(int i = off+1; i < len; i ++) {
			e = list.get(i);
			if(!(e instanceof HtmlTag)) {
				continue;
			}
			final HtmlTag tg1 = (HtmlTag)e;
			if(!target.equals(tg1.getName()) || tg1.isStartEnd()) {
				continue;
			} else if(tg1.isEndTag()) {
				cnt --;
				if(cnt <= 0) {
					return i;
				}
			} else {
				cnt ++;
			}
		}
		return -1;
	}

	/**
	 * タグ要素をリスト追加.
	 *
	 * @param em
	 */
	private void addTag(final HtmlElement em) {
		// Only tags take part. A non-null id replaces any earlier entry under that id, and the tag
		// gets this object as its parent.
		if(em == null || !(em instanceof HtmlTag)) {
			return;
		}
		final HtmlTag tg = (HtmlTag)em;
		if(tg.getId() != null) {
			tagId.put(tg.getId(), tg);
		}
		tg.setParent(this);
	}

	/**
	 * タグ要素をリスト削除.
	 *
	 * @param em
	 */
	private void removeTag(final HtmlElement em) {
		// Removal from the map goes by the tag's id alone, and the parent link is cleared.
		if(em == null || !(em instanceof HtmlTag)) {
			return;
		}
		final HtmlTag tg = (HtmlTag)em;
		if(tg.getId() != null) {
			tagId.remove(tg.getId());
		}
		tg.setParent(null);
	}

	/**
	 * 文字列をスマート化.
	 *
	 * @param buf
	 * @param view
	 */
	private void smart(final StringBuilder buf, final HtmlView view) {
		final String s = view.get();
		if(s == null || s.length() <= 0) {
			return;
		}
		// 処理文字が「<」～「>」の場合は、改行コード削除なし.
		if(s.startsWith("<") && s.endsWith(">")) {
			// Text wrapped in < and >, such as a <% %> view, is copied unchanged.
			buf.append(s);
			return;
		}
		// 改行、タブ、半角スペースが重なっていない場合は
		// 文字列のみ.
		final int len = s.length();
		// b holds the last character read, whether it was written or not. Line breaks and tabs are
		// dropped, and a space is dropped only right after another space. Example: "a  b" gives "a
		// b", "a\nb" gives "ab", and "a\n b" gives "a b" because that space follows a line break.
		int b = 0;
		for(int i = 0; i < len; i ++) {
			final char c = s.charAt(i);
			if(c == '\r' || c == '\n' || c == '\t') {
				b = c;
			} else if(c == ' ' && b == c) {
				b = c;
			} else {
				buf.append(c);
				b = c;
			}
		}
	}

}
