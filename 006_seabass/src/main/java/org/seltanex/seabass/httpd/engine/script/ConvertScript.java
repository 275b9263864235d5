/*
 * Rewrites script text in which an '@' followed by a letter starts a shorthand call, turning @name
 * and its arguments into the form name ( arguments ). convert scans the text while skipping quoted
 * strings and comments, and cuts each segment at ';', a line break, '%>', the end of the text or,
 * in nested passes, the closing parenthesis that ends it. It then hands the segment to
 * convertMethod, which strips the '@', spaces out parentheses with pushSpace, trims outer
 * parentheses with cutParentheses and rebuilds the call; any '@' left in the result is converted
 * again one scope deeper.
 */
package org.seltanex.seabass.httpd.engine.script;

import java.util.List;

import org.seltanex.util.StringUtil;

/**
 * @情報で始まるページ用の情報に対して、タグ変換を行います.
 */
public class ConvertScript {

	/**
	 * method形式に展開されるか確認します.
	 * 
	 * @param txt
	 *            対象の文字列を設定します.
	 * @return String 変換されたテキストが返されます.
	 */
	public static final String convertMethod(final String txt) {
		return convertMethod(true, 0, txt);
	}

	/**
	 * 解析変換処理.
	 * 
	 * @param txt
	 *            対象のテキストを設定します.
	 * @return String 展開された文字列が設定されます.
	 */
	public static final String convert(final String txt) throws Exception {
		return convert(true, 0, txt);
	}

	/**
	 * 解析変換処理.
	 * 
	 * @param mode
	 *            [true]の場合は、「;」まで検知し、「;」をセミコロンと自動処理します. [false]の場合は、「)」か「%&gt;」で一行を処理終了し、
	 *            通常のスクリプトに組み込まれます.
	 * @param scope
	 *            解析階層用のスコープを設定します. 0をセットします.
	 * @param txt
	 *            対象となる文字列を設定します.
	 * @return String 変換された文字列が設定されます.
	 */
	private static final String convert(final boolean mode, final int scope,
			final String txt) throws Exception {
		// 解析文字が無い場合は処理なし.
		if (txt == null || txt.length() <= 0 || txt.indexOf("@") == -1) {
			return txt;
		}

		final int len = txt.length();
		final StringBuilder buf = new StringBuilder((int) (len * 1.25f));

		String one;
		int cote = -1;
		char c, b = 0;
		int st = -1;
		int cnt = 0;
		boolean cm1 = false;
		boolean cm2 = false;
		boolean flg = false;
		boolean yenFlag = false;

		for (int i = 0; i < len; i++) {
			c = txt.charAt(i);
			if (cm1 == false && cm2 == false) {
				// 一重括弧中.
				if (cote != -1) {
					// Inside a segment nothing is copied here; the segment's text is taken later
					// by substring from st.
					if (st == -1) {
						buf.append(c);
					}
					// 一重括弧が閉じられた場合は無視.
					if (c == cote && ((i != 0 && b != '\\') || i == 0)) {
						yenFlag = false;
						cote = -1;
					} else if (c == '\\' && b == '\\') {
						yenFlag = true;
					} else {
						yenFlag = false;
					}
				} else if (((c == '\'' || c == '"') && ((i != 0 && b != '\\') || i == 0))) {
					// コーテーション解析.
					if (st == -1) {
						buf.append(c);
					}
					cote = c;
				} else if (st == -1 && c == '/') {
					// コメント解析.
					buf.append(c);
					// Comments are only recognized outside segments; their characters are then
					// copied raw until the comment ends.
					if (len > i + 1 && txt.charAt(i + 1) == '/') {
						cm1 = true;
					} else if (len > i + 1 && txt.charAt(i + 1) == '*') {
						cm2 = true;
					}
				} else if ((flg == false && scope > 0 && (c == '(' || c == ')'))) {
					// 括弧解析.
					if (c == '(') {
						// Parenthesis depth is only tracked in nested passes, where scope > 0.
						cnt++;
					} else {
						cnt--;
					}
					// trim処理.
					if (cnt <= 0 && st != -1) {
						// At depth 0 or below the segment ends; i-- rereads the same ')' so that
						// the terminator branch runs with flg set and cuts the segment just before
						// it.
						flg = true;
						i--;
					}
					// 開始位置が存在しない場合は、返す.
					if (st == -1) {
						buf.append(c);
					}
					// @ルール解析.
				} else if (c == '@' && st == -1 && check(txt, i)) {

					st = i;
					cnt = 0;

				} else if (st != -1
						&& (c == ';' || (c == '\r') || c == '\n'
								|| ((i + 1) == len)
								|| flg == true || (c == '%' && len > i + 1 && txt
								.charAt(i + 1) == '>'))) {
					// @開始が発見されているポイントから、末端の文字を取得.
					// EOFだった場合は終端まで.
					if (flg == false && (i + 1) == len) {
						// At the last character the segment runs to the end and includes it,
						// unless a parenthesis ended it.
						one = txt.substring(st, len);
					} else {
						one = txt.substring(st, i);
					}

					// 「;」、括弧の終端、「%>」のポイントの場合.
					if (c == ';' || flg == true
							|| ((c == '%' && len > i + 1 && txt.charAt(i + 1) == '>'))) {
						// Converted without an added ';', since the terminator itself is appended
						// after the segment.
						one = convertMethod(false, scope, one);
						// 再度解析.
						if (one.indexOf("@") != -1) {
							one = convert(false, scope + 1, one);
						}
						if (flg == true && ((i + 1) != len)) {
							buf.append(one);
							// cnt of -1 means this ')' closes a parenthesis opened before the '@',
							// so it belongs to the surrounding code and is kept.
							if (cnt <= -1) {
								buf.append(c);
								cnt = 0;
							}
						} else {
							buf.append(one).append(c);
						}
					} else {
						// A segment ended by a line break or the end of the text uses the caller's
						// mode, so at the top level convertMethod adds the ';'.
						one = convertMethod(mode, scope, one);
						if (one.indexOf("@") != -1) {
							one = convert(mode, scope + 1, one);
						}
						buf.append(one);
					}

					if (c == '\r' || c == '\n') {
						buf.append(c);
					}
					st = -1;
					flg = false;
				} else if (st == -1) {
					// 解析されてない場合はそのまま出力.
					buf.append(c);
				}
				if (yenFlag) {
					b = 0;
					yenFlag = false;
				} else {
					b = c;
				}
			} else {
				// コメントの終了を取得.
				buf.append(c);
				if (cm1 && (c == '\r' || c == '\n')) {
					cm1 = false;
				} else if (cm2 && c == '*' && len > i + 1
						&& txt.charAt(i + 1) == '/') {
					cm2 = false;
				}
				if (yenFlag) {
					b = 0;
					yenFlag = false;
				} else {
					b = c;
				}
			}
		}
		// 終了位置が未定確定の場合.
		if (st != -1) {
			// Reached when the text ended inside a string or on a parenthesis at scope > 0; the
			// rest is converted with the caller's mode.
			one = txt.substring(st, len);
			one = convertMethod(mode, scope, one);
			// 再度解析.
			if (one.indexOf("@") != -1) {
				one = convert(mode, scope + 1, one);
			}
			buf.append(one);
		}
		return buf.toString();
	}

