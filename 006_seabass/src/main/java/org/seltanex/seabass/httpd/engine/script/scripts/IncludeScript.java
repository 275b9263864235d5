/*
 * Preprocesses script source text in two passes. readScript loads a file and then calls include,
 * which replaces each #include directive found by StringUtil.indexToNotCote with the named file's
 * contents, expanded recursively. It then calls define, which removes #define lines, collects them
 * into a name-to-value map, and substitutes the names, longest first. Include paths are joined to
 * the including file's directory. With a leading slash, the slash is dropped and the rest is
 * passed to FileUtil.getFullPath instead. A set of visited paths stops a file from expanding again
 * within one nested chain.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * includeスクリプト.
 */
public abstract class IncludeScript {
	
	// コンストラクタインヒビット.
	private IncludeScript() {
	}
	
	// include.
	private static final String INCLUDE = "#include";
	private static final int INCLUDE_LENGTH = INCLUDE.length();
	
	// define.
	private static final String DEFINE = "#define";
	private static final int DEFINE_LENGTH = DEFINE.length();
	
	/**
	 * スクリプトの展開を行う.
	 * 
	 * @param name
	 *            読み込むスクリプト名(フルパス)を設定します.
	 * @return String スクリプトが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String readScript(String name)
		throws Exception {
		return readScript(name, null);
	}
	
	/**
	 * スクリプトの展開を行う.
	 * 
	 * @param name
	 *            読み込むスクリプト名(フルパス)を設定します.
	 * @param charset
	 *            読み込み時の文字変換を行います.
	 * @return String スクリプトが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String readScript(String name, String charset)
		throws Exception {
		// A null or blank name yields null rather than text; a blank charset falls back to UTF8.
		if(name == null || (name = name.trim()).length() <= 0) {
			return null;
		}
		if(charset == null || (charset = charset.trim()).length() <= 0) {
			charset = "UTF8";
		}
		
		// フルパスに変換.
		name = FileUtil.getFullPath(name);
		
		// 対象文字列を取得して、includeを展開.
		String script = FileUtil.getFileByString(name, charset);
		// Includes expand first, so #define lines inside included files are collected and applied
		// to the whole combined text.
		script = IncludeScript.include(name, script, charset);
		script = IncludeScript.define(script);
		
		return script;
	}
	
	/**
	 * インクルードの解析を行う.
	 * 
	 * [utf8]でinclude部を展開します.
	 * 
	 * @param path
	 *            対象のファイルのフルパスを設定します.
	 * @param script
	 *            対象の情報を設定します.
	 * @return String 情報が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String include(String path, String script)
		throws Exception {
		return include(path, script, "UTF8");
	}
	
	/**
	 * インクルードの解析を行う.
	 * 
	 * @param path
	 *            対象のファイル名を設定します.
	 * @param script
	 *            対象の情報を設定します.
	 * @param charset
	 *            文字コード.
	 * @return String 情報が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String include(String path, String script, String charset)
		throws Exception {
		if(script == null || script.length() <= 0) {
			return "";
		} else {
			// Each public call starts at depth 0 with an empty visited set.
			return include(new HashSet<String>(), 0, path, script, charset);
		}
	}
	
	// include展開を行う.
	private static final String include(Set<String> includeFiles,
		int n, String path, String script, String charset)
		throws Exception {
		if(script == null || script.length() <= 0) {
			return "";
		} else {
			path = FileUtil.getFullPath(path);
			// includeFilesに設定されている場合は、これ以上includeは行わない.
			if(includeFiles.contains(path)) {
				return "";
			}
			// The path is recorded even when the file turns out to have no directives.
			includeFiles.add(path);
			int p;
			if((p = StringUtil.indexToNotCote(script, INCLUDE, 0)) == -1) {
				return script;
			}
			int len = script.length();
			int b = 0;
			
			// パスの親を取得.
			path = FileUtil.getDirName(path);
			if(!path.endsWith("/") && !path.endsWith("\\")) {
				path += "/";
			}
			
			StringBuilder buf = new StringBuilder();
			
			// include展開.
			do {
				// Only the text before the directive is copied; the directive itself is dropped.
				buf.append(script.substring(b, p));
				
				// include行の終了部分のを取得.
				int end = IncludeScript.endPosToInclude(script, len, p);
				
				if(end != -1) {
					// include行の解析と展開.
					char c = script.charAt(end);
					// includeパスの開始位置の取得.
					int start = -1;
					for(int i = p + INCLUDE_LENGTH; i < end + 1; i++) {
						if(c == script.charAt(i)) {
							start = i;
							break;
						}
					}
					
					// includeルートパスを取得.
					String file = IncludeScript.cutEnter(StringUtil.trim(
						script.substring(start + 1, end)));
					
					// Moves past the closing quote, so copying resumes right after it and the line
					// break that follows the directive stays in the output.
					end += 1;
					
					// includeパスを生成.
					// [/]が先頭にある場合は、ルートからのパスとする.
					// /の先頭のＤＩＲ部から生成するものとする.
					if(file.startsWith("/") || file.startsWith("\\")) {
						file = file.substring(1);
					} else {
						file = path + file;
					}
					file = FileUtil.getFullPath(file);
					
					// 展開処理.
					buf.append(IncludeScript.include(includeFiles, n + 1,
						file, FileUtil.getFileByString(file, charset), charset));
					b = end;
					// 次のincludeの位置を取得.
					p = StringUtil.indexToNotCote(script, INCLUDE, b);
					// 次のincludeがある場合は処理を継続.
					if(p != -1) {
						// At depth 0 the visited set is cleared before each further directive, so
						// separate top-level includes of the same file each expand; the set guards
						// only one nested chain at a time.
						if(n == 0) {
							includeFiles.clear();
						}
						continue;
					}
					buf.append(script.substring(b));
					
				} else {
					// includeに対して閉じタグが存在しない.
					// そのまま対象のスクリプトをそのまま返す.
					// ここには来るのはスクリプトエラーであるためフォローしない.
					b = p;
					p = StringUtil.indexToNotCote(script, INCLUDE, b + 1);
					if(p != -1) {
						continue;
					}
					buf.append(script.substring(b));
				}
				break;
			} while (true);
			return buf.toString();
		}
	}
	
	// includeの終了位置の取得.
	private static final int endPosToInclude(String script, int len, int index) {
		// Returns the index of the quote that closes the path and skips a quote preceded by a
		// single backslash. A line break before any opening quote, or reaching the end of the
		// text, gives -1. b is reset after a double backslash so that pair does not escape the
		// next quote.
		char cote = 0;
		char b = 0;
		char c;
		for(int i = index + INCLUDE_LENGTH; i < len; i++) {
			c = script.charAt(i);
			if(cote != 0) {
				if(b != '\\' && c == cote) {
					return i;
				}
			} else if(c == '\'' || c == '"') {
				cote = c;
			} else if(c == '\r' || c == '\n') {
				return -1;
			}
			if(b == '\\' && b == c) {
				b = 0;
			} else {
				b = c;
			}
		}
		return -1;
	}
	
	// 改行コードを除去.
	private static final String cutEnter(String string) {
		int len = string.length();
		char c;
		StringBuilder buf = new StringBuilder();
		for(int i = 0; i < len; i++) {
			c = string.charAt(i);
			if(c == '\r' || c == '\n') {
				continue;
			}
			buf.append(c);
		}
		return buf.toString();
	}
	
	/**
	 * #defineの解析を行う.
	 * 
	 * @param script
	 *            対象のスクリプトを設定します.
	 * @return String 変換されたスクリプトが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final String define(String script)
		throws Exception {
		if(script == null || script.length() <= 0) {
			return "";
		} else {
			Map<String, String> defineMap = new HashMap<String, String>();
			int p;
			if((p = StringUtil.indexToNotCote(script, DEFINE, 0)) == -1) {
				return script;
			}
			int len = script.length();
			StringBuilder buf = new StringBuilder();
			int b = 0;
			do {
				buf.append(script.substring(b, p));
				int end;
				String value;
				// A -1 result means the text ended without a line break, so a #define on the last
				// line with no trailing newline stays in the text unprocessed.
				if((end = IncludeScript.endPosToDefine(script, len, p)) == -1) {
					b = p;
					p = StringUtil.indexToNotCote(script, DEFINE, b + 1);
					if(p != -1) {
						continue;
					}
					buf.append(script.substring(b));
				} else {
					// p + 1 plus the keyword length added inside convertDefineInfo starts the
					// value one character past "#define"; trimming removes any further spaces.
					value = IncludeScript.convertDefineInfo(script, p + 1, end);
					// A name defined twice keeps its later value, because the map entry is
					// overwritten.
					IncludeScript.cutToMap(defineMap, value);
					value = null;
					// end points at the line break, so end + 1 removes the whole define line
					// including its newline.
					b = end + 1;
					p = StringUtil.indexToNotCote(script, DEFINE, b);
					if(p != -1) {
						continue;
					}
					buf.append(script.substring(b));
				}
				break;
			} while (true);
			script = buf.toString();
			
			// Map情報をソートした形でList変換.
			Iterator<String> it = defineMap.keySet().iterator();
			List<_SortDefine> lst = new ArrayList<_SortDefine>();
			String s;
			while(it.hasNext()) {
				s = it.next();
				if(s == null) {
					continue;
				}
				lst.add(new _SortDefine(s, defineMap.get(s)));
			}
			it = null;
			defineMap = null;
			
			_SortDefine d;
			len = lst.size();
			if(len > 0) {
				// Sorting by key length descending means that for MAX and MAX_LEN, MAX_LEN is
				// replaced first and MAX cannot rewrite its prefix; keys of equal length keep
				// HashMap order.
				Collections.sort(lst);
				for(int i = 0; i < len; i++) {
					d = lst.get(i);
					script = StringUtil.changeString(script, d.getKey(), d.getValue());
				}
				return script;
			}
			return script;
		}
	}
	
	// #defineの終了位置の取得.
	private static final int endPosToDefine(String script, int len, int index) {
		// Finds the end of a #define: the first line break outside quotes that is not preceded by
		// a lone backslash. A backslash before the break continues the definition onto the next
		// line. For CRLF the index of the \n is returned, so the whole break is consumed, and the
		// end of the text gives -1.
		char cote = 0;
		char b = 0;
		char bb = 0;
		char c;
		boolean nextFlag = false;
		for(int i = index + DEFINE_LENGTH; i < len; i++) {
			c = script.charAt(i);
			if(cote != 0) {
				if(b != '\\' && c == cote) {
					cote = 0;
				}
			} else if(c == '\'' || c == '"') {
				cote = c;
			} else if(bb != '\\' && c == '\\') {
				// "\\" は無視。
				nextFlag = true;
			} else if(c == '\r' || c == '\n') {
				if(nextFlag) {
					// After a continuation backslash, a CRLF pair is skipped as one break.
					if(c == '\r' && i + 1 < len) {
						if(script.charAt(i + 1) == '\n') {
							i = i + 1;
						}
					}
					nextFlag = false;
					bb = b = c;
					continue;
				}
				if(c == '\r' && i + 1 < len) {
					if(script.charAt(i + 1) == '\n') {
						return i + 1;
					}
				}
				return i;
			}
			if(b == '\\' && b == c) {
				if(cote == 0x0) {
					nextFlag = false;
				}
				b = 0;
				bb = c;
			} else {
				bb = b = c;
			}
		}
		return -1;
	}
	
	// #define関連を変換.
	private static final String convertDefineInfo(String script, int start, int end)
		throws Exception {
		// Text with no backslash needs no joining and is returned trimmed.
		String value = StringUtil.trim(script.substring(start + DEFINE_LENGTH, end));
		if(StringUtil.indexToNotCote(value, "\\", 0) == -1) {
			return value;
		}
		
		int len = value.length();
		char c, b, bb;
		StringBuilder buf = new StringBuilder();
		boolean firstFlag = true;
		char cote = 0;
		bb = b = 0;
		// Joins continued lines. A backslash followed only by spaces or tabs up to a line break is
		// dropped together with them; each line break is dropped and the next line's leading
		// spaces, full-width spaces and tabs are skipped. For example, "A \" then a newline then "
		// B" becomes "A B".
		for(int i = 0; i < len; i++) {
			c = value.charAt(i);
			if(cote != 0) {
				if(b != '\\' && c == cote) {
					cote = 0;
				}
			} else if(c == '\'' || c == '"') {
				cote = c;
			} else if(c == '\\') {
				// "\\" は無視。
				if(bb != '\\' && c == '\\' && i + 1 < len) {
					if(value.charAt(i + 1) != '\\') {
						boolean mode = false;
						int cnt = i + 1;
						for(int j = i + 1; j < len; j++) {
							cnt += 1;
							char x = value.charAt(j);
							if(x == '\r' || x == '\n') {
								i = j - 1;
								mode = true;
								break;
							} else if(x != ' ' && x != '\t') {
								break;
							}
						}
						// cnt reaching len means the backslash was followed only by whitespace up
						// to the end of the value, so the backslash is dropped as well.
						if(mode || cnt == len) {
							continue;
						}
					}
				} else if(i + 1 == len) {
					if(c == '\\') {
						break;
					}
				}
			} else if(c == '\r' || c == '\n') {
				firstFlag = true;
				continue;
			}
			if(b == '\\' && b == c) {
				b = 0;
				bb = c;
			} else {
				bb = b = c;
			}
			if(firstFlag) {
				if(c == ' ' || c == '　' || c == '\t') {
					continue;
				}
				firstFlag = false;
			}
			buf.append(c);
		}
		return buf.toString();
	}
	
	// 区切りでキーと値をＭａｐにセット.
	private static final void cutToMap(Map<String, String> map, String value) {
		// Splits at the first space, full-width space or tab, e.g. "MAX 10" gives key MAX and
		// value 10. With no such character end stays 0, so the key trims to empty and the whole
		// text becomes the value.
		int len = value.length();
		char c;
		int end = 0;
		for(int i = 0; i < len; i++) {
			c = value.charAt(i);
			if(c == ' ' || c == '　' || c == '\t') {
				end = i;
				break;
			}
		}
		map.put(StringUtil.trim(value.substring(0, end)), StringUtil.trim(value.substring(end)));
	}
	
	// #defineの置き換え順(キー長の降順)を決めるクラス.
	private static class _SortDefine implements Comparable {
		private String key;
		private String value;
		private int keyLen;
		
		_SortDefine() {
		}
		
		public _SortDefine(String key, String value) {
			this.key = key;
			this.value = value;
			this.keyLen = key.length();
		}
		
		@Override
		public int compareTo(Object o) {
			if(o == null || !(o instanceof _SortDefine)) {
				return -1;
			}
			// A larger keyLen sorts first, giving descending length order; an argument that is not
			// a _SortDefine compares as -1.
			return ((_SortDefine)o).keyLen - keyLen;
		}
		
		public String getKey() {
			return key;
		}
		
		public String getValue() {
			return value;
		}
	}
	
}
