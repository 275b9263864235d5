/*
 * Static helpers for a script layer: streaming a response body, turning bytes, dates, HTML
 * entities, JSON escapes and query strings into text, reading upload parts, package settings and
 * static HTML, and fitting text to a display width. The package helpers read the PackagesConfig
 * registered under "PACKAGES_MANAGER" in GlobalManager and return -1 when it is absent. viewString
 * chains the others: it decodes entities with convertHtmlByCode, optionally narrows characters
 * through ZenToHan, cuts or wraps to a width, then re-encodes with convertByViewHtml.
 */
package org.seltanex.seabass.httpd.engine.script.js;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.PackagesConfig;
import org.seltanex.seabass.httpd.HttpdBinary;
import org.seltanex.seabass.httpd.HttpdParams;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.httpd.engine.HttpdPublicManager;
import org.seltanex.seabass.httpd.engine.HttpdUtil;
import org.seltanex.seabass.net.HttpdParamsImpl;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;
import org.seltanex.util.ZenToHan;

/**
 * javascriptで使用する関数を定義.
 */
public class JsDef {

	/**
	 * Only static members exist, so the private constructor keeps instances from being made.
	 */
	private JsDef() {
	}
	
	/** オプション情報のキー名を指定. **/
	public static final String[] JS_OPTION = {
			"$limit",
			"$offset",
			"$order"
	};
	
	/**
	 * レスポンスデータを出力.
	 * 
	 * @param response
	 * @param data
	 * @throws Exception
	 */
	public static final void putResponseByData(HttpdResponse response, InputStream data)
		throws Exception {
		// When either argument is null nothing is written, but a non-null data stream is still
		// closed, so the caller need not close data after this call.
		if(response == null || data == null) {
			if(data != null) {
				try {
					data.close();
				} catch(Exception e) {}
			}
			return;
		}
		BufferedInputStream bi = null;
		if(!(data instanceof BufferedInputStream)) {
			bi = new BufferedInputStream(data);
		} else {
			bi = (BufferedInputStream)data;
		}
		OutputStream output = null;
		try {
			output = response.getOutput();
			byte[] bin = new byte[512];
			int len;
			while(true) {
				// A read of 0 bytes is retried and only -1 ends the loop; output is left open and
				// unflushed for the caller.
				if((len = bi.read(bin)) <= 0) {
					if(len <= -1) {
						break;
					}
					continue;
				}
				output.write(bin, 0, len);
			}
			// Nulling bi after a successful close keeps finally from closing it a second time; on
			// error finally closes it and the exception propagates.
			bi.close();
			bi = null;
		} catch(Exception e) {
			throw e;
		} finally {
			if(bi != null) {
				try {
					bi.close();
				} catch(Exception e) {}
			}
		}
	}
	
	/**
	 * バイナリデータを表示.
	 * 
	 * @param binary
	 * @return
	 */
	public static final String toBinaryString(byte[] binary) {
		if(binary == null || binary.length <= 0) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		int len = binary.length;
		buf.append("[");
		for(int i = 0; i < len; i ++) {
			if(i != 0) {
				buf.append(",");
			}
			// Masking with 0xff turns a signed byte into 0-255 and single digits get a leading
			// zero, so {10, -1} becomes "[0x0a,0xff]".
			String c = Integer.toHexString(binary[i] & 0x00ff);
			if(c.length() == 1) {
				c = "0" + c;
			}
			buf.append("0x").append(c);
		}
		buf.append("]");
		return buf.toString();
	}
	
	/**
	 * 初期の定義済みパッケージの更新IDを取得.
	 * 
	 * @return
	 */
	public static final int getDefaultPackageId() {
		// Returns -1 when no PackagesConfig is registered, otherwise its current update id.
		PackagesConfig pconf = (PackagesConfig)GlobalManager
			.getValue("PACKAGES_MANAGER");
		if(pconf == null) {
			return -1;
		}
		return pconf.getUpdateId();
	}
	
	/**
	 * 現在のパッケージの更新IDを取得.
	 * 
	 * @return
	 */
	public static final int getPackageId() {
		PackagesConfig pconf = (PackagesConfig)GlobalManager
			.getValue("PACKAGES_MANAGER");
		if(pconf == null) {
			return -1;
		}
		return pconf.getUpdateId();
	}
	
