/*
 * Wraps a SeaBassException raised by a script and, while being constructed, renders an HTML error
 * report from it. getErrorLine reverses the exception's line and script-name arrays and keeps them
 * for getLine and getSourceName. convertErrorInfo then looks up each script's source through the
 * application factory or the script cache and prints a 128-line window around each error line.
 * Each source line is HTML-escaped; putColor then marks strings and comments, carrying
 * block-comment state from line to line, and remColor marks the REM_NAMES words. Each window is a
 * numbered scroll div followed by a script from scrollJavascript that scrolls it to the error
 * line.
 */
package org.seltanex.seabass.httpd.engine.script;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.SeaBassException;
import org.seltanex.seabass.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.seabass.httpd.engine.script.scripts.ApplicationScriptFactory;
import org.seltanex.util.StringUtil;

/**
 * スクリプト実行時に発生するエラー出力用.
 */
public class BaseScriptException extends Exception {
	private static final long serialVersionUID = -8407798868124851487L;

	/** ログ出力. */
	private static final Log LOG = LogFactory.getLog(BaseScriptException.class);

	// Lineサイズ.
	private static final int OUTPUT_LINE_SIZE = 128;

	/** スクリプト例外情報. */
	private String scriptException = null;

	/** エラー情報. */
	private String errorScriptInfo = null;

	/** 行番号. */
	private int[] line = null;

	/** ページ名. */
	private String[] pageName = null;

	/** Current-Directory. **/
	private static final String CURRENT_DIR;

	// 一部のRem用の文字.
	private static final String[] REM_NAMES;

	// 色.
	private static final String LINE_COLOR = "#8c8c8c";
	private static final String COTE_COLOR = "#ff00ff";
	private static final String COMMENT_COLOR = "#00ff00";
	private static final String REM_COLOR = "#00ffff";
	private static final String WAKU_COLOR = "#0000ff";
	/**
	 * Color of the exception message appended after the failing line, in both layouts.
	 */
	private static final String DV_ERR_COLOR = "#3399cc";

	// 行間.
	private static final String LINE_VIEW = "00000";
	/**
	 * A table row 2 pixels high, used as a rule above and below each source window.
	 */
	private static final String LINE_INFO = "<table width=100% cellpadding=0 cellspacing=0><tr><td bgcolor=#0000ff><img alt=\"\" width=1 height=2></td></tr></table>";
	private static final String END_SCROLL = "</div>";

	// １行の移動サイズ.
	private static final double ONE_MOVE = 13.45f;

	// 初期処理.
	static {
		String s = null;
		try {
			s = ScriptDef.trimCurrentDirectory(".");
		} catch (Exception e) {
			s = null;
		}
		// If the current directory can't be resolved, CURRENT_DIR stays null and script names keep
		// their full form.
		CURRENT_DIR = s;

		// Rem用.
		REM_NAMES = new String[] { "break", "case", "catch", "default", "do"
				, "else", "eval", "false", "for", "function", "if", "instanceof"
				, "new", "null", "return", "switch", "this", "super", "throw", "true"
				, "try", "typeof", "var", "void", "while", "_eval", "_exit", "exit"
				, "quit", "isNull", "useString", "trim", "print", "println", "reload"
				, "include", "httpPrint", "httpPrintln", "valueof", "bindings"
				, "isNumeric", "isDouble", "gc", "pkg", "JSAdapter", "StrBuf", "deepCopy"
				, "getLastError", "instanceOf", "load", "isEmpty", "parseInt"
				, "parseFloat", "parseNumber"};
	}

	/**
	 * Private so that an instance can only be built from a SeaBassException, which is needed to
	 * fill both the message and the report.
	 */
	private BaseScriptException() {
	}

	/**
	 * 内部コンストラクタ.
	 *
	 * @param e
	 *            スクリプトからエラーが発生した場合の exception を設定します.
	 */
	public BaseScriptException(final SeaBassException e) {
		// convertErrorInfo must run first: through getErrorLine it also sets the line and pageName
		// fields returned by getLine and getSourceName.
		errorScriptInfo = convertErrorInfo(e);
		scriptException = e.getMessage();
	}

	/**
	 * exceptionメッセージを取得します.
	 *
	 * @return String exceptionメッセージ.
	 */
	@Override
	public String getMessage() {
		// Returns the wrapped exception's message; the superclass message is never set, since no
		// constructor passes one up.
		return scriptException;
	}

