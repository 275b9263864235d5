/*
 * Rewrites JavaScript source before it runs. convert turns "\r\n" into "\n", optionally strips
 * comments while leaving quoted text intact, then inserts a rethrow of _$global._$exit$to right
 * after the opening brace of each catch block. directInclude replaces @include("name") statements
 * with the text of the named .ms file, which getInnerFile loads from the current directory's
 * application folder. addMHTML wraps a script body with setup and exit lines. All members are
 * static and hold no state, and the private constructor blocks instantiation.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.js.InitJS;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * javaScriptをよりスクリプトとして使いやすく拡張するためのクラス.
 */
public class ReadScriptPlus {
	private ReadScriptPlus() {
	}
	
	/** catch句の先頭にexit要求を再スローする処理を追加するための定義. **/
	private static final String[] CACHE_BY_EXIT = new String[] {
		"catch",
		"{",
		"if(_$global._$exit$to != null ){throw _$global._$exit$to};"
	};
	
	/** 直接includeに対するタグ定義. **/
	private static final String DIRECT_INCLUDE = "@include";
	
	/**
	 * スクリプトを変換.
	 * 
	 * @param comment
	 * @param script
	 * @return
	 * @throws Exception
	 */
	public static final String convert(boolean comment, String script) throws Exception {
		// A null or empty script yields "" rather than null.
		if(script != null && script.length() > 0) {
			// "\r\n"改行を"\n"改行へ変換.
			script = StringUtil.changeString(script, "\r\n", "\n");
			// javascriptコメントをカット.
			if(comment) {
				script = cutComment(script);
			}
			// catch句の先頭に、exit要求を再スローする処理を追加.
			script = add(script, CACHE_BY_EXIT[0], CACHE_BY_EXIT[1], CACHE_BY_EXIT[2]);
			return script;
		}
		return "";
	}
	
	/**
	 * javaScriptのコメントの除去.
	 * 
	 * @param script
	 * @return
	 * @throws Exception
	 */
	protected static final String cutComment(String script) throws Exception {
		if(script == null || script.length() <= 0) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		int len = script.length();
		// Holds the opening quote character while inside a string literal, otherwise -1.
		int quote = -1;
		// Comment state: -1 is normal code, 1 is inside a "//" comment, 2 is inside a block
		// comment.
		int press = -1;
		int prev = -1;
		for(int i = 0; i < len; i ++) {
			if(i != 0) {
				prev = script.charAt(i - 1);
			}
			char c = script.charAt(i);
			if(press != -1) {
				switch(press) {
				case 1: /* "//" コメントライン. */
					if(c == '\n') {
						buf.append(c);
						press = -1;
					}
					continue;
				// Newlines inside a block comment are kept, so the output has the same line count
				// as the input.
				case 2: /* "/ *" コメントラインの先頭. */
					// 改行は再度追加.
					if(c == '\n') {
						buf.append(c);
						continue;
					}
					// " * /"を検出する.
					if(len > i + 1 && c == '*' && script.charAt(i + 1) == '/') {
						i ++;
						press = -1;
					}
					continue;
				}
			}else if(quote != -1) {
				// A quote preceded by a backslash does not close the string, so 'it\'s // x' is
				// copied whole.
				if(c == quote && (char)prev != '\\') {
					quote = -1;
				}
				buf.append(c);
				continue;
			}else if(c == '/') {
				// "//"あるいは"/ *" かどうかチェック.
				if(len <= i + 1) {
					buf.append(c);
					continue;
				}
				char c2 = script.charAt(i + 1);
				// Neither the opening '/' nor the '/' or '*' after it is appended; the next pass
				// sees that character already in comment state.
				if(c2 == '*') {
					press = 2;
					continue;
				}else if(c2 == '/') {
					press = 1;
					continue;
				}
			}else if((c == '\'' || c == '"') && (char)prev != '\\') {
				quote = c;
			}
			buf.append(c);
		}
		return buf.toString();
	}
	
