package org.seltanex.seabass.httpd.engine.script.taglib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.seltanex.conf.Config;
import org.seltanex.seabass.httpd.engine.script.js.JsDef;
import org.seltanex.seabass.httpd.engine.script.scripts.ReadScriptPlus;
import org.seltanex.util.StringUtil;

/**
 * タグライブラリ解析.
 */
public class AnalysisTagLib {

	// タグライブラリチェック.
	private static final String START_TAGLIB = "<$";
	private static final String END_TAGLIB = ">";

	// 変数解析.
	private static final String START_PLIB = "${";

	// 埋め込みhtml解析
	private static final String START_PHLIB = "@{";

	// 通貨フォーマット出力.
	private static final String START_PYLIB = "#{";

	// コメントを検出.
	private static final String COMMENT_START = "/*";
	private static final String COMMENT_END = "*/";

	/**
	 * 文字列の解析.
	 *
	 * @param str
	 * @return
	 * @throws Exception
	 */
	public static final String analysis(String str) throws Exception {
		// Only these three letter cases are replaced; a placeholder such as `<tAB>` is left as
		// written.
		str = StringUtil.changeString(str, "<tab>", "&nbsp;&nbsp;&nbsp;&nbsp;");
		str = StringUtil.changeString(str, "<TAB>", "&nbsp;&nbsp;&nbsp;&nbsp;");
		str = StringUtil.changeString(str, "<Tab>", "&nbsp;&nbsp;&nbsp;&nbsp;");
		str = tagLib(str);
		str = varLib(str);
		str = varHtmlLib(str);
		str = varYenLib(str);
		str = varComment(str);
		return str;
	}