	/**
	 * method形式に展開されるか確認します.
	 * 
	 * @param mode
	 *            trueの場合は、末端にセミコロンを付与します.
	 * @param scope
	 *            現在のスコープを設定します.
	 * @param txt
	 *            対象の文字列を設定します.
	 * @return String 変換されたテキストが返されます.
	 */
	private static final String convertMethod(final boolean mode, final int scope,
			String txt) {
		// "@"で始まるか確認.
		if (!txt.startsWith("@")) {
			// Only text starting with '@' and a letter is converted; anything else comes back
			// unchanged.
			return txt;
		}

		// "@"の次が英字か確認.
		if (check(txt, 0) == false) {
			return txt;
		}
		// 解析した文字列を取得.
		txt = txt.substring("@".length(), txt.length());

		// 対象の文字列に対して、()が存在する場合、スペースを付与する.
		txt = pushSpace(txt);

		// 文字列を無視して、()を抽出.
		final int scnt = StringUtil.getCount(txt, '(');
		final int ecnt = StringUtil.getCount(txt, ')');
		// Counts come from StringUtil.getCount; cutParentheses runs only when at least one
		// parenthesis is found.
		if (scnt != 0 || ecnt != 0) {
			// 前方の()を不要情報として削除.
			txt = cutParentheses(true, scope, txt);
			// 後で()を不要情報として削除.
			txt = cutParentheses(false, scope, txt);
		}

		// str を スペースリスト化.
		final List<String> lst = StringUtil.cutString(true, true, txt, " 　\t;");

		// スペースリストが存在する場合.
		if (lst != null && lst.size() > 0) {
			// The first token becomes the name and the rest are joined by single spaces between "
			// (" and " )": tokens print, a, b give print (a b ).
			final int len = lst.size();
			final StringBuilder buf = new StringBuilder();
			buf.append(lst.get(0));
			buf.append(" (");

			for (int i = 1; i < len; i++) {
				if (i != 1) {
					buf.append(" ");
				}
				buf.append(lst.get(i));
			}
			buf.append(" )");
			// modeがtrueの場合は、末端に;を付与.
			if (mode) {
				buf.append(";");
			}
			txt = buf.toString();
			return txt;
		}
		return txt;
	}