	/**
	 * 行番号を取得します.
	 *
	 * @return int[] 行番号.
	 */
	public int[] getLine() {
		return line;
	}

	/**
	 * ページ名を取得します.
	 *
	 * @return String[] ページ名.
	 */
	public String[] getSourceName() {
		return pageName;
	}

	/**
	 * エラー詳細情報を取得します.
	 *
	 * @return String エラー詳細情報.
	 */
	public String getErrorScriptInfo() {
		return errorScriptInfo;
	}

	/**
	 * スクリプトのエラー情報に対して、行番号の色を付けます.
	 *
	 * @param e
	 *            exception.
	 * @return String エラー情報.
	 */
	private String convertErrorInfo(final SeaBassException e) {
		// 出力情報.
		String name = null;
		SrcScript src = null;

		// 長さ.
		int no = 0;
		int len = 0;

		// エラーが存在する場合.
		final ErrorScriptLine[] err = getErrorLine(e);
		// len is assigned inside the condition; an exception that reports no lines yields an empty
		// report.
		if (err != null && (len = err.length) > 0) {
			// バッファ取得.
			StringBuilder buf = new StringBuilder();
			for (int x = 0; x < len; x++) {
				// no starts at 1 and gives each window a distinct div id (err_scroll_1,
				// err_scroll_2, ...), which scrollJavascript later targets.
				no++;
				String directory = "";
				final String scriptName = err[x].getName();
				final int line = err[x].getLine();
				// The entry is cleared once its name and line have been read; the array is not
				// read again.
				err[x] = null;
				if (LOG.isDebugEnabled()) {
					LOG.debug("... errorScript:" + scriptName);
				}

				// 指定名のアプリケーションスクリプト情報を取得.
				final ApplicationScriptFactory app = getFactory();
				try {
					final Script b = app.getApplication(scriptName);
					if (b != null) {
						// ソース情報を取得.
						src = b.getSrcScript();
						name = b.getScriptName();
						if (CURRENT_DIR != null) {
							// Drops as many leading characters as CURRENT_DIR has, which relies on
							// the name starting with that directory.
							name = name.substring(CURRENT_DIR.length());
						}
					} else {
						src = null;
						name = null;
					}
				} catch (Exception ex) {
					src = null;
					name = null;
				}
				// Falls back to the script cache when the factory has no source or its lookup
				// threw; only then is directory set, and it is shown before the part name in the
				// composite layout.
				if (src == null && CacheScriptManager.getInstance().isCache(scriptName)) {
					// キャッシュから取得.
					src = CacheScriptManager.getInstance().getSrcScript(scriptName);
					name = scriptName;
					directory = CacheScriptManager.getInstance().getDirectory(scriptName);
				}

				// スクリプト情報が取得できない場合.
				if (src == null) {
					// Any error whose source can't be found empties the whole report, including
					// windows already built for earlier errors.
					return "";
				}

				// スクリプト行管理情報を取得.
				SrcScriptList srcLst = src.getLineBySrcScriptList(line);

				// エラー行の開始行を取得.
				if (srcLst == null) {
					// 単一スクリプトの場合.
					buf.append("<code>src&nbsp;&nbsp;:</code>&nbsp;");
					buf.append(name).append("&nbsp;&nbsp;行：")
							.append(line);
					buf.append("<BR>");
					buf.append(LINE_INFO);
					buf.append("<div id=\"err_scroll_").append(no)
							.append("\" class=\"err_scroll\">");

					// 指定ソースからの前後64行を出力.
					int start = line - (OUTPUT_LINE_SIZE / 2);
					int pos;
					String sc;
					int state = 0;
					int cnt = 0;
					int movePos = 0;

					buf.append("\n");
					for (int i = 0; i < OUTPUT_LINE_SIZE; i++) {
						pos = i + start;
						if(pos > 0 && pos <= src.lines()) {
							sc = src.get(pos);
							// A null source line still gets its number so the numbering stays
							// continuous; cnt counts every emitted row so that movePos matches the
							// rendered position.
							if (sc == null) {
			                    	buf.append("<span style=\"color: ")
			                    	.append(LINE_COLOR).append(";\">");
									// Left-pads the number with zeros to five digits: pos 42 takes
									// three zeros from LINE_VIEW and prints 00042.
									buf.append(LINE_VIEW.substring(String.valueOf(pos)
											.length()));
									buf.append(pos);
									buf.append("&nbsp;：&nbsp;")
									.append("</span>");
									buf.append("<BR>");
									cnt++;
							} else {
								// スペースが存在する場合の処理.
								if (sc.length() > 0) {
									// & must be escaped first, or the & inside the later &lt;,
									// &gt; and &nbsp; would be escaped again.
									sc = StringUtil.changeString(sc, "&", "&amp;");
									sc = StringUtil.changeString(sc, "<", "&lt;");
									sc = StringUtil.changeString(sc, ">", "&gt;");
									sc = StringUtil.changeString(sc, " ",
											"&nbsp;");
								}

								if (pos == line) {
									// movePos is the number of rows drawn above the error line and
									// becomes the scroll offset.
									movePos = cnt;
									buf.append(
											"<span class=\"err_line\"><font color=\"#ffffff\">");
								}

				                {
				                	// 登録情報追加.
				                	buf.append("<span style=\"color: ")
				                	.append(LINE_COLOR).append(";\">");
									buf.append(LINE_VIEW.substring(String.valueOf(pos)
											.length()));
									buf.append(pos);
									buf.append("&nbsp;：&nbsp;")
									.append("</span>");
				                }

								// 色付き出力.
			                	StringBuilder cb = new StringBuilder();
								state = putColor(cb, state, sc);
								sc = cb.toString();
								cb = null;
								buf.append(remColor(sc));

								// エラー情報を付与.
								if (pos == line) {
									buf.append("<font color=")
										.append(DV_ERR_COLOR)
										.append(">").append(
												"・・・・")
										.append(SeaBassException.trimErrorMessage(
														e.getMessage()))
										;
			                   		buf.append("</font></font></font>")
			                   		.append("</span>");

								}

								buf.append("<BR>");
								cnt++;
								buf.append("\n");
							}
						}
					}
				    // A block comment still open at the end of the window leaves putColor's span
				    // unclosed, so it is closed here.
				    if(state != 0) {
				    	buf.append("</span>");
				    }
					buf.append(END_SCROLL);
					buf.append(LINE_INFO);
					// The scroll script follows the div, so the element already exists when the
					// script runs.
					buf.append(scrollJavascript(movePos, no));
				} else {
					// 複数のスクリプト情報を合成している場合.
					buf.append("<code>src&nbsp;&nbsp;:</code>&nbsp;");
					buf.append(directory).append(srcLst.getName()).append("&nbsp;&nbsp;行：")
							.append(line - srcLst.getStart());
					buf.append("<BR>");
					buf.append(LINE_INFO);
					buf.append("<div id=\"err_scroll_").append(no)
							.append("\" class=\"err_scroll\">");

					// 指定ソースからの前後64行を出力.
					int start = line - (OUTPUT_LINE_SIZE / 2);
					int pos;
					int viewLine;
					String sc;
					int state = 0;
					int cnt = 0;
					int movePos = 0;

					for (int i = 0; i < OUTPUT_LINE_SIZE; i++) {
						pos = i + start;
						// viewLine numbers rows within the part, and only rows from 1 to
						// getLength() are shown, so the window is also clipped at the part's
						// borders.
						viewLine = (pos - srcLst.getStart());
						if (viewLine > 0 && viewLine <= srcLst.getLength()) {
							sc = src.get(pos);
							if (sc == null) {
			                    	buf.append("<span style=\"color: ")
			                    	.append(LINE_COLOR).append(";\">");
									buf.append(LINE_VIEW.substring(String.valueOf(viewLine)
											.length()));
									buf.append(viewLine);
									buf.append("&nbsp;：&nbsp;")
									.append("</span>");
									buf.append("<BR>");
									cnt++;
							} else {
								// スペースが存在する場合の処理.
								if (sc.length() > 0) {
									sc = StringUtil.changeString(sc, "&", "&amp;");
									sc = StringUtil.changeString(sc, "<", "&lt;");
									sc = StringUtil.changeString(sc, ">", "&gt;");
									sc = StringUtil.changeString(sc, " ",
											"&nbsp;");
								}

								if (pos == line) {
									movePos = cnt;
									buf.append(
											"<span class=\"err_line\"><font color=#cc0000>");
								}

				                {
				                	// 登録情報追加.
				                	buf.append("<span style=\"color: ")
				                	.append(LINE_COLOR).append(";\">");
									buf.append(LINE_VIEW.substring(String.valueOf(viewLine)
											.length()));
									buf.append(viewLine);
									buf.append("&nbsp;：&nbsp;")
									.append("</span>");
				                }

								// 色付き出力.
				                if(pos == line) {
				                	buf.append(sc);
									buf.append("</font>");
				             		// エラー情報を付与.
									buf.append("<font color=")
										.append(DV_ERR_COLOR)
										.append(">").append(
												"・・・・")
										.append(SeaBassException.trimErrorMessage(
														e.getMessage()))
										;
				                   	buf.append("</font></font></span>");
				                } else {
				                	StringBuilder cb = new StringBuilder();
									state = putColor(cb, state, sc);
									sc = cb.toString();
									cb = null;
									buf.append(remColor(sc));
				                }

								buf.append("<BR>");
								cnt++;

							}
						}
					}
				    if(state != 0) {
				    	buf.append("</span>");
				    }
					buf.append(END_SCROLL);
					buf.append(LINE_INFO);
					buf.append(scrollJavascript(movePos, no));
				}
			}
			return buf.toString();

		}
		return "";
	}