	/**
	 * タグライブラリの処理を行う.
	 *
	 * @param str
	 * @return
	 * @throws Exception
	 */
	private static final String tagLib(String str) throws Exception {
		int pos = 0, before = 0;
		if ((pos = str.indexOf(START_TAGLIB)) <= -1) {
			return str;
		}
		StringBuilder buf = new StringBuilder();
		String name;
		// One-element out-parameter: getTagLibName stores in it the index just after the tag name,
		// which is where the tag body starts.
		int[] outTagPos = new int[1];
		int wLen;
		int ptn;
		boolean tagParFlg;
		for (;;) {
			name = getTagLibName(outTagPos, str, pos);
			ptn = parCode(name);

			// Control-flow tags look for the closing `>` with parentheses skipped, so `<$if (a >
			// b)>` does not end at the `>` inside the condition; other tags skip quoted text
			// instead.
			if (ptn != -1) {
				// ()記号を検出.
				wLen = StringUtil.indexToNotPar(str, END_TAGLIB, '(', ')', pos);
				tagParFlg = true;
			} else {
				// '"記号を検出.
				wLen = StringUtil.indexToNotCote(str, END_TAGLIB, pos);
				tagParFlg = false;
			}

			// With no terminator, everything from `before` is copied unchanged, including this tag
			// and any later ones.
			if (wLen <= -1) {
				buf.append(str.substring(before));
				break;
			}
			buf.append(str.substring(before, pos));
			if (tagParFlg) {
				tagLibToPar(buf, str, name, ptn, outTagPos[0], wLen);
			} else {
				final Config conf = DefineTagLib.getInstance().getConfig(name);
				if (conf != null) {
					tagLibToDef(buf, str, name, conf, outTagPos[0], wLen);
				} else {
					// Unknown tag name: the whole tag, including its closing `>`, is copied
					// verbatim.
					buf.append(str.substring(pos, wLen + 1));
				}
			}
			// `wLen` is the index of the closing character, so scanning resumes just after it.
			before = wLen + 1;
			if ((pos = str.indexOf(START_TAGLIB, before)) <= -1) {
				buf.append(str.substring(before));
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * 変数部分の処理を行う.
	 *
	 * @param str
	 * @return
	 * @throws Exception
	 */
	private static final String varLib(String str) throws Exception {
		int pos = 0, before = 0;
		if ((pos = str.indexOf(START_PLIB)) <= -1) {
			return str;
		}
		StringBuilder buf = new StringBuilder();
		// 変数.
		// ${変数名[0] + var2[1]}
		// → <%= 変数名[0] + var2[1] %>
		for (int wLen;;) {
			// {を起点に無視文字を除いて}を検出.
			wLen = StringUtil.indexParAndCote(str, '{', '}', pos + 1);

			// An unclosed `${` leaves the rest of the text untouched.
			if (wLen <= -1) {
				buf.append(str.substring(before));
				break;
			}
			buf.append(str.substring(before, pos));

			// cutEnter puts the expression on one line, turning line breaks outside quotes into
			// spaces.
			buf.append("<%= ").append(cutEnter(str.substring(pos + 2, wLen))).append(" %>");

			before = wLen + 1;
			if ((pos = str.indexOf(START_PLIB, before)) <= -1) {
				buf.append(str.substring(before));
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * 変数部分の処理を行う.
	 *
	 * @param str
	 * @return
	 * @throws Exception
	 */
	private static final String varHtmlLib(String str) throws Exception {
		int pos = 0, before = 0;
		if ((pos = str.indexOf(START_PHLIB)) <= -1) {
			return str;
		}
		StringBuilder buf = new StringBuilder();
		// html解除.
		// @{変数名[0] + var2[1]}
		// → <%= $html(変数名[0] + var2[1]) %>
		for (int wLen;;) {
			// {を起点に無視文字を除いて}を検出.
			wLen = StringUtil.indexParAndCote(str, '{', '}', pos + 1);

			if (wLen <= -1) {
				buf.append(str.substring(before));
				break;
			}
			buf.append(str.substring(before, pos));

			buf.append("<%= $html(").append(cutEnter(str.substring(pos + 2, wLen))).append(") %>");

			before = wLen + 1;
			if ((pos = str.indexOf(START_PHLIB, before)) <= -1) {
				buf.append(str.substring(before));
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * 通貨出力フォーマット部分の処理を行う.
	 *
	 * @param str
	 * @return
	 * @throws Exception
	 */
	private static final String varYenLib(String str) throws Exception {
		int pos = 0, before = 0;
		if ((pos = str.indexOf(START_PYLIB)) <= -1) {
			return str;
		}
		StringBuilder buf = new StringBuilder();
		// 通貨フォーマット.
		// #{変数名[0] + var2[1]}
		// → <%= formatYen(変数名[0] + var2[1]) %>
		for (int wLen;;) {
			// {を起点に無視文字を除いて}を検出.
			wLen = StringUtil.indexParAndCote(str, '{', '}', pos + 1);

			if (wLen <= -1) {
				buf.append(str.substring(before));
				break;
			}
			buf.append(str.substring(before, pos));

			buf.append("<%= formatYen(").append(cutEnter(str.substring(pos + 2, wLen))).append(") %>");

			before = wLen + 1;
			if ((pos = str.indexOf(START_PYLIB, before)) <= -1) {
				buf.append(str.substring(before));
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * コメントフォーマット部分の処理を行う.
	 *
	 * @param str
	 * @return
	 * @throws Exception
	 */
	private static final String varComment(String str) throws Exception {
		int pos = 0, before = 0;
		if ((pos = str.indexOf(COMMENT_START)) <= -1) {
			return str;
		}
		StringBuilder buf = new StringBuilder();
		// コメント.
		// /* コメント内容 */
		// → <%# コメント内容 %>
		for (int wLen;;) {
			// コーテーション外の*/を検出.
			wLen = StringUtil.indexToNotCote(str, COMMENT_END, pos);

			if (wLen <= -1) {
				buf.append(str.substring(before));
				break;
			}
			buf.append(str.substring(before, pos));

			buf.append("<%# ").append(cutEnter(str.substring(pos + 2, wLen))).append(" %>");

			before = wLen + 2;
			if ((pos = str.indexOf(COMMENT_START, before)) <= -1) {
				buf.append(str.substring(before));
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * 書かれている内容を１行にまとめる（改行コードを省)
	 *
	 * @param s
	 * @return
	 */
	public static final String cutEnter(String s) {
		// Input that is null, or empty after StringUtil.trim, gives an empty string.
		if (s == null || (s = StringUtil.trim(s)).length() <= 0) {
			return "";
		}
		int len = s.length();
		char c;
		int prev = 0;
		final StringBuilder buf = new StringBuilder();
		// Holds the opening quote character while inside a quoted run, or -1 outside one.
		int cote = -1;
		boolean yenFlg = false;
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);

			// コーテーション内情報.
			if (cote != -1) {
				// コーテーションの終点を検出.
				if (prev != '\\' && c == cote) {
					yenFlg = false;
					cote = -1;
				}
				// エスケープの検出.
				else if (c == '\\' && prev == '\\') {
					yenFlg = true;
				}
				// エスケープ解除.
				else {
					yenFlg = false;
				}
			}
			// コーテーションの開始を検出.
			else if (c == '\'' || c == '"') {
				cote = c;
			}

			// 改行記号を検出した場合.
			if (c == '\r' || c == '\n') {
				// コーテーション外の場合は、半角スペースで返還.
				if (cote == -1) {
					buf.append(" ");
				}
				// 文字を展開.
			} else {
				buf.append(c);

				// エスケープの場合.
				if (yenFlg) {
					yenFlg = false;
					prev = 0;
				} else {
					// 文字を保管.
					prev = c;
				}
			}
		}
		return buf.toString().trim();
	}

	// <$name ...>のタグを解析して、
	// nameを抽出する.
	// 抽出したname文字列は小文字に変換して返す.
	public static final String getTagLibName(int[] out, String str, int pos)
			throws Exception {
		int n = -1, m = -1;
		boolean endFlag = false;
		final int len = str.length();
		int not = 0;
		// 先頭の空白・/を読み飛ばす.
		for (int i = pos + 2; i < len; i++) {
			n = str.charAt(i);
			if (n == ' ' || n == '　' || n == '\r' || n == '\n' || n == '\t') {
				continue;
			} else if (n == '/') {
				// 一つ目の/は、endタグ有りとする.
				// 二つ目の/以降は無視する.
				if(not == 0) {
					endFlag = true;
					not++;
				}
				continue;
			}
			m = i;
			break;
		}
		// Throws when nothing but whitespace or slashes follows `<$`; the exception ends the whole
		// analysis.
		if (m == -1) {
			throw new IOException("不正なタグ条件が存在します:pos=" + pos);
		}
		int e = -1;

		// The name ends at whitespace, `(` or `>`. For `<$If(x)>` at pos 0, m is 2 and e is 4,
		// giving `if` with out[0] = 4.
		for (int i = m; i < len; i++) {
			if ((n = str.charAt(i)) == ' ' || n == '　'
					|| n == '\r' || n == '\n' || n == '\t'
					|| n == '(' || n == '>') {
				e = i;
				break;
			}
		}
		// A name running to the end of the text without a terminator also throws.
		if (e == -1) {
			throw new IOException("不正なタグ条件が存在します:pos=" + pos);
		}

		out[0] = e;

		// end条件の場合は、/nameの条件で返す.
		if(endFlag)
			return "/" + str.substring(m, e).toLowerCase();

		return str.substring(m, e).toLowerCase();
	}

	/**
	 * タグ部分とタグ名を取得.
	 *
	 * @param trimFlag
	 * @param str
	 * @param befor
	 * @param after
	 * @return
	 * @throws Exception
	 */
	public static final String cutTagAndTagName(boolean trimFlag, String str, int befor, int after)
			throws Exception {
		// Takes the body between the end of the name and the closing `>`, both excluded. For
		// `<$foo a=1 />` the body ` a=1 /` becomes `a=1` after cutEnter and exitTag.
		String ret = str.substring(befor, after);
		if (trimFlag) {
			ret = StringUtil.trim(ret);
		} else {
			ret = cutEnter(ret);
		}
		ret = exitTag(ret);
		return ret;
	}

	/**
	 * タグ終点の/を除去.
	 *
	 * @param s
	 * @return
	 */
	public static final String exitTag(String s) {
		// Removes a single trailing slash of a self-closing tag and trims the rest.
		if (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		return s;
	}

	// ==========================================================================
	/** 条件ライブラリ解析コード. */
	private static final int PAR_IF = 1;
	private static final int PAR_ELSEIF = 2;
	private static final int PAR_FOR = 3;
	private static final int PAR_WHILE = 4;
	private static final int PAR_SWITCH = 5;
	private static final int PAR_ELSE = 6;
	private static final int PAR_CASE = 7;
	private static final int PAR_END_LIB = 8;
	private static final int PAR_END_CASE = 9;
	private static final int PAR_DEFAULT = 10;
	private static final int PAR_END_DEFAULT = 11;
	private static final int PAR_SERVER = 12;
	private static final int PAR_END_SERVER = 13;
	private static final int PAR_DIRECT = 14;
	// exception解析用.
	private static final int PAR_TRY = 15;
	private static final int PAR_CATCH = 16;

	// ==========================================================================

	/**
	 * タグ解析コード取得.
	 *
	 * @param name
	 * @return
	 */
	private static final int parCode(String name) {
		// if文.
		if ("if".equals(name)) {
			return PAR_IF;
		} else if ("elseif".equals(name)) {
			return PAR_ELSEIF;
		}

		// for / whileループ.
		else if ("for".equals(name)) {
			return PAR_FOR;
		} else if ("while".equals(name)) {
			return PAR_WHILE;
		}

		// switch-case.
		else if ("switch".equals(name)) {
			return PAR_SWITCH;
		} else if ("else".equals(name)) {
			return PAR_ELSE;
		} else if ("case".equals(name)) {
			return PAR_CASE;
		} else if ("/if".equals(name) || "endif".equals(name) ||
			"/endif".equals(name) || "/for".equals(name) ||
			"/while".equals(name) || "/switch".equals(name) ||
			"/try".equals(name) || "/catch".equals(name)) {
			// 終了タグ.
			return PAR_END_LIB;
		} else if ("/case".equals(name)) {
			return PAR_END_CASE;
		} else if ("default".equals(name)) {
			return PAR_DEFAULT;
		} else if ("/default".equals(name)) {
			return PAR_END_DEFAULT;
		}

		// サーバー独自.
		else if ("server".equals(name)) {
			return PAR_SERVER;
		} else if ("/server".equals(name)) {
			return PAR_END_SERVER;
		} else if ("direct".equals(name)) {
			return PAR_DIRECT;
		}
		// exception解析用.
		else if ("try".equals(name)) {
			return PAR_TRY;
		} else if ("catch".equals(name)) {
			return PAR_CATCH;
		}
		return -1;
	}

	/**
	 * タグガイブラリの内容をjavaスクリプトに変更.
	 *
	 * @param buf
	 * @param str
	 * @param name
	 * @param parCode
	 * @param befor
	 * @param after
	 * @throws Exception
	 */
	private static final void tagLibToPar(
		final StringBuilder buf, String str, final String name,
		final int parCode, final int befor, final int after)
		throws Exception {
		// The body is trimmed, not passed through cutEnter, so any line breaks in a condition are
		// kept.
		final String wrk = cutTagAndTagName(true, str, befor, after);
		switch (parCode) {
		case PAR_IF:
		case PAR_ELSEIF:
		case PAR_FOR:
		case PAR_WHILE:
		case PAR_SWITCH:
		case PAR_CATCH:
			// Conditional tags need the whole body in parentheses: `<$if (a>b)>` gives `<% if
			// (a>b) { %>`. `elseif` first closes the open block with `}`.
			if (!wrk.startsWith("(") || !wrk.endsWith(")")) {
				throw new IOException("タグ(" + name + ")に対して不正な内容が設定されています:" + wrk);
			}
			buf.append("<% ");
			if (parCode == PAR_IF) {
				buf.append("if ");
			} else if (parCode == PAR_ELSEIF) {
				buf.append("} else if ");
			} else if (parCode == PAR_FOR) {
				buf.append("for ");
			} else if (parCode == PAR_WHILE) {
				buf.append("while ");
			} else if (parCode == PAR_SWITCH) {
				buf.append("switch ");
			} else if (parCode == PAR_CATCH) {
				// Catch emits no closing brace before itself, so the try block must be closed with
				// `/try` before the catch tag.
				buf.append("catch ");
			}
			buf.append(wrk).append(" { %>");
			break;
		case PAR_ELSE:
			buf.append("<% } else { %>");
			break;
		case PAR_CASE:
			// The body follows `case` as written: `<$case 1>` gives `<% case 1 : %>`.
			buf.append("<% case ").append(wrk).append(" : %>");
			break;
		case PAR_END_LIB:
			buf.append("<% } %>");
			break;
		case PAR_END_CASE:
			buf.append("<% break ; %>");
			break;
		case PAR_DEFAULT:
			buf.append("<% default : %>");
			break;
		case PAR_END_DEFAULT:
			buf.append("<% break ; %>");
			break;
		// `server` and `/server` open and close one raw script block around the template text
		// between them.
		case PAR_SERVER:
			buf.append("<%");
			break;
		case PAR_END_SERVER:
			buf.append("%>");
			break;
		case PAR_DIRECT: {
				// The body is read two entries at a time as key then value. For the first `src`
				// key, compared without regard to case, whose file read through
				// ReadScriptPlus.getInnerFile relative to `./` has content, that content is
				// analysed recursively and inserted.
				ArrayList<String> lst = new ArrayList<String>();
				cutElement(lst, wrk);
				final int len = lst.size();
				for(int i = 0; i < len; i += 2) {
					String n = lst.get(i).toLowerCase();
					String v = lst.get(i + 1);
					if(n.equals("src")) {
						v = StringUtil.cutCote(v);
						String dt = ReadScriptPlus.getInnerFile("./", v);
						// 内容が存在する場合のみ展開して終了.
						if(dt != null && dt.length() > 0) {
							buf.append(AnalysisTagLib.analysis(dt));
							// Leaves only the for loop, so at most one file is inserted; if none
							// has content, nothing is emitted.
							break;
						}
					}
				}
			}
			break;
		case PAR_TRY:
			buf.append("<% try { %>");
			break;
		default:
			break;
		}
	}

	// 引数数.
	private static final int getTagLibArgsLength(final Config conf, final String name) {
		// Counts the config keys under this name that start with `$`, `$etc` included, giving the
		// length of the argument list. Keys `function`, `$id`, `$value` and `$etc` give 3.
		final String[] args = conf.getKeys(name);
		final int len = args.length;
		int ret = 0;
		for(int i = 0; i < len; i ++) {
			if(args[i].startsWith("$")) {
				ret ++;
			}
		}
		return ret;
	}

	/**
	 * タグガイブラリの内容をjavaスクリプトに変更.
	 *
	 * @param buf
	 * @param str
	 * @param name
	 * @param conf
	 * @param befor
	 * @param after
	 * @throws Exception
	 */
	private static final void tagLibToDef(
		final StringBuilder buf, String str, final String name,
		final Config conf, int befor, int after)
		throws Exception {

		// Chooses a statement block `<% ` over an output block `<%= ` for the generated call.
		boolean notPrint = conf.getBoolean(name, "notPrint", 0);

		// 引数が存在しない場合.
		int argsLen = getTagLibArgsLength(conf, name);
		// With no `$` keys the tag body is ignored and the function is called with no arguments,
		// e.g. `<%= now() %>` for a function named `now`.
		if(argsLen <= 0) {
			if(notPrint) {
				buf.append("<% ");
			} else {
				buf.append("<%= ");
			}
			buf.append(conf.get(name, "function", 0))
				.append("() %>");
			return;
		}

		final String wrkTag = cutTagAndTagName(false, str, befor, after);

		String k;
		String v;
		int n;
		// タグをリストに変換.
		ArrayList<String> lst = new ArrayList<String>();
		cutElement(lst, wrkTag);

		ArrayList<String> etc = null;

		// $etcが定義されている場合は、その他引数の対象を管理.
		if(conf.isKeys(name, "$etc")) {
			etc = new ArrayList<String>();
		}

		// タグ情報に変更.
		String[] args = new String[argsLen];

		int len = lst.size();
		for(int i = 0; i < len; i += 2) {
			k = lst.get(i).toLowerCase();
			v = lst.get(i + 1);
			// キーがetcの場合は無視.
			if("etc".equals(k)) {
				continue;
			}
			// イベント設定の場合.
			else if(DefineTagLib.getInstance().isEvent(k)) {
				if(etc != null) {
					// "Event.key(value)"の形式を保持.
					etc.add("Event." + k + "(" + v + ")");
				}
				continue;
			}

			// $引数以外は、その他引数へ追加.
			n = conf.getInt(name, "$" + k, 0);
			// The $key value is a 1-based argument position. A missing key reads as 0, so 0 or below
			// means the attribute is not a declared argument.
			if(n <= 0) {
				if(etc != null) {
					// ペアが「""」か「''」の場合.
					if((v.startsWith("\"") || v.startsWith("'")) &&
						(v.endsWith("\"") || v.endsWith("'"))) {
						final char nowCote;
						if(v.startsWith("\"")) {
							nowCote = '"';
						} else {
							nowCote = '\'';
						}
						v = JsDef.convetByCote(
							true, nowCote + v.substring(1, v.length() - 1) + nowCote);
					} else {
						v = JsDef.convetByCote(
							true, "\"" + v + "\"");
					}
					// "key=value"の形式を保持.
					v = "\"" + k + "=" + v + "\"";
					etc.add(v);
				}
				continue;
			}
			// A repeated attribute overwrites the earlier value at the same position. With
			// `$id`=1, `$value`=2 and function `tagText`, `<$text value=v id=i>` gives `<%=
			// tagText(i,v) %>`.
			args[n - 1] = v;
		}

		if(etc != null && etc.size() > 0) {
			len = etc.size();
			final StringBuilder etcBuf = new StringBuilder();
			etcBuf.append("[ ");
			for(int i = 0; i < len; i ++) {
				if(i != 0) {
					etcBuf.append(",");
				}
				etcBuf.append(etc.get(i));
			}
			etcBuf.append(" ]");
			// The collected extras become an array literal placed at the position that `$etc`
			// gives.
			args[conf.getInt(name, "$etc", 0) - 1] = etcBuf.toString();
		}

		// 未設定の引数はnullで出力.
		len = args.length;

		if(notPrint) {
			buf.append("<% ");
		} else {
			buf.append("<%= ");
		}
		buf.append(conf.get(name, "function", 0));
		buf.append("(");
		// Argument positions never set are written as `null`, so a three-slot call with only the
		// first slot set gives `fn(x,null,null)`.
		for(int i = 0; i < len; i ++) {
			if(i != 0) {
				buf.append(",");
			}
			if(args[i] == null) {
				buf.append("null");
			} else {
				buf.append(args[i]);
			}
		}
		buf.append(") %>");
	}

	/**
	 * 指定文字列を要素分割.
	 *
	 * @param out
	 * @param s
	 * @throws Exception
	 */
	public static final void cutElement(List<String> out, String s)
			throws Exception {
		// Null or blank input adds nothing to `out`.
		if (s == null || (s = s.trim()).length() <= 0) {
			return;
		}
		final int len = s.length();
		char c;
		// state 0 reads a key and state 1 a value. befor is the start of the current token, and
		// after is the end of a key that was followed by whitespace.
		int state = 0;
		int par = -1;
		int parCnt = 0;
		int par2 = -1;
		int par2Cnt = 0;
		int par3 = -1;
		int par3Cnt = 0;
		int cote = -1;
		int befor = -1;
		int after = -1;
		int prev = -1;
		int n;
		boolean yenFlg = false;
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			if (cote != -1) {
				if (!(c == cote && prev != '\\')) {
					if (c == '\\' && prev == '\\') {
						yenFlg = true;
					} else {
						yenFlg = false;
					}
				} else {
					yenFlg = false;
					// A closing quote while reading a value emits that value, quotes included.
					if (state == 1 && befor != -1 && after == -1) {
						out.add(s.substring(befor, i + 1));
						state = 0;
						befor = -1;
						after = -1;
					}
					cote = -1;
				}
			}
			// ( ～ )の前後をカウント.
			else if (par != -1) {
				// 開始をカウント.
				if (c == '(') {
					parCnt++;
				}
				// 終点をカウント.
				else if (c == ')') {
					parCnt--;
				}
				// 内容が完結した場合.
				if (parCnt == 0) {
					parCnt = 0;
					par = -1;
				}
			}
			// [ ～ ]の前後をカウント.
			else if (par2 != -1) {
				// 開始をカウント.
				if (c == '[') {
					par2Cnt++;
				}
				// 終点をカウント.
				else if (c == ']') {
					par2Cnt--;
				}
				// 内容が完結した場合.
				if (par2Cnt == 0) {
					par2Cnt = 0;
					par2 = -1;
				}
			}
			// { ～ }の前後をカウント.
			else if (par3 != -1) {
				// 開始をカウント.
				if (c == '{') {
					par3Cnt++;
				}
				// 終点をカウント.
				else if (c == '}') {
					par3Cnt--;
				}
				// 内容が完結した場合.
				if (par3Cnt == 0) {
					par3Cnt = 0;
					par3 = -1;
				}
			}
			// コーテーションの開始を検出.
			else if (c == '\'' || c == '"') {
				// An opening quote or bracket is allowed only at the start of a value, never
				// inside a key or in the middle of a token.
				if (befor != -1) {
					throw new IOException("不正な要素内容が存在します["
							+ s + "]");
				}
				if (state == 0) {
					throw new IOException("不正な要素内容が存在します["
							+ s + "]");
				}
				// Outside quotes, a quote directly after a backslash is rejected.
				if (prev == '\\') {
					throw new IOException("不正なコーテーション内容が存在します["
							+ s + "]");
				}
				cote = c;
				befor = i;
			}
			// "("の開始検出.
			else if (c == '(') {
				if (befor != -1) {
					throw new IOException("不正な要素内容が存在します["
							+ s + "]");
				}
				if (state == 0) {
					throw new IOException("不正な要素内容が存在します["
							+ s + "]");
				}
				par = c;
				parCnt = 1;
				befor = i;
			}
			// "["の開始検出.
			else if (c == '[') {
				if (befor != -1) {
					throw new IOException("不正な要素内容が存在します["
							+ s + "]");
				}
				if (state == 0) {
					throw new IOException("不正な要素内容が存在します["
							+ s + "]");
				}
				par2 = c;
				par2Cnt = 1;
				befor = i;
			}
			// "{"の開始検出.
			else if (c == '{') {
				if (befor != -1) {
					throw new IOException("不正な要素内容が存在します["
							+ s + "]");
				}
				if (state == 0) {
					throw new IOException("不正な要素内容が存在します["
							+ s + "]");
				}
				par3 = c;
				par3Cnt = 1;
				befor = i;
			}
			// リターン、スペース、タブを検出した場合.
			else if (c == '\r' || c == '\n' || c == ' ' || c == '　'
					|| c == '\t') {
				// Whitespace after a key marks where the key ends; whitespace during a value ends
				// and emits the value.
				if (state == 0 && befor != -1 && after == -1) {
					after = i;
				} else if (state == 1 && befor != -1) {
					out.add(s.substring(befor, i));
					state = 0;
					befor = -1;
					after = -1;
				}
			}
			// 「=」を検出した場合.
			else if (c == '=') {
				// =の前までをキー要素として追加.
				if(state == 0 && befor != -1) {
					if(after == -1) {
						after = i;
					}
					out.add(s.substring(befor, after));
					state = 1;
					befor = -1;
					after = -1;
				}
				// 次の=より前に;が存在する場合は、その部分までを(...)の要素に変更.
				n = StringUtil.indexToNotCote(s, ";", i + 1);
				int n2 = StringUtil.indexToNotCote(s, "=", i + 1);

				// A `;` before the next `=` ends the value early. `a=x;b=2` gives `a`, `(x)`, `b`,
				// `2`, and scanning resumes after the `;`.
				if(n != -1 && (n2 == -1 || n2 > n)) {
					out.add("(" + StringUtil.trim(s.substring(i + 1, n)) + ")");
					state = 0;
					befor = -1;
					after = -1;
					i = n;
					continue;
				}
			}
			// パラメータ文字を検出.
			else {
				if (befor == -1) {
					befor = i;
				} else if (after != -1) {
					throw new IOException("不正な要素内容が存在します["
							+ s + "]");
				}
			}
			if (yenFlg) {
				yenFlg = false;
				prev = -1;
			} else {
				prev = (int) c;
			}
		}
		// A trailing key with no value throws, while a pending value is added as the last entry.
		if (state == 0 && befor != -1) {
			throw new IOException("不正な要素内容が存在します["
					+ s + "]");
		}
		if (state == 1 && befor != -1) {
			out.add(s.substring(befor));
		}
	}

}