	/**
	 * 初期の定義済みpackgeを設定.
	 * 
	 * @param buf
	 * @return
	 * @throws Exception
	 */
	public static final int pushDefaultPackage(StringBuilder buf)
		throws Exception {
		PackagesConfig pconf = (PackagesConfig)GlobalManager
			.getValue("PACKAGES_MANAGER");
		if(pconf == null) {
			return -1;
		}
		int updateId = pconf.getUpdateId();
		// Null entries are skipped and " ;" is added to any entry not ending in ";", each on its
		// own line; when pconf is missing buf is untouched and -1 is returned.
		String[] pk = pconf.getPackages();
		if(pk != null && pk.length > 0) {
			int len = pk.length;
			for(int i = 0; i < len; i ++) {
				if(pk[i] == null) {
					continue;
				}
				buf.append(pk[i]);
				if(!pk[i].endsWith(";")) {
					buf.append(" ;");
				}
				buf.append("\n");
			}
		}
		return updateId;
	}

	/**
	 * 初期の定義済みpackgeを設定.
	 * 
	 * @param outLine
	 * @param buf
	 * @return
	 * @throws Exception
	 */
	public static final int pushDefaultPackage(int[] outLine, StringBuilder buf)
		throws Exception {
		// Without a usable array this falls back to the other overload; otherwise outLine[0] is
		// reset to 0 first, then counts the lines appended, and entries go in as they are with no
		// semicolon added.
		if(outLine == null || outLine.length <= 0) {
			return pushDefaultPackage(buf);
		}
		outLine[0] = 0;
		PackagesConfig pconf = (PackagesConfig)GlobalManager
			.getValue("PACKAGES_MANAGER");
		if(pconf == null) {
			return -1;
		}
		int updateId = pconf.getUpdateId();
		String[] pk = pconf.getPackages();
		if(pk != null && pk.length > 0) {
			int len = pk.length;
			for(int i = 0; i < len; i ++) {
				if(pk[i] == null) {
					continue;
				}
				buf.append(pk[i]).append("\n");
				outLine[0] ++;
			}
		}
		return updateId;
	}
	
	/**
	 * 日時文字列の変換.
	 * 
	 * @param format
	 * @param value
	 * @return
	 */
	public static final long convertDateFormatByString(String format, String value)
		throws Exception
	{
		// Locale.US fixes month and day names to English whatever the default locale is; a value
		// that does not match format makes parse throw.
		return new SimpleDateFormat(format, Locale.US).parse(value).getTime();
	}
	
	/**
	 * 日時文字列の変換.
	 * 
	 * @param format
	 * @param value
	 * @return
	 */
	public static final String convertDateFormatByLong(String format, long value)
		throws Exception
	{
		return new SimpleDateFormat(format, Locale.US).format(new Date(value));
	}
	
	/**
	 * 画面表示用HtmlCode変換.
	 *
	 * @param mode [true]の場合、改行変換も実施.
	 * @param o 変換文字.
	 * @return String 変換文字.
	 */
	public static final String convertByViewHtml(boolean mode, String o) {
		// Example: "a <b>" becomes "a&nbsp;&lt;b&gt;"; null or empty input gives "".
		if (o == null || o.length() <= 0) {
			return "";
		}
		// The ampersand must be replaced first, otherwise the ampersands in &lt; and similar
		// entities would be escaped again.
		o = StringUtil.changeString(o, "&", "&amp;");
		o = StringUtil.changeString(o, "<", "&lt;");
		o = StringUtil.changeString(o, ">", "&gt;");
		o = StringUtil.changeString(o, "'", "&#039;");
		o = StringUtil.changeString(o, "\"", "&#034;");
		// Newlines become <br> before the space pass, and since <br> holds no space it is left
		// alone by it.
		if (mode) {
			o = StringUtil.changeString(o, "\n", "<br>");
		}
		o = StringUtil.changeString(o, " ", "&nbsp;");
		return o;
	}

