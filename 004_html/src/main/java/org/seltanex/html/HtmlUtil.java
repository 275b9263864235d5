/*
 * Static string helpers for the HTML parser. Trimming and replacing go through StringUtil.
 * cutEnter and indexCote scan character by character and track whether they are inside a single-
 * or double-quoted run. Inside such a run, a quote preceded by an unescaped backslash does not
 * close it.
 */
package org.seltanex.html;

import org.seltanex.util.StringUtil;

/**
 * Html用ユーティリティ.
 */
abstract class HtmlUtil {
	private HtmlUtil() {}

	/**
	 * 前後の空白(全角スペース、改行、タブを含む)を除去.
	 *
	 * @param s
	 * @return
	 */
	protected static final String trim(final String s) {
		return StringUtil.trim(s);
	}

	/**
	 * 改行コードを除去して１行にまとめる.
	 * コーテーション外の改行は半角スペース、コーテーション内の改行は削除.
	 *
	 * @param s
	 * @return
	 */
	protected static final String cutEnter(String s) {
		if(s == null || (s = trim(s)).length() <= 0) {
			return "";
		}
		final int len = s.length();
		final StringBuilder buf = new StringBuilder(len);
		int cote = -1;
		int prev = 0;
		for(int i = 0; i < len; i ++) {
			final char c = s.charAt(i);
			if(cote != -1) {
				if(c == cote && prev != '\\') {
					cote = -1;
				}
			} else if(c == '\'' || c == '"') {
				cote = c;
			}
			// The quote check runs before this one, so a line break right after an opening quote
			// already counts as inside it; e.g. a\nb becomes a b, but 'a\nb' becomes 'ab'.
			if(c == '\r' || c == '\n') {
				if(cote == -1) {
					buf.append(" ");
				}
			} else {
				buf.append(c);
			}
			// エスケープされた「\」は次の文字をエスケープしない.
			prev = (c == '\\' && prev == '\\') ? 0 : c;
		}
		return trim(buf.toString());
	}

	/**
	 * コーテーション外の指定文字位置を取得.
	 *
	 * @param s 対象の文字列.
	 * @param target 検索文字列.
	 * @param from 検索開始位置.
	 * @return int 見つからない場合は-1.
	 */
	protected static final int indexCote(final String s, final String target, int from) {
		if(s == null || target == null || target.length() <= 0) {
			return -1;
		}
		from = (from <= 0 ? 0 : from);
		final int len = s.length();
		int cote = -1;
		int prev = 0;
		for(int i = from; i < len; i ++) {
			final char c = s.charAt(i);
			if(cote != -1) {
				if(c == cote && prev != '\\') {
					cote = -1;
				}
			} else if(c == '\'' || c == '"') {
				cote = c;
			} else if(s.startsWith(target, i)) {
				return i;
			}
			prev = (c == '\\' && prev == '\\') ? 0 : c;
		}
		return -1;
	}

	/**
	 * 文字列を置き換え.
	 *
	 * @param s 対象の文字列.
	 * @param from 置き換え元の文字列.
	 * @param to 置き換え先の文字列.
	 * @return
	 */
	protected static final String changeString(final String s, final String from, final String to) {
		return StringUtil.changeString(s, from, to);
	}
}