	/**
	 * エラー行を取得.
	 *
	 * @param e
	 *            exception情報.
	 * @return ErrorScriptLine エラー行.
	 */
	private ErrorScriptLine[] getErrorLine(final SeaBassException e) {
		// 行・スクリプト名を取得.
		line = e.getLine();
		pageName = e.getScriptName();

		// エラー行数.
		final int len = line.length;

		// エラー行単位のブロック.
		final ErrorScriptLine[] ch = new ErrorScriptLine[len];

		// 行・スクリプト情報を逆順に格納する.
		int cnt = 0;
		// Entries are stored last first: lines {5, 9} with names {a, b} give (b, 9) then (a, 5),
		// and the report follows that order. pageName must have at least as many entries as line.
		for (int i = len - 1; i >= 0; i--) {
			ch[cnt] = new ErrorScriptLine();
			ch[cnt].setLine(line[i]);
			ch[cnt].setName(pageName[i]);
			cnt++;
		}
		return ch;
	}

	/**
	 * アプリケーションスクリプトファクトリ情報を取得.
	 *
	 * @return ApplicationScriptFactory
	 * */
	private static final ApplicationScriptFactory getFactory() {
		// Reads the factory stored under WEBAPP_FACTORY in GlobalManager; the cast throws
		// ClassCastException if another type is stored there.
		return (ApplicationScriptFactory)GlobalManager.getValue("WEBAPP_FACTORY");
	}


