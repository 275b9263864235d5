/*
 * Splits an SQL string into tokens and rewrites them so that column references next to `?`
 * placeholders become named values. parse builds the token list: quoted literals stay whole,
 * whitespace separates words, and single symbols and the operators !=, <=, >= become their own
 * tokens. It also turns && and || into "and" and "or". addParams then marks a column token with
 * "$" when its segment holds a "?", using a table's column metadata. toSQL joins the tokens back
 * into one statement with those names unmarked, while getValues and isValues list or detect the
 * marked names.
 */
package org.seltanex.dao.dbms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL解析.
 */
public class ParseSQL {
	/**
	 * Every method is static, and the private constructor prevents instances.
	 */
	private ParseSQL() {
	};

	/**
	 * SQL解析.
	 *
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public static final List<String> parse(String sql) throws Exception {
		// A null or blank string is rejected, and the trim also removes outer spaces before
		// scanning.
		if (sql == null || (sql = sql.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		List<String> ret = new ArrayList<String>();
		int len = sql.length();
		// Scan state: cote is the open quote character, or -1 outside quotes. st is the start of
		// the pending word, or -1 when there is none. b is the previous character or a pending
		// operator. yenFlag means the previous character was a backslash.
		int cote = -1;
		int st = -1;
		char b = 0;
		boolean yenFlag = false;

		// SQL文を解析.
		for (int i = 0; i < len; i++) {
			char c = sql.charAt(i);

			// クォート抽出中.
			if (cote != -1) {
				// クォート抽出終了.
				if (!yenFlag && cote == c) {
					// Only an unescaped quote equal to the opener closes the literal, and the
					// token spans both quotes, so 'a b' stays the single token "'a b'".
					cote = -1;
					ret.add(sql.substring(st, i + 1));
					st = -1;
				}
			}
			// 通常.
			else {
				// クォート抽出開始.
				if (!yenFlag && (c == '\'' || c == '"')) {
					// A pending !, < or > right before a quote is emitted as a one-character token
					// first.
					if (b == '!' || b == '<' || b == '>') {
						ret.add(new String(new char[] { b }));
						b = 0;
					}
					if (st != -1) {
						ret.add(sql.substring(st, i));
					}
					st = i;
					cote = c;
				} else {
					// !. <. >の場合.
					if (c == '!' || c == '<' || c == '>') {
						// The pending word is emitted and the operator is kept in b; continue
						// skips the update at the bottom, so b still holds the operator when the
						// next character is read.
						if (st == -1 || st == i) {
							st = -1;
						} else {
							ret.add(sql.substring(st, i));
							st = -1;
						}
						b = c;
						yenFlag = false;
						continue;
					}
					// !. <. >の指定後の文字.
					else if (b == '!' || b == '<' || b == '>') {
						if (st != -1 && st != i - 1) {
							System.out.println(sql.substring(st, i - 1));
						}
						// For "a<b", '<' emits "a"; then 'b' emits "<" and sets st at 'b'. The i--
						// makes the loop read 'b' again with b cleared, so 'b' is treated as a
						// normal character.
						if (c != '=') {
							ret.add(new String(new char[] { b }));
							st = i;
							// 現在文字を再チェック.
							b = 0;
							yenFlag = false;
							i--;
							continue;
						} else {
							// A following '=' joins the operator into one token, so "a<=?" gives
							// "a", "<=", "?".
							ret.add(new String(new char[] { b, c }));
							st = -1;
						}
					}
					// スペース、タブ、改行系の場合.
					else if (c == ' ' || c == '　' || c == '\t' || c == '\r' || c == '\n') {
						if (st == -1 || st == i) {
							st = -1;
						} else {
							ret.add(sql.substring(st, i));
							st = -1;
						}
					}
					// 独立した記号の場合.
					else if (c == '=' || c == '.' || c == ',' || c == '?' || c == '*' || c == '(' || c == ')'
							|| c == '[' || c == ']' || c == '{' || c == '}' || c == '}') {
						// The symbol ends the pending word and is then added alone, so "t.col"
						// gives "t", ".", "col".
						if (st == -1 || st == i) {
							st = -1;
						} else {
							ret.add(sql.substring(st, i));
							st = -1;
						}
						ret.add(new String(new char[] { c }));
					} else {
						// Here b still holds the previous character, so a doubled '&' or '|' is
						// detected. The word before the first one is cut at i-1, so "x&&y" yields
						// "x", "and", "y".
						if ((b == '&' && c == '&') || (b == '|' && c == '|')) {
							if (st == -1 || st == i - 1) {
								st = -1;
							} else {
								ret.add(sql.substring(st, i - 1));
							}
							if (b == '&') {
								ret.add("and");
							} else {
								ret.add("or");
							}
							st = -1;
						} else {
							// Any other character starts a word or extends the current one.
							if (st == -1) {
								st = i;
							}
						}
					}
				}
			}
			// A character after a backslash can neither open nor close a quote.
			b = c;
			if (b == '\\') {
				yenFlag = true;
			} else {
				yenFlag = false;
			}
		}
		// The word still open at the end is added in lowercase; an unclosed quote also ends up
		// here, as one token from the quote onward.
		if (st != -1 && len > st) {
			ret.add(sql.substring(st).toLowerCase());
		}

		return ret;
	}

	/**
	 * パラメータを追加する.
	 *
	 * @param list
	 * @param model
	 * @return
	 * @throws Exception
	 */
	public static final List<String> addParams(List<String> list, String model) throws Exception {
		if (list == null || list.size() <= 0 || model == null || (model = model.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// A table with no metadata is reported as an IOException rather than as an illegal
		// argument.
		MetaColumn meta = MetaFactory.getInstance().getMetaColumn(true, model);
		if (meta == null) {
			throw new IOException("指定テーブル名[" + model + "]のModelは存在しません");
		}
		return addParams(list, meta);
	}

	/**
	 * パラメータを追加する.
	 *
	 * @param parse
	 * @param meta
	 * @return
	 * @throws Exception
	 */
	public static final List<String> addParams(List<String> parse, MetaColumn meta) throws Exception {
		if (parse == null || parse.size() <= 0 || meta == null) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// st is the start of the current segment. parCode is the kind of outer bracket (1 round, 2
		// square, 3 curly) and parCount its depth; check is set when a segment ends.
		int st = -1;
		int parCode = -1;
		int parCount = 0;
		boolean params = false;
		String s;
		int len = parse.size();
		for (int i = 0; i < len; i++) {

			boolean check = false;

			if (st == -1) {
				st = i;
			}
			final String lo = parse.get(i).toLowerCase();
			// 親括弧内のチェック.
			if (parCount > 0) {
				// Inside a bracket group only the matching closing bracket is examined, so the
				// whole group through that bracket forms one segment.
				if ((parCode == 1 && ")".equals(lo)) || (parCode == 2 && "]".equals(lo))
						|| (parCode == 3 && "}".equals(lo))) {
					parCount--;
					if (parCount <= 0) {
						parCode = -1;
						check = true;
					}
				}
			}
			// 親括弧開始取得.
			else if ("(".equals(lo)) {
				parCode = 1;
				parCount++;
			} else if ("[".equals(lo)) {
				parCode = 2;
				parCount++;
			} else if ("{".equals(lo)) {
				parCode = 3;
				parCount++;
			}
			// 区切りとなるキーワード、カンマ、ピリオド、パラメータが現れた.
			else if (("into".equals(lo)) || ("where".equals(lo)) || ("order".equals(lo)) || ("group".equals(lo))
					|| ("having".equals(lo)) || ("by".equals(lo)) || ("desc".equals(lo)) || ("and".equals(lo))
					|| ("or".equals(lo)) || (",".equals(lo)) || (".".equals(lo)) || ("?".equals(lo))) {
				// Clause keywords, "and", "or", comma, period and "?" each close a segment that
				// includes the delimiter itself.
				check = true;
			}

			// 指定単位でのチェック対象の場合.
			if (check) {
				params = false;
				for (int j = st; j <= i; j++) {
					// パラメータを取得.
					if ("?".equals(parse.get(j))) {
						params = true;
						break;
					}
				}
				// パラメータが存在する場合.
				if (params) {
					// Only the first column name before the "?" is marked, and DB names are
					// checked before Java names. For ["where","a","=","?"] with column a, "where"
					// forms its own segment with no "?", then "a","=","?" forms the next and "a"
					// becomes "$a".
					for (int j = st; j <= i; j++) {
						s = parse.get(j);
						// パラメータが存在する場合.
						if ("?".equals(s)) {
							break;
						}
						// カラムＤＢ名が取得できた場合は、値として置き換え.
						else if (meta.getColumnNameByNumber(false, s) >= 0) {
							parse.set(j, "$" + s);
							break;
						}
						// カラムJava名が取得できた場合は置き換え.
						else if (meta.getColumnNameByNumber(true, s) >= 0) {
							// A token matched by its Java name is converted by
							// DbUtil.convertJavaNameByDBName before the "$" is added.
							parse.set(j, "$" + DbUtil.convertJavaNameByDBName(s));
							break;
						}
					}
				}
				// 開始区切り変更.
				st = -1;
			}
		}
		// The given list is changed in place and returned.
		return parse;
	}

	/**
	 * パラメータを環境バインド.
	 *
	 * @param parse
	 * @return
	 * @throws Exception
	 */
	public static final String toSQL(List<String> parse) throws Exception {
		if (parse == null || parse.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		StringBuilder buf = new StringBuilder();
		String s;
		int len = parse.size();
		for (int i = 0; i < len; i++) {
			s = parse.get(i);
			// パラメータの場合.
			if (isValue(s)) {
				// A value token loses its ':' or '$' and the rest goes through
				// DbUtil.convertJavaNameByDBName.
				s = s.substring(1);
				buf.append(" ").append(DbUtil.convertJavaNameByDBName(s));
			}
			// 通常.
			else {
				// ドット表記の場合.
				if (".".equals(s)) {
					// "." is appended with no space before it.
					buf.append(s);
				}
				// 通常.
				else {
					buf.append(" ").append(s);
				}
			}
		}
		String ret = buf.toString();
		buf = null;

		// 最後が「;」で終了する場合は、除去する.
		if (ret.endsWith(";")) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret.trim();
	}

	/**
	 * パラメータ内の値を取得する.
	 *
	 * @param parse
	 * @return
	 * @throws Exception
	 */
	public static final List<String> getValues(List<String> parse) throws Exception {
		if (parse == null || parse.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 指定内容からパラメータを抜き出す.
		List<String> ret = new ArrayList<String>();
		String code;
		int len = parse.size();
		for (int i = 0; i < len; i++) {
			code = parse.get(i);
			// 抜き出し条件を満たす場合.
			if (isValue(code)) {
				// Names are returned without their prefix, and null is returned instead of an
				// empty list when there are none.
				ret.add(code.substring(1, code.length()));
			}
		}
		// 結果が存在しない場合.
		if (ret.size() <= 0) {
			return null;
		}
		return ret;
	}

	/**
	 * パラメータが存在するかチェック.
	 *
	 * @param parse
	 * @return
	 * @throws Exception
	 */
	public static final boolean isValues(List<String> parse) throws Exception {
		if (parse == null || parse.size() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// 指定内容からパラメータを抜き出す.
		String code;
		int len = parse.size();
		for (int i = 0; i < len; i++) {
			code = parse.get(i);
			// 抜き出し条件を満たす場合.
			if (isValue(code)) {
				return true;
			}
		}
		return false;
	}

	// 値の先頭条件.
	private static final char[] VALUE_HEAD = new char[] { ':', '$' };

	/**
	 * 対象文字が値かチェック.
	 *
	 * @param c     チェック文字.
	 * @return boolean [true]の場合、値です.
	 */
	private static final boolean isValue(char c) {
		int len = VALUE_HEAD.length;
		for (int i = 0; i < len; i++) {
			if (c == VALUE_HEAD[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 対象内容が値かチェック.
	 *
	 * @param code 対象内容.
	 * @return boolean [true]の場合、値です.
	 */
	private static final boolean isValue(String code) {
		// A value token needs a prefix followed by a letter, digit or underscore, so "$a" and ":1"
		// match while "$" and "$-" do not.
		if (isValue(code.charAt(0)) == true && code.length() > 1) {
			char c = code.charAt(1);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints each token of a sample query, one per line.
	 */
	public static final void main(String[] args) throws Exception {
		String s = "select * from test where a <? ;";
		List<String> list = parse(s);
		for (int i = 0; i < list.size(); i++) {
			System.out.println(list.get(i));
		}
	}

}