	/**
	 * (または)を削除.
	 * 
	 * @param mode
	 *            [true]の場合は、開始部分の削除処理を行います.
	 * @param txt
	 *            対象の文字列を設定します. 末端に;がある場合は、削除されません.
	 * @return String 変換された文字列が設定されます.
	 */
	private static final String cutParentheses(final boolean mode,
			final int scope, String txt) {
		// (か)が存在しない場合は処理なし.
		if (txt.indexOf("(") == -1 && txt.indexOf(")") == -1) {
			return txt;
		}

		// 括弧で文字列を分離.
		List<String> lst = null;
		// mode true splits at '(' to drop the opening parenthesis after the name; false splits at
		// ')' to drop the closing one.
		if (mode) {
			lst = StringUtil.parseString(txt, "(");
		} else {
			lst = StringUtil.parseString(txt, ")");
		}
		if (lst.size() <= 0) {
			return txt;
		}
		int len = lst.size();
		// With a single piece the parenthesis can only sit at the end (mode true) or the start
		// (mode false), and it is simply cut off.
		if (len == 1) {
			// 開始位置の括弧を削除.
			if (mode && txt.endsWith("(")) {
				txt = txt.substring(0, txt.length() - 1);
			}
			// 終了位置の括弧を削除.
			if (!mode && txt.startsWith(")")) {
				txt = txt.substring(1, txt.length());
			}
			return txt;
		}

		String start;
		int startLen;
		if (mode) {
			boolean notFirst = false;
			start = lst.get(0);
			startLen = start.length();
			for (int i = 0; i < startLen; i++) {
				final char c = start.charAt(i);
				if (((c == ' ') || (c == '　') || (c == '\r') || c == '\n' || c == '\t')) {
					notFirst = true;
					break;
				}
			}

			// When the text before the first '(' holds whitespace or a line break, the pieces are
			// joined back with '(' and only trimmed.
			if (notFirst) {
				final StringBuilder buf = new StringBuilder();
				if (len > 1) {
					for (int i = 0; i < len; i++) {
						if (i != 0) {
							buf.append("(");
						}
						buf.append(lst.get(i));
					}
				} else if (len == 1) {
					buf.append(lst.get(0));
				}
				txt = buf.toString().trim();
				return txt;
			}

			// Otherwise the first '(' becomes a space: pieces print and a) rejoin as print a), and
			// any later '(' is kept.
			final StringBuilder buf = new StringBuilder();
			buf.append(lst.get(0)).append(" ");
			if (len > 2) {
				for (int i = 1; i < len; i++) {
					if (i != 1) {
						buf.append("(");
					}
					buf.append(lst.get(i));
				}
			} else if (len == 2) {
				buf.append(lst.get(1));
			}

			txt = buf.toString().trim();
			return txt;

		} else {
			// A last piece that is empty or just ';' is dropped, so no ')' is added for it.
			if (lst.get(len - 1).length() <= 0
					|| ";".equals(lst.get(len - 1))) {
				len -= 1;
			}

			final StringBuilder buf = new StringBuilder();
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					buf.append(lst.get(i));
					buf.append(")");
				}
			}

			txt = buf.toString().trim();
			// For example, pieces f(a and an empty string rebuild as f(a), which at scope 0
			// becomes f(a ;.
			if (scope == 0 && txt.endsWith(")")) {
				txt = txt.substring(0, txt.length() - 1) + " ;";
			}

		}
		return txt;
	}

	/**
	 * "@"から関数のルールが出現しているか確認します.
	 * 
	 * @param str
	 *            対象となるスクリプトのコードを設定します.
	 * @param no
	 *            対象位置を設定します.
	 * @return boolean [true]の場合、ルール化されています.
	 */
	private static final boolean check(final String str, final int no) {
		final int len = str.length();
		// False when no character follows position no, and true only for an ASCII letter, so @1
		// and a trailing @ are not shorthand.
		if (len <= no + 1) {
			return false;
		}

		final char c = str.charAt(no + 1);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return true;
		}
		return false;
	}

	/**
	 * 対象の文字列に対してスペースの追加を行う.
	 * 
	 * @param txt
	 *            対象の文字列を設定します. 文字列や、括弧（）の中の文字列には格納しません.
	 * @return String 変換文字列が返されます.
	 */
	private static final String pushSpace(String txt) {
		if (txt != null
				&& (txt = txt.trim()).length() > 0) {
			char c, b = 0;
			int cote = -1;
			final int len = txt.length();
			final StringBuilder buf = new StringBuilder((int) (txt.length() * 1.25f));
	    	boolean yenFlag = false;

			for (int i = 0; i < len; i++) {
				c = txt.charAt(i);
				if (cote != -1) {
					if (c == cote && ((i != 0 && b != '\\') || i == 0)) {
						cote = -1;
				    	yenFlag = false;
					} else if (c == '\\' && b == '\\') {
			    		yenFlag = true;
			    	} else {
			    		yenFlag = false;
			    	}
					buf.append(c);
				} else if (((c == '\'' || c == '"')
						&& ((i != 0 && b != '\\') || i == 0))) {
					cote = c;
					buf.append(c);
				} else if (c == '(' || c == ')') {
					// Outside strings a space is put before each '(' or ')' unless one already
					// precedes it: print(a) becomes print (a ).
					if (b != ' ') {
						buf.append(" ").append(c);
					} else {
						buf.append(c);
					}
				} else {
					buf.append(c);
				}
		    	if(yenFlag) {
		    		b = 0;
		    		yenFlag = false;
		    	} else {
		        	b = c;
		    	}
			}

			return buf.toString();
		}
		// Null or blank input gives an empty string.
		return "";
	}

}
