/*
 * Turns a template of plain text mixed with <%...%> blocks into script source for the server
 * script engine. The public analysis overloads check their arguments and hand off to
 * convertTemplateByScript. That method first drops <%#...%> blocks and carriage returns, then
 * walks the markers: plain text goes through pushEnter and methodOutput as output-method calls,
 * <%= expressions go through tagScriptOutput, and other blocks are copied verbatim. A one-element
 * boolean array shared by these helpers holds a pending line break when the break text is
 * backslash-n, and that break is folded into the next output call.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import java.util.ArrayList;
import java.util.List;

import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.util.StringUtil;

/**
 * テンプレートスクリプト解析.
 *
 * 関数httpPrint("...")の出力仕様を切り替えられるように
 * したものを実装.
 */
public class TemplateScriptAnalysis {

	/**
	 * スクリプト開始コード<br>
	 * [ start: start.length=2 ( '<%' ) ]
	 */
	private static final String START_SCRIPT = "<%";

	/**
	 * スクリプト終了コード<br>
	 * [ end: end.length=2( '%>' ) ]
	 */
	private static final String END_SCRIPT = "%>";

	/**
	 * HTMLスクリプト出力文字列.<br>
	 * [ start: START_SCRIPT.length=2( '<%' ) ]<br>
	 * [ scriptFuncs: "=" ]<br>
	 * ( 例: "<%= request.getRemoceAddress() %>" )
	 */
	private static final String START_SCRIPT_EQUALS = START_SCRIPT + "=";

	/**
	 * HTMLスクリプト用のコメント文字列.<br>
	 * [ start: START_SCRIPT.length=2( '<%' ) ]<br>
	 * [ scriptFuncs: "#" ]<br>
	 * ( #から<%...%>でくくられたものはすべてコメントアウトされます )
	 */
	private static final String START_SCRIPT_COMMENT = START_SCRIPT + "#";

	/**
	 * 改行を示します.
	 */
	private static final String ENTER = "\n";

	/**
	 * 標準HTTPスクリプト出力メソッド.
	 */
	private static final String DEFAULT_OUTPUT = "httpPrint";

	/**
	 * 置き換え用円マーク用文字列.
	 */
	private static final String DYEN = "@]|+y*|e|$n$@-_]";

	/**
	 * 文字列解析.<br>
	 * テンプレートの文字列を解析し、<%[スクリプト構文]%>という構文によってサーバ側でスクリプトを実行できるようにします.
	 *
	 * @param template テンプレートを設定します.
	 * @return String 解析されたサーブレットスクリプトが出力されます.
	 */
	public static final String analysis(String template) throws Exception {
		// Delegates with httpPrint as the output method, so template line breaks end up as
		// backslash-n escapes inside the generated string literals.
		return analysis(DEFAULT_OUTPUT, template);
	}

	/**
	 * 文字列解析.<br>
	 * テンプレートの文字列を解析し、<%[スクリプト構文]%>という構文によってサーバ側でスクリプトを実行できるようにします.
	 *
	 * @param outputMethod テンプレートで使用するカスタムの出力メソッドを設定します.
	 * @param template     テンプレートを設定します.
	 * @return String 解析されたサーブレットスクリプトが出力されます.
	 */
	public static final String analysis(String outputMethod, String template) throws Exception {
		// テンプレートが設定されている場合のみ.
		if (template != null && (template = template.trim()).length() > 0) {
			// 出力メソッドが設定されていない場合は
			// 初期値の「httpPrint」を設定.
			if (outputMethod == null || (outputMethod = outputMethod.trim()).length() <= 0) {
				// A null or blank method name falls back to httpPrint, so every non-blank template
				// is converted here.
				outputMethod = DEFAULT_OUTPUT;
			}
			// The break text is the two characters backslash and n, not a real line feed;
			// methodOutput recognises exactly this value. No header or footer is added.
			return convertTemplateByScript("\\n", template, null, null, outputMethod);
		}
		// Null or whitespace-only templates give an empty string instead of a script.
		return "";
	}