	/**
	 * 独自スクリプトを追加する場合.
	 * 
	 * @param script
	 *            スクリプト情報が出力されます.
	 * @param mainToken
	 * @param subToken
	 *            subToken付きの場合は指定します。
	 * @param includeText
	 * @return
	 * @throws Exception
	 */
	private static final String add(String script, String mainToken, String subToken, String includeText) throws Exception {
		if(script == null || script.length() <= 0) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		int len = script.length();
		int quote = -1;
		int press = -1;
		// Becomes true once mainToken has been fully matched outside quotes, and stays true until
		// subToken is found.
		boolean target = false;
		char[] matchToken = mainToken.toCharArray();
		char[] matchSubToken = null;
		int prev = -1;
		if(subToken != null && subToken.length() > 0) {
			matchSubToken = subToken.toCharArray();
		}
		for(int i = 0; i < len; i ++) {
			if(i != 0) {
				prev = script.charAt(i - 1);
			}
			char c = script.charAt(i);
			if(quote != -1) {
				if(quote == c && (char)prev != '\\') {
					quote = -1;
				}
				buf.append(c);
				press = -1;
			}else if(target) {
				// With no subToken, includeText goes right after mainToken, before the next
				// character.
				if(matchSubToken == null) {
					buf.append(includeText);
					buf.append(c);
					press = -1;
					target = false;
				}else if(c == '\'' || c == '\"') {
					quote = c;
					buf.append(c);
					press = -1;
				}else if(press == -1) {
					if(matchSubToken[0] == c) {
						press = 1;
						// A one-character subToken such as "{" completes here. For "catch(e){x}",
						// the "(e)" text passes through, and '{' is written followed by
						// includeText and then "x}".
						if(press >= matchSubToken.length) {
							buf.append(c);
							buf.append(includeText);
							press = -1;
							target = false;
							continue;
						}
					}
					buf.append(c);
				}else if(matchSubToken[press] == c) {
					press ++;
					if(press >= matchSubToken.length) {
						buf.append(c);
						buf.append(includeText);
						press = -1;
						target = false;
						continue;
					}
					buf.append(c);
				}else {
					press = -1;
					buf.append(c);
				}
			}else if((c == '\'' || c == '\"') && (char)prev != '\\') {
				quote = c;
				buf.append(c);
				press = -1;
			}else if(press == -1) {
				if(matchToken[0] == c) {
					press = 1;
					if(press >= matchToken.length) {
						press = -1;
						target = true;
					}
				}
				buf.append(c);
			}else if(matchToken[press] == c) {
				press ++;
				if(press >= matchToken.length) {
					press = -1;
					target = true;
				}
				buf.append(c);
			}else {
				press = -1;
				buf.append(c);
			}
		}
		return buf.toString();
	}
	
	/**
	 * MHTMLデータのコンテンツ追加処理.
	 * 
	 * @param buf
	 * @param script
	 * @param path
	 * @throws Exception
	 */
	public static final void addMHTML(StringBuilder buf, String script, String path) throws Exception {
		// Output order: the path in _$script$lastMHTML, the content type, the init script, the
		// body, then an _exit("exit-script") call.
		buf.append("_$script$lastMHTML").append("=\"").append(path).append("\";\n");
		buf.append("setContentType(\"").append("text/html; charset=utf-8").append("\");").append("\n");
		buf.append(InitJS.getInstance().get());
		buf.append(script);
		buf.append("_exit(").append("\"exit-script\"").append(") ;").append("\n");
	}
	
