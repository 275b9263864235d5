package org.seltanex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字列ユーティリティ.
 * "Cote"はコーテーション('...' 又は "...")、"Par"は括弧のペアを表します.
 * コーテーション内では「\」の次の文字はエスケープされます.
 *
 */
public final class StringUtil {
	private StringUtil() {
	}

	/** コーテーションかチェック. **/
	private static final boolean isCoteChar(char c) {
		return c == '"' || c == '\'';
	}

	/**
	 * 開始コーテーション位置から終了コーテーション位置を取得.
	 * @return int 終了コーテーション位置. 閉じていない場合は -1.
	 */
	private static final int endCote(String src, int pos) {
		// Scans for the same quote char that opened the string, so the other quote kind is plain
		// text inside it. A backslash skips the next char. Example: in "a\"b" read from 0, the
		// result is 5.
		final char cote = src.charAt(pos);
		final int len = src.length();
		for (int i = pos + 1; i < len; i++) {
			char c = src.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == cote) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 文字列を全て置き換え.
	 * @param src 対象の文字列.
	 * @param from 置き換え元の文字列.
	 * @param to 置き換え先の文字列.
	 * @return String 変換された文字列.
	 */
	public static final String changeString(String src, String from, String to) {
		// An empty from returns src unchanged, because String.replace with an empty target would
		// insert between every char. A null to removes each match.
		if (src == null || from == null || from.length() <= 0) {
			return src;
		}
		return src.replace(from, (to == null) ? "" : to);
	}

	/**
	 * コーテーション外の文字列を全て置き換え.
	 * @param src 対象の文字列.
	 * @param from 置き換え元の文字列.
	 * @param to 置き換え先の文字列.
	 * @return String 変換された文字列.
	 */
	public static final String changeStringByNoCote(String src, String from, String to) {
		if (src == null || from == null || from.length() <= 0) {
			return src;
		}
		if (to == null) {
			to = "";
		}
		final int len = src.length();
		final int fromLen = from.length();
		StringBuilder buf = new StringBuilder(len);
		// The match is tested before the quote check, so a from that begins with a quote is still
		// replaced. Quoted text is copied whole, and an unclosed quote copies the rest as is.
		for (int i = 0; i < len;) {
			if (src.startsWith(from, i)) {
				buf.append(to);
				i += fromLen;
				continue;
			}
			char c = src.charAt(i);
			if (isCoteChar(c)) {
				int e = endCote(src, i);
				e = (e == -1) ? len : e + 1;
				buf.append(src, i, e);
				i = e;
				continue;
			}
			buf.append(c);
			i++;
		}
		return buf.toString();
	}

	/**
	 * 前後のスペース(全角スペースを含む)を削除.
	 * @param src 対象の文字列.
	 * @return String 変換された文字列.
	 */
	public static final String trim(String src) {
		if (src == null) {
			return null;
		}
		int s = 0;
		int e = src.length();
		while (s < e && isSpace(src.charAt(s))) {
			s++;
		}
		while (e > s && isSpace(src.charAt(e - 1))) {
			e--;
		}
		return src.substring(s, e);
	}

	private static final boolean isSpace(char c) {
		// Every char up to and including ASCII space counts as space, plus the ideographic space
		// U+3000.
		return c <= ' ' || c == '\u3000';
	}

	/**
	 * コーテーション外の文字列位置を取得.
	 * 検索開始位置はコーテーション外であるものとします.
	 * @param src 対象の文字列.
	 * @param key 検索文字列.
	 * @param from 検索開始位置.
	 * @return int 位置. 存在しない場合は -1.
	 */
	public static final int indexToNotCote(String src, String key, int from) {
		final int len = src.length();
		// A negative from starts at 0. On a quote, i jumps to its closing quote and the loop step
		// moves past it. An unclosed quote ends the search with -1.
		for (int i = (from < 0) ? 0 : from; i < len; i++) {
			if (src.startsWith(key, i)) {
				return i;
			}
			if (isCoteChar(src.charAt(i)) && (i = endCote(src, i)) == -1) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * 検索開始位置以降の最初の開始括弧に対応する終了括弧の位置を取得.
	 * 括弧のネスト及びコーテーション内は考慮されます.
	 * @param src 対象の文字列.
	 * @param open 開始括弧.
	 * @param close 終了括弧.
	 * @param from 検索開始位置.
	 * @return int 終了括弧の位置. 存在しない場合は -1.
	 */
	public static final int indexParAndCote(String src, char open, char close, int from) {
		final int len = src.length();
		// cnt is the current nesting depth, and a close seen at depth 0 is ignored. Example:
		// "x(a(b)c)" with '(' and ')' gives 7.
		int cnt = 0;
		for (int i = (from < 0) ? 0 : from; i < len; i++) {
			char c = src.charAt(i);
			if (isCoteChar(c)) {
				if ((i = endCote(src, i)) == -1) {
					return -1;
				}
			} else if (c == open) {
				cnt++;
			} else if (c == close && cnt > 0) {
				if (--cnt == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 括弧及びコーテーション外の文字列位置を取得.
	 * @param src 対象の文字列.
	 * @param key 検索文字列.
	 * @param open 開始括弧.
	 * @param close 終了括弧.
	 * @param from 検索開始位置.
	 * @return int 位置. 存在しない場合は -1.
	 */
	public static final int indexToNotPar(String src, String key, char open, char close, int from) {
		final int len = src.length();
		// key is tested only at depth 0, and only on chars other than quotes, open and close.
		int cnt = 0;
		for (int i = (from < 0) ? 0 : from; i < len; i++) {
			char c = src.charAt(i);
			if (isCoteChar(c)) {
				if ((i = endCote(src, i)) == -1) {
					return -1;
				}
			} else if (c == open) {
				cnt++;
			} else if (c == close && cnt > 0) {
				cnt--;
			} else if (cnt == 0 && src.startsWith(key, i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 区切り文字列で分割.
	 * @param src 対象の文字列.
	 * @param delim 区切り文字列.
	 * @return List<String> 分割された内容(空の要素を含む).
	 */
	public static final List<String> cutString(String src, String delim) {
		List<String> ret = new ArrayList<String>();
		if (src == null) {
			return ret;
		}
		if (delim == null || delim.length() <= 0) {
			ret.add(src);
			return ret;
		}
		int b = 0;
		// Example: "a,,b" with "," gives [a, "", b]. The last part is always added, so "" gives
		// [""].
		for (int p; (p = src.indexOf(delim, b)) != -1; b = p + delim.length()) {
			ret.add(src.substring(b, p));
		}
		ret.add(src.substring(b));
		return ret;
	}

	/**
	 * 区切り文字群で分割して追加(空の要素は追加しません).
	 * @param out 追加先のリスト.
	 * @param src 対象の文字列.
	 * @param delims 区切り文字群.
	 */
	public static final void cutString(List<String> out, String src, String delims) {
		out.addAll(cutString(false, false, src, delims));
	}

	/**
	 * 区切り文字群で分割(空の要素は含みません).
	 * @param cote true の場合はコーテーション内の区切り文字では分割しません.
	 * @param trim true の場合は各要素の前後スペースを削除します.
	 * @param src 対象の文字列.
	 * @param delims 区切り文字群.
	 * @return List<String> 分割された内容.
	 */
	public static final List<String> cutString(boolean cote, boolean trim, String src, String delims) {
		List<String> ret = new ArrayList<String>();
		if (src == null) {
			return ret;
		}
		final int len = src.length();
		int b = 0;
		// Runs one step past the end so the last piece is handled like the others. Empty pieces,
		// after trim when it is set, are dropped, so "a,,b" gives [a, b].
		for (int i = 0; i <= len; i++) {
			if (i < len) {
				char c = src.charAt(i);
				if (cote && isCoteChar(c)) {
					int e = endCote(src, i);
					// An unclosed quote jumps to the last char, so the rest of the string stays in
					// the final piece.
					i = (e == -1) ? len - 1 : e;
					continue;
				} else if (delims.indexOf(c) == -1) {
					continue;
				}
			}
			String s = src.substring(b, i);
			if (trim) {
				s = trim(s);
			}
			if (s.length() > 0) {
				ret.add(s);
			}
			b = i + 1;
		}
		return ret;
	}

	/**
	 * CSV形式で分割.
	 * 「"」で囲われた要素は区切り文字を含むことができ、「""」は「"」となります.
	 * @param trim true の場合は各要素の前後スペースを削除します.
	 * @param src 対象の文字列.
	 * @param delim 区切り文字列.
	 * @return List<String> 分割された内容(空の要素は null). 解析に失敗した場合は null.
	 */
	public static final List<String> getCsv(boolean trim, String src, String delim) {
		if (src == null || delim == null || delim.length() <= 0) {
			return null;
		}
		List<String> ret = new ArrayList<String>();
		final int len = src.length();
		StringBuilder buf = new StringBuilder();
		int i = 0;
		// Each pass reads one field. A field that starts with '"' must close and then meet delim
		// or the end, otherwise null is returned. Example: "\"a\"\"b\",c" gives [a"b, c].
		for (;;) {
			buf.setLength(0);
			if (i < len && src.charAt(i) == '"') {
				for (i++;; i++) {
					if (i >= len) {
						return null;
					}
					char c = src.charAt(i);
					if (c == '"') {
						if (i + 1 < len && src.charAt(i + 1) == '"') {
							i++;
						} else {
							break;
						}
					}
					buf.append(c);
				}
				i++;
				if (i < len && !src.startsWith(delim, i)) {
					return null;
				}
			} else {
				int p = src.indexOf(delim, i);
				p = (p == -1) ? len : p;
				buf.append(src, i, p);
				i = p;
			}
			String s = buf.toString();
			if (trim) {
				s = trim(s);
			}
			// Empty fields become null, and a trailing delim adds a final null: "a," gives [a,
			// null].
			ret.add((s.length() <= 0) ? null : s);
			if (i >= len) {
				return ret;
			}
			i += delim.length();
		}
	}

	/**
	 * 区切り文字列で分割(区切り文字列が無い場合は1件).
	 * @param src 対象の文字列.
	 * @param sep 区切り文字列.
	 * @return List<String> 分割された内容.
	 */
	public static final List<String> parseString(String src, String sep) {
		return cutString(src, sep);
	}

	/**
	 * 文字列の形式チェック.
	 * @param type 1:数字のみ, 2:英字のみ.
	 * @param src 対象の文字列.
	 * @return boolean 形式が一致する場合は true.
	 */
	public static final boolean checkType(int type, String src) {
		if (src == null || src.length() <= 0) {
			return false;
		}
		final int len = src.length();
		for (int i = 0; i < len; i++) {
			char c = src.charAt(i);
			if (type == 1) {
				if (c < '0' || c > '9') {
					return false;
				}
			} else if (type == 2) {
				if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * 数値文字列かチェック(先頭の「-」及び小数点を含む).
	 * @param src 対象の文字列.
	 * @return boolean 数値の場合は true.
	 */
	public static final boolean isNumber(String src) {
		if (src == null || src.length() <= 0) {
			return false;
		}
		final int len = src.length();
		boolean dot = false;
		boolean num = false;
		// Allows an optional leading '-', at most one '.' and needs at least one digit. "-" and
		// "." give false; "1." and ".5" give true.
		for (int i = (src.charAt(0) == '-') ? 1 : 0; i < len; i++) {
			char c = src.charAt(i);
			if (c >= '0' && c <= '9') {
				num = true;
			} else if (c == '.' && !dot) {
				dot = true;
			} else {
				return false;
			}
		}
		return num;
	}

	/**
	 * コーテーション外の文字数を取得.
	 * @param src 対象の文字列.
	 * @param code 対象の文字.
	 * @return int 文字数.
	 */
	public static final int getCount(String src, char code) {
		int ret = 0;
		final int len = src.length();
		for (int i = 0; i < len; i++) {
			char c = src.charAt(i);
			if (isCoteChar(c)) {
				if ((i = endCote(src, i)) == -1) {
					break;
				}
			} else if (c == code) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * 文字列全体が１つのコーテーションで囲われているかチェック.
	 * @param src 対象の文字列.
	 * @return boolean 囲われている場合は true.
	 */
	public static final boolean isCote(String src) {
		// True only when the quote opened at 0 closes at the last char, so "'a'b'" is false.
		return src != null && src.length() >= 2 && isCoteChar(src.charAt(0))
				&& endCote(src, 0) == src.length() - 1;
	}

	/**
	 * 前後のコーテーションを削除.
	 * @param src 対象の文字列.
	 * @return String 変換された文字列. 囲われていない場合はそのまま.
	 */
	public static final String cutCote(String src) {
		// Unlike isCote, this compares only the first and last chars, so "'a'b'" gives "a'b".
		if (src != null && src.length() >= 2 && isCoteChar(src.charAt(0))
				&& src.charAt(src.length() - 1) == src.charAt(0)) {
			return src.substring(1, src.length() - 1);
		}
		return src;
	}

	/**
	 * 指定文字を指定数連結した文字列を作成.
	 * @param c 対象の文字.
	 * @param len 数.
	 * @return String 作成された文字列.
	 */
	public static final String createString(char c, int len) {
		return (len <= 0) ? "" : String.valueOf(c).repeat(len);
	}

	/**
	 * 「"」を「\"」に変換.
	 */
	public static final String upIndentDoubleCote(String src) {
		return changeString(src, "\"", "\\\"");
	}

	/**
	 * 「'」を「\'」に変換.
	 */
	public static final String upIndentSingleCote(String src) {
		return changeString(src, "'", "\\'");
	}

	/**
	 * 「\"」を「"」に変換.
	 */
	public static final String downIndentDoubleCote(String src) {
		return changeString(src, "\\\"", "\"");
	}

	/**
	 * 「\'」を「'」に変換.
	 */
	public static final String downIndentSingleCote(String src) {
		return changeString(src, "\\'", "'");
	}

	/**
	 * 指定位置以降のコーテーションのインデント変換.
	 * @param src 対象の文字列.
	 * @param off 開始位置.
	 * @param mode true の場合は「"」→「'」(「"」で囲む文字列内に置けるように)、false の場合は「'」→「"」.
	 * @return String 変換された文字列.
	 */
	public static final String indentCote(String src, int off, boolean mode) {
		if (src == null || off >= src.length()) {
			return src;
		}
		// Only chars from off onward are swapped; the prefix is kept unchanged.
		String s = src.substring(off);
		if (mode) {
			s = s.replace('"', '\'');
		} else {
			s = s.replace('\'', '"');
		}
		return src.substring(0, off) + s;
	}
}