	/**
	 * 文字列解析.<br>
	 * テンプレートの文字列を解析し、<%[スクリプト構文]%>という構文によってサーバ側でスクリプトを実行できるようにします.
	 *
	 * @param enterTo            改行文字の出力変換文字列を設定します.
	 * @param header             テンプレートのヘッダースクリプトを設定します.
	 * @param fooder             テンプレートのフッタースクリプトを設定します.
	 * @param outputMethod       テンプレートで使用するカスタムの出力メソッドを設定します.
	 * @param template           テンプレートを設定します.
	 * @return String 解析されたサーブレットスクリプトが出力されます.
	 */
	public static final String analysis(String enterTo, String header, String fooder, String outputMethod, String template) throws Exception {
		// テンプレートが設定されている場合のみ.
		if (template != null && (template = template.trim()).length() > 0) {
			// 出力メソッドの設定が無い場合は、空文字を返す.
			if (outputMethod != null && (outputMethod = outputMethod.trim()).length() > 0) {
				if (enterTo == null || (enterTo = enterTo.trim()).length() <= 0) {
					// A blank break text is not defaulted: the empty string makes pushEnter skip
					// breaks entirely, so consecutive text lines are printed with no separator.
					enterTo = "";
				}
				// The header and footer may be null, in which case nothing is added for them.
				return convertTemplateByScript(enterTo, template, header, fooder, outputMethod);
			}
		}
		// Unlike analysis(outputMethod, template), a blank output method gives an empty string
		// here instead of falling back to httpPrint.
		return "";
	}