	/**
	 * 色付き出力.
	 *
	 * @param buf
	 *            対象のバッファを設定します.
	 * @param state 現在のstatus を設定します.
	 * @param line
	 *            出力対象の文字列を設定します.
	 * @return 現在のstatue を設定します.
	 * */
	private static final int putColor(final StringBuilder buf, int state, final String line) {

	    final int len = line.length();
	    int c = -1;
	    // back is the previous character, or -1 right after an escaped backslash pair, so in "a\\"
	    // the last quote still ends the string.
	    int back = -1;
	    int cote = -1;
	    boolean yenFlag = false;

	    for(int i = 0; i < len; i ++) {
	    	if(c != -1) {
	        	if(yenFlag) {
	        		yenFlag = false;
	        		back = -1;
	        	} else {
	        		back = c;
	        	}
	    	}
	    	c = line.charAt(i);

	    	// コメント２処理中の場合.
	    	if(state == 1) {
	    		if(c == '*' && i + 1 < line.length()) {
	    			final char m = line.charAt(i + 1);
	    			if(m == '/') {
	    				buf.append("*/</span>");
	    				i ++;
	    				state = 0;
	    				continue;
	    			}
	    		}

	    	// 文字列処理中.
	    	} else if(cote != -1) {
	    		if(cote == c && back != '\\') {
	        		buf.append((char)c)
	        		.append("</span>");
	    			cote = -1;
	            	yenFlag = false;
	        		continue;
	        	} else if(c == '\\' && back == '\\') {
	            	yenFlag = true;
	            } else {
	            	yenFlag = false;
	            }
	    	// ["]か[']
	    	} else if((c == '\'' || c == '"') && back != '\\') {
        		cote = c;
        		buf.append("<span style=\"color: ")
            	.append(COTE_COLOR)
            	.append(";\">")
            	.append((char)c)
            	;
        		continue;

	    	// コメントの場合.
	    	} else if(c == '/' && i + 1 < line.length()){
			    // A // comment colors the rest of the line and ends the scan, so nothing after it
			    // is parsed.
			    final char m = line.charAt(i + 1);
			    // [//]の場合.
			    if(m == '/') {
			    	// ライン処理.
		    		buf.append("<span style=\"color: ")
		        	.append(COMMENT_COLOR)
		        	.append("\">")
		        	.append(line.substring(i))
		        	.append("</span>")
		        	;
			    	// コメント部分終了.
			    	break;
			    // /*の場合.
			    } else if(m == '*') {
			    	// ライン処理.
		    		state = 1;
		    		i ++;
		    		buf
		    		.append("<span style=\"color: ")
		        	.append(COMMENT_COLOR)
		        	.append(";\">")
		        	.append("/*")
		        	;
		    		continue;
			    }
	    	}

    		buf.append((char)c);
	    }

	    // cote中の場合は終了.
	    if(cote != -1) {
	    	buf.append("</span>");
	    }
	    return state;
	}