	/**
	 * 画面表示用HtmlCodeを元の文字に変換.
	 *
	 * @param mode [true]の場合、改行変換も実施.
	 * @param o 変換文字.
	 * @return String 変換文字.
	 */
	public static final String convertHtmlByCode(boolean mode, String o) {
		if (o == null || o.length() <= 0) {
			return "";
		}
		// Decoding runs in the same order as encoding, so "&amp;lt;" comes back as "&lt;" rather
		// than "<".
		o = StringUtil.changeString(o, "&amp;", "&");
		o = StringUtil.changeString(o, "&lt;", "<");
		o = StringUtil.changeString(o, "&gt;", ">");
		o = StringUtil.changeString(o, "&#039;", "'");
		o = StringUtil.changeString(o, "&#034;", "\"");
		// Only with mode true is <br> turned back into a newline; &nbsp; is restored last.
		if (mode) {
			o = StringUtil.changeString(o, "<br>", "\n");
		}
		o = StringUtil.changeString(o, "&nbsp;", " ");
		return o;
	}

	/**
	 * 画面表示用HtmlCode変換.
	 *
	 * @param mode [true]の場合、改行変換も実施.
	 * @param o 変換文字.
	 * @return String 変換文字.
	 */
	public static final String convertByViewHtmlNotCode(boolean mode, String o)
			throws Exception {
		if (o == null || o.length() <= 0) {
			return "";
		}
		// Same replacements in the same order as convertByViewHtml, but done through
		// StringUtil.changeStringByNoCote, which may throw.
		o = StringUtil.changeStringByNoCote(o, "&", "&amp;");
		o = StringUtil.changeStringByNoCote(o, "<", "&lt;");
		o = StringUtil.changeStringByNoCote(o, ">", "&gt;");
		o = StringUtil.changeStringByNoCote(o, "'", "&#039;");
		o = StringUtil.changeStringByNoCote(o, "\"", "&#034;");
		if (mode) {
			o = StringUtil.changeStringByNoCote(o, "\n", "<br>");
		}
		o = StringUtil.changeStringByNoCote(o, " ", "&nbsp;");
		return o;
	}

	/**
	 * 画面表示用HtmlCodeを元の文字に変換.
	 *
	 * @param mode [true]の場合、改行変換も実施.
	 * @param o 変換文字.
	 * @return String 変換文字.
	 */
	public static final String convertHtmlByCodeNotCode(boolean mode, String o)
			throws Exception {
		if (o == null || o.length() <= 0) {
			return "";
		}
		o = StringUtil.changeStringByNoCote(o, "&amp;", "&");
		o = StringUtil.changeStringByNoCote(o, "&lt;", "<");
		o = StringUtil.changeStringByNoCote(o, "&gt;", ">");
		o = StringUtil.changeStringByNoCote(o, "&#039;", "'");
		o = StringUtil.changeStringByNoCote(o, "&#034;", "\"");
		if (mode) {
			o = StringUtil.changeStringByNoCote(o, "<br>", "\n");
		}
		o = StringUtil.changeStringByNoCote(o, "&nbsp;", " ");
		return o;
	}

	/**
	 * Json文字に変換.
	 *
	 * @param o
	 * @return
	 */
	public static final String convertByJson(String o) {
		if (o == null || o.length() <= 0) {
			return "";
		}
		// Json用インデントを実施.
		o = StringUtil.upIndentDoubleCote(o);
		// Json用インデントを実施.
		o = StringUtil.upIndentSingleCote(o);
		// 改行をjson用のエスケープ変換.
		o = StringUtil.changeString(o, "\r", "\\r");
		// Each control character becomes a two-character escape, so a real newline in "a",
		// newline, "b" ends up as backslash and n; tab is escaped here but not in convertByEnter.
		o = StringUtil.changeString(o, "\n", "\\n");
		o = StringUtil.changeString(o, "\t", "\\t");
		return o;
	}
	
	/**
	 * Json用クオーテーション変換.
	 * 
	 * @param mode
	 * @param o
	 * @return
	 */
	public static final String convetByCote(boolean mode, String o) {
		// Delegates to StringUtil.indentCote with 0 as its second argument and mode passed
		// through.
		return StringUtil.indentCote(o, 0, mode);
	}
	
