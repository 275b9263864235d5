/*
 * Process-wide switches kept as public static fields, all false until some caller assigns them.
 */
package org.seltanex.seabass.httpd;

/**
 * Httpd動作モード.
 */
public class HttpdMode {
	/** trueの場合、公開ファイルはキャッシュ無しで返す. */
	public static boolean cacheMode = false;
	/** trueの場合、起動時のコンパイルキャッシュを使わない. */
	public static boolean noNompileCache = false;
	/** HTML出力の整形. */
	public static boolean smartHtml = false;
	public static boolean tidyHtml = false;
}
