/*
 * Holds script source split into lines with '<' and '>' escaped as HTML entities, so numbered
 * source lines can be shown. Lines are addressed from 1. It also keeps SrcScriptList entries, and
 * getLineBySrcScriptList maps a line number to the first entry whose start and end range contains
 * it. Both the line array and the list sit in atomic holders from the project's atomic package.
 */
package org.seltanex.seabass.httpd.engine.script;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.seltanex.util.StringUtil;
import org.seltanex.util.atomic.AtomicOBJECT;
import org.seltanex.util.atomic.ReadAtomicList;

/**
 * スクリプトソースを一定単位で取得する.
 *
 */
public class SrcScript {
	/** 文字コードの特殊コード. **/
	public static final String[] SPECIAL_SRC = new String[] { "<", ">" };
	/**
	 * Each entry is indexed the same as SPECIAL_SRC: the character at index i is replaced by the
	 * entity at index i.
	 */
	public static final String[] SPECIAL_DEST = new String[] { "&lt;", "&gt;" };

	/** スクリプトソース内容. **/
	private final AtomicOBJECT<String[]> script = new AtomicOBJECT<String[]>();

	/** ScriptList list. **/
	private final ReadAtomicList lists = new ReadAtomicList();

	/**
	 * コンストラクタ.
	 *
	 */
	public SrcScript() {
		// The line array starts as null, not empty, until create is called.
		this.script.set(null);
		this.lists.clear();
	}

	/**
	 * コンストラクタ.
	 *
	 * @param script
	 *            スクリプトソースを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public SrcScript(String script) throws Exception {
		create(script);
	}

	/**
	 * スクリプトソースを設定します.
	 *
	 * @param script
	 *            スクリプトソースを設定します.
	 * @throws Exception
	 *             例外.
	 */
	public void create(String script) throws Exception {
		// Null or blank source gives an empty array, not null. Non-blank source is trimmed first,
		// so leading and trailing blank lines are dropped.
		if (script == null || (script = script.trim()).length() <= 0) {
			this.script.set(new String[0]);
			return;
		}
		ArrayList<String> scs = new ArrayList<String>();
		BufferedReader sr = new BufferedReader(new StringReader(script));
		String line;
		int len = SPECIAL_SRC.length;
		while ((line = sr.readLine()) != null) {
			// Empty lines are kept without escaping, so array positions still match source line
			// numbers.
			if (line.length() > 0) {
				for (int i = 0; i < len; i++) {
					line = StringUtil.changeString(line, SPECIAL_SRC[i],
							SPECIAL_DEST[i]);
				}
			}
			scs.add(line);
		}
		sr.close();
		if (scs.size() <= 0) {
			this.script.set(new String[0]);
			return;
		}
		len = scs.size();
		String[] scriptList = new String[len];
		for (int i = 0; i < len; i++) {
			scriptList[i] = scs.get(i);
		}
		this.script.set(scriptList);
	}

	/**
	 * 情報クリア処理.
	 *
	 */
	public void clear() {
		this.script.set(null);
		this.lists.clear();
	}

	/**
	 * 指定の文章のみを取得します.
	 *
	 * @param line
	 *            取得スクリプト上の行数を設定します.
	 * @return String 対象の行数のスクリプトテキストが返されます.
	 */
	public String get(int line) {
		// Line numbers start at 1. Zero, a negative number or a number past the last line returns
		// null.
		if (line <= 0 || line > this.script.get().length) {
			return null;
		}
		return this.script.get()[line - 1];
	}

	/**
	 * 行単位から、変更対象のソーススクリプトリストを取得します.
	 *
	 * @param line
	 *            行単位が設定させます.
	 * @return SrcScriptList
	 *         指定行単位の現在処理しているスクリプトのソース情報が返されます.行単位の情報が無い場合は「null」が返るます.
	 */
	public SrcScriptList getLineBySrcScriptList(int line) {
		int len = this.lists.size();
		for (int i = 0; i < len; i++) {
			SrcScriptList o = (SrcScriptList) (this.lists.get(i));
			// The range check includes both ends, and the earliest added list wins when ranges
			// overlap.
			if (line >= o.getStart() && line <= o.getEnd()) {
				return o;
			}
		}
		return null;
	}

	/**
	 * スクリプトリストを設定.
	 *
	 * @param list
	 * @throws Exception
	 */
	public void setSrcScriptList(SrcScriptList list) throws Exception {
		// A list must have a name to be stored. Duplicates are not checked.
		if (list == null || list.getName() == null) {
			throw new IllegalArgumentException("引数は不正です");
		}
		this.lists.add(list);
	}

	/**
	 * 指定番号のスクリプトリストを取得.
	 *
	 * @param no
	 * @return
	 */
	public SrcScriptList getSrcScriptList(int no) {
		// Unlike get(int), this index starts at 0.
		if (no < 0 || no >= this.lists.size()) {
			return null;
		}
		return (SrcScriptList) this.lists.get(no);
	}

	/**
	 * スクリプトリストサイズを取得.
	 *
	 * @return
	 */
	public int getSrcScriptListSize() {
		return this.lists.size();
	}

	/**
	 * 行数を取得.
	 *
	 * @return
	 */
	public int lines() {
		return this.script.get().length;
	}

	@Override
	public String toString() {
		if (this.script.get() == null) {
			return "";
		}
		String[] scriptList = this.script.get();
		StringBuilder buf = new StringBuilder();
		int len = scriptList.length;
		for (int i = 0; i < len; i++) {
			// Each line is written as "n:text" with its 1-based number. For example, the first
			// line "a<b" appears as "1:a&lt;b".
			buf.append(i + 1).append(":").append(scriptList[i]).append("\n");
		}
		return buf.toString();
	}

	/**
	 * スクリプトデータの行数を取得します.
	 *
	 * @param script
	 *            対象のスクリプトを設定します.
	 * @return 行数が返されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final int getScriptList(String script) throws Exception {
		if (script == null || script.length() <= 0) {
			return 0;
		}
		int ret = 0;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new StringReader(script));
			// readLine also counts a final line with no terminator, so "a\nb" gives 2 and "a\n"
			// gives 1.
			while (br.readLine() != null) {
				ret++;
			}
			br.close();
			br = null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}
}