	/**
	 * スクリプト用テンプレートを変換.<br>
	 * テンプレート文字列を解析して、スクリプト用の文字列を作成します. テンプレートは、<%[スクリプト文]%>
	 * というスタイルでスクリプトを表現して、サーブレットスクリプトに変更して、 スクリプトを実行することができます. さらにHTMLやテキストの場合は、 httpPrint("文字列");で出力します.
	 *
	 * @param enterTo            改行文字の出力変換文字列を設定します.
	 * @param html               解析するHTMLを設定します.
	 * @param header             テンプレートのヘッダースクリプトを設定します.
	 * @param fooder             テンプレートのフッタースクリプトを設定します.
	 * @param outputMethod       テンプレートで使用するカスタムの出力メソッドを設定します.
	 * @return String 解析されたサーブレットスクリプトが出力されます.
	 */
	private static final String convertTemplateByScript(String enterTo, String html, String header, String fooder, String outputMethod) throws Exception {
		// 改行モード.
		boolean[] enterMode = new boolean[1];
		// The flag lives in an array so pushEnter, methodOutput and tagScriptOutput share and
		// update the same pending-break state.
		enterMode[0] = false;

		// コメントを解除.
		html = cutComment(html);

		// 改行コードを変更.
		html = convertEnter(html);

		// 1.5倍の領域を確保してテンプレートを出力.
		StringBuilder buf = new StringBuilder((int) ((float) html.length() * 1.5f));

		// ヘッダが設定されている場合は、先頭に追加.
		if (header != null) {
			buf.append(header);
			// The newline keeps the first generated statement off the header's last line.
			buf.append(ENTER);
		}

		String part;
		int pos = 0;
		int start = 0;
		int nextStart = -1;
		// pos points at a '<%' whenever the loop begins, and text before the first marker is
		// emitted as output calls.
		if ((pos = html.indexOf(START_SCRIPT)) != -1) {
			// まず最初に出現する文字をチェック.
			if (pos != 0) {
				part = html.substring(0, pos);
				if (part != null && part.length() > 0) {
					pushEnter(enterMode, buf, enterTo, part, outputMethod);
				}
			}
			// Each pass handles one block, from '<%' at start to '%>' at pos, and then the text up
			// to the next '<%'.
			while (true) {
				// html解析.
				start = pos;

				// 次の場所を取得.
				pos = html.indexOf(END_SCRIPT, start);
				// 次の位置が無い場合、コピー処理を抜ける.
				if (pos == -1) {
					// With no closing marker, the text after the opening '<%' is printed as plain
					// output and the marker is dropped; e.g. 'a<%b' gives output calls for a and
					// b.
					part = html.substring(start + END_SCRIPT.length(), html.length());
					if (part != null && part.length() > 0) {
						pushEnter(enterMode, buf, enterTo, part, outputMethod);
					}
					break;
				}
				// 次の開始位置ではなく、終了ポジションが小さい場合は例外.
				else if ((nextStart = html.indexOf(START_SCRIPT, start + END_SCRIPT.length())) != -1 && nextStart < pos) {
					// A second '<%' before the closing '%>' means the blocks are nested or
					// unclosed; e.g. '<% a <% b %>' fails here with status 500.
					throw new HttpdStateException(500, "不正なスクリプト開始位置を検知しました[start:" + start + " pos:" + pos + " error:" + html.substring(start, pos));
				}
				// 結果出力処理.
				if (html.indexOf(START_SCRIPT_EQUALS, start) == start) {
					// 「<%=」から始まるフォーマットの
					// ユニットを取得.
					part = html.substring(start + START_SCRIPT_EQUALS.length(), pos);
					if (part == null || part.length() <= 0) {
						continue;
					}
					part = StringUtil.trim(part);
					if (part.endsWith(";")) {
						// The trailing semicolon is removed so the expression can sit inside
						// parentheses; '<%= x; %>' becomes httpPrint((x));.
						part = part.substring(0, part.length() - 1);
					}
					// Line feeds inside the expression are removed before it is wrapped, so a
					// multi-line expression becomes a single argument.
					tagScriptOutput(enterMode, buf, outputMethod, cutEnter(enterTo, part));
				}
				// コメントの場合は改行のみ追加.
				else if (html.indexOf(START_SCRIPT_COMMENT, start) == start) {
					// A comment block adds only a newline; its text is not copied.
					buf.append(ENTER);
					// 通常のスクリプト記述.
				} else {
					part = html.substring(start +START_SCRIPT.length(), pos);
					if (part == null || part.length() <= 0) {
						continue;
					}
					if (!part.endsWith(ENTER)) {
						// The newline keeps the next generated statement from joining the script's
						// last line.
						part += ENTER;
					}
					buf.append(part);
					part = null;
				}
				// 次の開始ポジションを取得.
				start = pos + END_SCRIPT.length();

				// 次の位置が無い場合、コピー処理を抜ける.
				if ((pos = html.indexOf(START_SCRIPT, start)) == -1) {
					// Text after the last block is printed as output calls.
					part = html.substring(start, html.length());
					if (part != null && part.length() > 0) {
						pushEnter(enterMode, buf, enterTo, part, outputMethod);
					}
					break;
				}
				// スクリプトで無い領域をコピー.
				part = html.substring(start, pos);
				if (part != null && part.length() > 0) {
					// Text between two blocks is printed the same way as leading text.
					pushEnter(enterMode, buf, enterTo, part, outputMethod);
				}
			}
		} else {
			// スクリプトが皆無の場合.
			pushEnter(enterMode, buf, enterTo, html, outputMethod);
		}

		// フッタにスクリプトが設定されている場合は、追加.
		if (fooder != null) {
			// The footer is placed between newlines so it cannot merge with the last generated
			// statement.
			buf.append(ENTER);
			buf.append(fooder);
			buf.append(ENTER);
		}
		return buf.toString();
	}

	/**
	 * カットエンター.<br>
	 * 文字列内の改行をカット.
	 * 
	 * @param enterTo
	 * @param string
	 * @return
	 */
	private static final String cutEnter(String enterTo, String string) {
		// 改行コードを全削除.
		string = StringUtil.changeString(string, ENTER, "");

		// ダブルコートのインデント化.
		string = StringUtil.downIndentDoubleCote(string);

		// シングルコートのインデント化.
		string = StringUtil.downIndentSingleCote(string);

		// Only line feeds need removing, because convertEnter has already dropped carriage
		// returns.
		return string;
	}