	/**
	 * Json文字に変換.
	 *
	 * @param o
	 * @return
	 */
	public static final String convertByEnter(String o) {
		// Escapes only CR and LF, with none of the quote handling or tab escaping of
		// convertByJson.
		if (o == null || o.length() <= 0) {
			return "";
		}
		// 改行をjson用のエスケープ変換.
		o = StringUtil.changeString(o, "\r", "\\r");
		return StringUtil.changeString(o, "\n", "\\n");
	}

	/**
	 * バイナリ情報を[byte[]]として取得.
	 * 
	 * @param o
	 * @return
	 */
	public static final byte[] getParamByBinary(Object o) {
		// Anything other than an HttpdBinary, null included, gives null here, -1 from the length
		// helper and null from the name helper.
		if(o != null && (o instanceof HttpdBinary)) {
			return ((HttpdBinary)o).getBinary();
		}
		return null;
	}
	
	/**
	 * バイナリ情報の長さを取得.
	 * 
	 * @param o
	 * @return
	 */
	public static final int getParamByBinaryLength(Object o) {
		if(o != null && (o instanceof HttpdBinary)) {
			return ((HttpdBinary)o).getLength();
		}
		return -1;
	}
	
	/**
	 * オリジナルのファイル名を取得.
	 * @param o
	 * @return
	 */
	public static final String getParamByOriginalName(Object o) {
		if(o != null && (o instanceof HttpdBinary)) {
			return ((HttpdBinary)o).getOriginalName();
		}
		return null;
	}
	
	/**
	 * URLパラメータ変換.
	 * 
	 * @param mode
	 * @param body
	 * @param charset
	 * @return
	 */
	public static final String convertURL(boolean mode, String body, String charset) {
		// A blank body returns null; a blank charset defaults to "UTF8", which is also the name
		// passed to URLEncoder.
		if(body == null || (body = body.trim()).length() <= 0) {
			return null;
		} else if(charset == null || (charset = charset.trim()).length() <= 0) {
			charset = "UTF8";
		}
		try {
			HttpdParams params = new HttpdParamsImpl();
			// The query is parsed into HttpdParams and rebuilt as key=value pairs, one per value
			// of each key; mode true URL-encodes values, so value "x y" under key a gives "a=x+y",
			// and blank values are written as "a=".
			HttpdUtil.convertQueryByParams(params, body, charset);
			
			StringBuilder buf = new StringBuilder();
			String[] keys = params.getKeys();
			if(keys != null) {
				int len = keys.length;
				int cnt = 0;
				for(int i = 0; i < len; i ++) {
					int lenJ = params.size(keys[i]);
					for(int j = 0; j < lenJ; j ++) {
						// cnt counts pairs across all keys, so "&" goes only between pairs, never
						// before the first.
						if(cnt != 0) {
							buf.append("&");
						}
						String value = params.getParam(keys[i], j);
						if(value != null && (value = value.trim()).length() > 0) {
							if(mode) {
								buf.append(keys[i]).append("=")
									.append(URLEncoder.encode(value, charset));
							} else {
								buf.append(keys[i]).append("=").append(value);
							}
						} else {
							buf.append(keys[i]).append("=");
						}
						cnt ++;
					}
				}
				// Null, not "", comes back when no keys are returned or any step throws, such as
				// an unknown charset.
				return buf.toString();
			}
		} catch(Exception e) {}
		return null;
	}
	
