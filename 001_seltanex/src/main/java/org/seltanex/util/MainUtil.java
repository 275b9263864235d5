/*
 * Reads start-up arguments written as a prefix followed by a value, and rewrites file name
 * extensions. isArgs and getArgs use the same matching rule: each non-null argument is trimmed and
 * tested with startsWith against the trimmed target, and the first match wins. getArgs then
 * converts the rest of that argument according to one of the CONVERT_TYPE constants.
 */
package org.seltanex.util;

import java.net.InetAddress;

/**
 * (high level)ユーティリティ(public).
 *
 */
public abstract class MainUtil {
	/** 文字列返却パターン.  **/
	public static final int CONVERT_TYPE_STRING = 0;
	
	/** Integer返却パターン.  **/
	public static final int CONVERT_TYPE_INTEGER = 1;
	
	/** Long返却パターン.  **/
	public static final int CONVERT_TYPE_LONG = 2;
	
	/** Float返却パターン.  **/
	public static final int CONVERT_TYPE_FLOAT = 3;
	
	/** Double返却パターン.  **/
	public static final int CONVERT_TYPE_DOUBLE = 4;
	
	/** InetAddress返却パターン.  **/
	public static final int CONVERT_TYPE_IP_ADDR = 5;
	
	/**
	 * 指定引数が存在するかチェック.
	 * 
	 * @param target ターゲットが設定されます.
	 * @param args get&lt;引数&gt;呼び出しで定義された
	 * 				起動引数が設定されます.
	 * @return boolean [true]の場合、存在します.
	 */
	public static final boolean isArgs(String target, String[] args) {
		// A null, blank or empty target, or a null or empty argument array, gives false rather
		// than an exception.
		if(target == null || (target = target.trim()).length() <= 0 ||
			args == null || args.length <= 0) {
			return false;
		}
		int len = args.length;
		for(int i = 0; i < len; i ++) {
			String o = args[i];
			if(o == null) {
				continue;
			}
			o = o.trim();
			// This is a prefix match, not equality, so target "-p" also matches "-port=80".
			if(o.startsWith(target)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 定義された引数を取得.
	 * 
	 * @param target ターゲットが設定されます.
	 * @param type Getしたい、タイプを設定します.
	 * @param args get&lt;引数&gt;呼び出しで定義された 起動引数が設定されます.
	 * @return Object 対象の変数ポジションが返されます.
	 * 			[String, Integer, Long, Float, Double, InetAddress]
	 * @exception Exception
	 */
	public static final Object getArgs(String target, int type, String[] args)
		throws Exception {
		if(target == null || (target = target.trim()).length() <= 0 ||
			args == null || args.length <= 0) {
			return null;
		}
		int len = args.length;
		for(int i = 0; i < len; i ++) {
			String o = args[i];
			if(o == null) {
				continue;
			}
			o = o.trim();
			if(o.startsWith(target)) {
				// Only the text after the prefix is converted, so "-p8080" with target "-p" and
				// CONVERT_TYPE_INTEGER yields 8080. A value that does not parse makes the wrapper
				// constructor throw NumberFormatException out of this method.
				o = o.substring(target.length());
				switch(type) {
				case CONVERT_TYPE_STRING:
					return o;
				case CONVERT_TYPE_INTEGER:
					return new Integer(o);
				case CONVERT_TYPE_LONG:
					return new Long(o);
				case CONVERT_TYPE_FLOAT:
					return new Float(o);
				case CONVERT_TYPE_DOUBLE:
					return new Double(o);
				case CONVERT_TYPE_IP_ADDR:
					return InetAddress.getByName(o);
				// Unknown type codes fall back to the raw string.
				default:
					return o;
				}
			}
		}
		return null;
	}
	
	/**
	 * ファイル名に対して拡張子を変更。
	 * 
	 * @param name
	 *            対象のファイル名を設定します.
	 * @param cpls
	 *            拡張子("." 付きでも可)を設定します.
	 * @return String 拡張子を変更したファイル名が返されます. nameが不正の場合はnull.
	 */
	public static final String changePlus(String name,
			String cpls) {
		if(name == null || (name = name.trim()).length() <= 0) {
			return null;
		}
		
		// A null or blank extension leaves just the trailing dot, so "a.txt" becomes "a.".
		if(cpls == null || (cpls = cpls.trim()).length() <= 0) {
			cpls = "";
		} else if(cpls.startsWith(".")) {
			cpls = cpls.substring(1).trim();
		}
		
		int p = name.lastIndexOf("\\");
		int p2 = name.lastIndexOf("/");
		// p ends up at the last separator of either style, so a dot counts as an extension only
		// inside the final path segment: "dir.v1/file" becomes "dir.v1/file.txt", while "a.b.c"
		// becomes "a.b.txt".
		if(p < p2) {
			p = p2;
		}
		p2 = name.lastIndexOf(".");
		if(p < p2) {
			name = name.substring(0, p2);
		}
		return new StringBuilder(name).append(".").append(cpls).toString();
	}
}