	/**
	 * 改行のプッシュ処理.
	 */
	private static final void pushEnter(boolean[] enterMode, StringBuilder buf, String enterTo, String html, String outputMethod) throws Exception {
		// 改行コードによる配列を作成.
		List<String> lines = cutEnterByArray(html);
		// 解析.
		if (lines != null && lines.size() > 0) {
			// The lines come from splitting on line feeds, so 'a\n\nb' gives three entries with an
			// empty middle one.
			int len = lines.size();
			for (int i = 0; i < len; i++) {
				// 改行文字を追加.
				if (i != 0 && enterTo != null && enterTo.length() > 0) {
					// A break is placed before every line except the first. With backslash-n as
					// break text this only sets the pending flag, so several breaks in a row
					// collapse into one. Trace: 'Hello\n  World' gives httpPrint("Hello"); then
					// httpPrint("\nWorld");.
					methodOutput(enterMode, buf, outputMethod, enterTo);
				}
				String one = lines.get(i);
				// Blanks at a line break are dropped; blanks beside a script on the same line stay.
				if (i != 0) {
					one = one.replaceFirst("^[\\x00-\\x20]+", "");
				}
				if (i != len - 1) {
					one = one.replaceFirst("[\\x00-\\x20]+$", "");
				}
				// A line left empty after stripping makes no call, but the break before it still
				// counts.
				if (one.length() > 0) {
					methodOutput(enterMode, buf, outputMethod, convertCote(one));
				}
			}
		}
	}

	/**
	 * メソッドを使用した、実際の出力.
	 *
	 * @param enterMode
	 * @param buf
	 * @param outputMethod
	 * @param value
	 */
	private static final void methodOutput(boolean[] enterMode, StringBuilder buf, String outputMethod, String value) {
		if (value.length() <= 0) {
			return;
		} else if ("\\n".equals(value)) {
			// 現在の位置が「\n」文字の場合.
			enterMode[0] = true;
			// The backslash-n break is not printed by itself; it only marks that the next value
			// must start with a line break.
			return;
		}

		if (enterMode[0]) {
			// 出力メソッド名(.
			buf.append(outputMethod).append("(\"\\n").append(value).append("\");").append(ENTER);
			// Clearing the flag here means one pending break prefixes exactly one output.
			enterMode[0] = false;
		} else {
			// 出力メソッド名(.
			buf.append(outputMethod).append("(\"").append(value).append("\");").append(ENTER);
		}
	}

	/**
	 * メソッド使用のタグスクリプト出力.
	 *
	 * @param enterMode
	 * @param buf
	 * @param outputMethod
	 * @param value
	 */
	private static final void tagScriptOutput(boolean[] enterMode, StringBuilder buf, String outputMethod, String value) {
		value = value.trim();
		if (value.length() <= 0) {
			return;
		} else if ("\\n".equals(value)) {
			return;
		} else if ("\\n".equals(value)) {
			enterMode[0] = true;
			return;
		}

		// The expression keeps its own parentheses so that joining it to the break cannot change
		// its value: for a=1 and b=2, "\n"+(a+b) prints 3 after the break, where "\n"+a+b would
		// print 12.
		if (enterMode[0]) {
			buf.append(outputMethod) // 結果を出力.
					.append("(\"\\n\"+(").append(value).append("));").append(ENTER);
			enterMode[0] = false;
		} else {
			buf.append(outputMethod) // 結果を出力.
					.append("((").append(value).append("));").append(ENTER);
		}
	}