	/**
	 * 文字が存在しているかチェック.
	 * 
	 * @param str
	 * @return
	 */
	public static final boolean isUseString(String str) {
		// True as soon as any character is not a space, tab or U+3000; a space plus U+3000 gives
		// false, while a space plus newline gives true because newline counts as content.
		if(str == null || str.length() <= 0) {
			return false;
		}
		int len = str.length();
		char c;
		for(int i = 0; i < len; i ++) {
			c = str.charAt(i);
			switch(c) {
			case ' ': case '\t': case '\u3000':
				break;
			default:
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 固定のHTMLを読み込む.
	 * 
	 * @param path
	 * @return
	 */
	public static final String readStaticHtml(String path) throws Exception {
		// An unresolved path gives ""; a resolved one is read whole as UTF8.
		String p = HttpdPublicManager.getUsePath(null, path);
		if(p == null) {
			return "";
		}
		return FileUtil.getFileByString(p, "UTF8");
	}
	
	/**
	 * 画面文字表示情報を取得.
	 *
	 * @param han trueの場合、半角変換を実施.
	 * @param mode [複数文字]でmodeをtrueにする事で、
	 * 			   [\n]もHtml変換されるので、改行対応になる.
	 * @param p trueの場合、文字種別ごとの幅で計算.
	 * @param string
	 * @param length 表示幅.
	 * @return 最大文字数の場合は(…)が最後につく.
	 */
	public static final String viewString(boolean han, boolean mode,
		boolean p, String string, int length) {
		// Width is counted in units of 10 per plain character, so length 2 means a budget of 20,
		// room for two ASCII characters; zero or negative falls back to 2.
		if(length <= 0) {
			length = 2;
		}
		string = StringUtil.changeString(string, "\r", "");
		string = StringUtil.changeString(string, "\t", "    ");
		// Decoding entities first keeps input that is already HTML-encoded from being encoded
		// twice by the final convertByViewHtml.
		string = JsDef.convertHtmlByCode(true, string);

		// 半角変換.
		if(han) {
			string = ZenToHan.convertHankaku(false, string);
		}
		
		// 表示文字データを作成.
		StringBuilder buf = new StringBuilder();
		int len = string.length();
		length *= 10;
		int cnt = 0;
		for(int i = 0; i < len; i ++) {
			char c = string.charAt(i);
			// 改行.
			if(mode && c == '\n') {
				// With mode on, a newline restarts the width count; with mode off it stays in the
				// text, costs 10, and the final conversion still turns it into <br>.
				cnt = 0;
				buf.append("\n");
				continue;
			}
			// 表示幅を超えた場合.
			if(length <= cnt) {
				if(!mode) {
					if(buf.length() > 0) {
						String x = buf.toString();
						buf = new StringBuilder();
						buf.append(x.substring(0, x.length()-1));
						x = null;
					}
					buf.append("…");
					break;
				} else {
					buf.append("\n");
					cnt = 0;
				}
			}
			buf.append(c);
			// Characters up to 0xff cost 10, or with p set 14 for A-Z and 8 for the listed
			// punctuation.
			if(c <= 0x00ff) {
				if(p) {
					if (c >= 'A' && c <= 'Z') {
						cnt += 14;
					} else if(".,:;[](){}".indexOf(c) != -1){
						cnt += 8;
					} else {
						cnt += 10;
					}
				} else {
					cnt += 10;
				}
			} else if("\uff67\uff71\uff68\uff72\uff69\uff73\uff6a\uff74\uff6b\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff6f\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff6c\uff94\uff6d\uff95\uff6e\uff96\uff97\uff98\uff99\uff9a\uff9b\u30ee\uff9c\uff66\uff9d\uff70".indexOf(c) != -1) {
				// Characters in this escaped list cost 14 with p set, else 10; the next list costs
				// 8 with p set, else 10.
				if(p) {
					cnt += 14;
				} else {
					cnt += 10;
				}
			} else if("\uff9e\uff9f\uff61\uff62\uff63\uff64\uff65".indexOf(c) != -1) {
				if(p) {
					cnt += 8;
				} else {
					cnt += 10;
				}
			} else {
				// Any other character costs 20, twice a plain ASCII one.
				cnt += 20;
			}
		}
		// The result is HTML-encoded with newlines as <br> and spaces as &nbsp;.
		return convertByViewHtml(true, buf.toString());
	}
	
	/**
	 * 半角変換.
	 * 
	 * @param string
	 * @return
	 */
	public static final String convertHankaku(String string) {
		return ZenToHan.convertHankaku(string);
	}
	
	/**
	 * 半角変換.
	 * 
	 * @param string
	 * @param mode
	 * @return
	 */
	public static final String convertHankaku(String string, boolean mode) {
		// mode goes first in the ZenToHan call, the reverse of this method's argument order.
		return ZenToHan.convertHankaku(mode, string);
	}
	
	/**
	 * かなを半角に変換.
	 * 
	 * @param string
	 * @return
	 */
	public static final String kanaHankaku(String string) {
		return ZenToHan.convertKanaHan(string);
	}
	
	/**
	 * かなを全角に変換.
	 * 
	 * @param string
	 * @return
	 */
	public static final String kanaZenkaku(String string) {
		return ZenToHan.convertKanaZen(string);
	}
	
}