	/**
	 * 直接include処理.
	 * 
	 * @param currentDir
	 * @param script
	 * @return
	 * @throws Exception
	 */
	public static final String directInclude(
		String currentDir, String script) throws Exception {
		// A blank directory, an empty script, or a script with no tag is returned as given.
		if(currentDir == null || (currentDir = currentDir.trim()).length() <= 0 ||
			script == null || script.length() <= 0) {
			return script;
		}
		int cureintDirLen;
		int pos;
		int oldPos = 0;
		int includeIndex = StringUtil.indexToNotCote(script, DIRECT_INCLUDE, oldPos);
		if(includeIndex <= -1) {
			return script;
		}
		cureintDirLen = DIRECT_INCLUDE.length();
		StringBuilder buf = new StringBuilder();
		// Each pass handles one tag. oldPos marks where the next copy from the script starts, and
		// it always moves past the current tag, so the loop ends.
		for(int i = 0; ; i ++) {
			if(i == 0) {
				pos = includeIndex;
			}else {
				// スクリプト終端まで処理済みの場合は終了.
				if(oldPos >= script.length()) {
					break;
				}
				pos = StringUtil.indexToNotCote(script, DIRECT_INCLUDE, oldPos);
				if(pos <= -1) {
					buf.append(script.substring(oldPos));
					break;
				}
			}
			
			// (位置検出.
			int start = StringUtil.indexToNotCote(script, "(", pos);
			// With no parenthesis, the text before the tag is kept, but the tag itself is not
			// copied.
			if(start <= -1) {
				buf.append(script.substring(oldPos, pos));
				oldPos = pos + cureintDirLen;
				continue;
			}
			int end = StringUtil.indexParAndCote(script, '(', ')', pos);
			if(end <= -1) {
				buf.append(script.substring(oldPos, pos));
				oldPos = pos + cureintDirLen;
				continue;
			}
			
			// (name)後の";"か"\n"を検出し、";"が存在しない場合は、改行まで進める.
			int s = StringUtil.indexToNotCote(script, ";", end);
			int s2 = StringUtil.indexToNotCote(script, "\n", end);
			if(s <= -1 || (s2 > -1 && s > s2)) {
				s = s2;
			}
			if(s <= -1) {
				s = script.length();
			}
			
			// (name)の引数を取得.
			String na = StringUtil.trim(script.substring(start + 1, end));
			// An empty or unquoted argument removes the whole statement and inserts nothing.
			if(na == null || na.length() <= 0) {
				buf.append(script.substring(oldPos, pos));
				oldPos = s + 1;
				
			// (name)が単体のダブルクォーテーションかシングルクォーテーションで囲われていない場合は、無視.
			}else if(!StringUtil.isCote(na)) {
				buf.append(script.substring(oldPos, pos));
				oldPos = s + 1;
				
			// 該当ファイルを取得.
			}else {
				na = StringUtil.cutCote(na);
				String str = getInnerFile(currentDir, na);
				// A missing or unreadable file also removes the statement, leaving nothing in its
				// place.
				if(str == null) {
					buf.append(script.substring(oldPos, pos));
					oldPos = s + 1;
					continue;
				}
				buf.append(script.substring(oldPos, pos));
				buf.append(str);
				oldPos = s + 1;
				
				if(oldPos >= script.length()) {
					break;
				}
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * 内部ファイル読み込み.
	 * 
	 * @param currentDirectory
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static final String getInnerFile(String currentDirectory, String path) throws Exception {
		// For example, currentDirectory "d" and path "/lib/a" resolve to the trimmed directory
		// followed by "application/lib/a.ms".
		if(!path.endsWith(".ms")) {
			path += ".ms";
		}
		currentDirectory = ScriptDef.trimCurrentDirectory(currentDirectory);
		String fileName = currentDirectory + "application/" +
			(path.startsWith("/") ? path.substring(1, path.length()) : path);
		
		// ファイルが存在しない場合はnull.
		if(!FileUtil.isFileExists(fileName)) {
			return null;
		}
		
		// 指定されたインクルードファイルを読み込み.
		String script = IncludeScript.readScript(fileName, "UTF8");
		
		// スクリプトが取得出来ない場合は、用が無いのでnullを返す.
		if(script == null) {
			return null;
		}
		
		// cacheMode取得関連.
		String[] data = new String[] { script };
		// The one-element array lets analysisCacheMode hand back changed text. The change is used
		// only when the returned mode is above zero.
		long cacheMode = PageCache.getInstance().analysisCacheMode(data);
		if(cacheMode > 0L) {
			script = data[0];
		}
		data = null;
		return script;
	}
	
}