	/**
	 * コメントのカット処理.
	 *
	 * @param html
	 * @return
	 */
	protected static final String cutComment(final String html) throws Exception {
		int b = 0;
		int p, t;
		StringBuilder buf = new StringBuilder();
		while (true) {
			// b is the copy position; each pass copies the text up to the next '<%' and then
			// handles that block.
			p = html.indexOf(START_SCRIPT, b);
			if (p > -1) {
				t = html.indexOf(END_SCRIPT, p);
				if (t > -1) {
					// p = 開始位置.
					// t = 終了位置.
					buf.append(html.substring(b, p));

					// コメントの場合.
					if (html.indexOf(START_SCRIPT_COMMENT, b) == p) {
						// A comment block is skipped together with both of its markers, so it
						// leaves nothing in the result.
						b = t + END_SCRIPT.length();
						continue;
					} else if (html.indexOf(START_SCRIPT_EQUALS, b) == p) {
						p += START_SCRIPT_EQUALS.length();
						buf.append(START_SCRIPT_EQUALS);
					} else {
						p += START_SCRIPT.length();
						buf.append(START_SCRIPT);
					}

					String s = html.substring(p, t);
					// Only the block body goes through ReadScriptPlus.cutComment; the markers are
					// added back around it.
					s = ReadScriptPlus.cutComment(s);
					buf.append(s);
					buf.append(END_SCRIPT);
					b = t + END_SCRIPT.length();
					continue;
				}
				// An opening marker without a closing one leaves the rest, marker included, copied
				// unchanged.
				buf.append(html.substring(b));
			} else {
				buf.append(html.substring(b));
			}
			break;
		}
		return buf.toString();
	}

	/**
	 * コートの変換.
	 *
	 * @param html
	 * @return
	 */
	private static final String convertCote(String html) {
		if (html != null && html.length() > 0) {
			boolean yen = false;
			// Double backslashes are held in the DYEN placeholder while the quote and escape steps
			// below run. Any template text that already contains the placeholder would later be
			// turned into backslashes as well.
			if (html.indexOf("\\\\") != -1) {
				html = StringUtil.changeString(html, "\\\\", DYEN);
				yen = true;
			}

			// ダブルコートのインデント解除.
			html = StringUtil.upIndentDoubleCote(html);

			// シングルコートのインデント解除.
			html = StringUtil.upIndentSingleCote(html);

			if (html.indexOf("\\n") != -1) {
				// The backslash of a literal backslash-n in the text is doubled, so the generated
				// string prints those two characters instead of a line break; e.g. C:\new becomes
				// C:\\new.
				html = StringUtil.changeString(html, "\\n", "\\\\n");
			}
			if (html.indexOf("\\t") != -1) {
				html = StringUtil.changeString(html, "\\t", "\\\\t");
			}
			if (yen) {
				// Each held pair comes back as four backslashes, which the generated literal
				// prints as the original two.
				html = StringUtil.changeString(html, DYEN, "\\\\\\\\");
			}
		}
		return html;
	}

	/**
	 * 改行コード(CR+LF)を変換.<br>
	 * (CR を消去).
	 *
	 * @param html
	 * @return
	 */
	private static final String convertEnter(String html) {
		if (html != null && html.length() > 0) {
			// Every CR is removed, so CRLF becomes LF and a lone CR disappears.
			return StringUtil.changeString(html, "\r", "");
		}
		return html;
	}

	/**
	 * 改行コードで分割.
	 *
	 * @param string
	 * @return
	 */
	private static final List<String> cutEnterByArray(String string) {
		List<String> ret = new ArrayList<String>();
		// 改行コードが含まれていない場合.
		if (string.indexOf(ENTER) == -1) {
			// Text with no line feed becomes a single-entry list.
			ret.add(string);
			return ret;
		}
		int p;
		int b = 0;
		while (true) {
			p = string.indexOf(ENTER, b);
			if (p == -1) {
				ret.add(string.substring(b));
				break;
			}
			ret.add(string.substring(b, p));
			// A trailing line feed leaves a final empty entry; e.g. 'a\n' gives 'a' and ''.
			b = p + 1;
		}
		return ret;
	}

}