	/**
	 * 変換rem文字列変換.
	 *
	 * @param line
	 *            対象のテキストを設定します. エラー表示の１行文の情報を設定.
	 * @return String 変換後のテキストが返されます.
	 */
	private static final String remColor(String line) {
	    // Works on text already colored by putColor. For each keyword, matches outside quotes are
	    // found with StringUtil.indexToNotCote starting at b, and those standing as whole words
	    // are wrapped.
	    String base = line;
		try {
			final int len = REM_NAMES.length;
			String x;
			for (int i  = 0; i < len; i ++) {
				x = REM_NAMES[i];
				int b = 0;
				while(true) {
					final int p = StringUtil.indexToNotCote(line, x, b);
					if (p <= -1) {
						break;
					}
					// 文字列が通常の分離文字か、調べる.
					boolean chk = true;
					// A match counts only if the characters on both sides, where present, are not
					// ASCII letters, digits or underscore, so the word for is marked but not the
					// start of format.
					if (p - 1 >= 0) {
						final char s = line.charAt(p - 1);
						if (!((s >= 'a' && s <= 'z')
								|| (s >= 'A' && s <= 'Z')
								|| (s >= '0' && s <= '9') || s == '_')) {
							chk = true;
						} else {
							chk = false;
						}
					}
					if (chk) {
						if (p + x.length() < line.length()) {
							final char s = line.charAt(p + x.length());
							if (!((s >= 'a' && s <= 'z')
									|| (s >= 'A' && s <= 'Z')
									|| (s >= '0' && s <= '9') || s == '_')) {
								chk = true;
							} else {
								chk = false;
							}
						}
					}
					// 特定文字が見つかった場合.
					if(chk) {
						final String ss = line.substring(0, p) +
								"<span style=\"color: " +
								REM_COLOR + "\">" +
								x +
								"</span>" +
								line.substring(p + x.length());

						// Adding the string's growth to p plus the word length puts b just after
						// the inserted </span>, so the same match is not found again.
						b = p + x.length() + (ss.length() - line.length());
						line = ss;


					} else {
						b = p + x.length();
					}
				} // (true)

			} // for(...)

			return line;
		} catch (Exception ex) {
			// 失敗した場合は、処理なし.
			line = base;
		}
		// After any exception the original text is returned uncolored.
		return line;
	}

	/** 画面のスクロール用Javascriptを作成. **/
	private static final String scrollJavascript(final int movePos, final int idNum) {
		// Sets scrollTop of div err_scroll_idNum to movePos rows of 13.45 pixels, truncated:
		// movePos 64 gives 860.
		return "\n\n<script>" +
	    "(function() {" +
	       "var t = document.getElementById( \"err_scroll_" + idNum + "\" ) ;" +
	       "t.scrollTop=" + ((int)(movePos * ONE_MOVE)) + " ;" +
	    "})() ;" +
		 "</script>\n";
	}

}
