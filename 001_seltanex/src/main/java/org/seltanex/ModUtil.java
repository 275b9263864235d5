package org.seltanex;

/**
 * モジュールユーティリティ.
 *
 */
public final class ModUtil {
	private ModUtil() {
	}

	/** モジュールバージョン(クライアントとサーバで同一). **/
	private static final String VERSION = "1.0";

	/**
	 * モジュールバージョンを取得.
	 * @return String バージョン.
	 */
	public static final String version() {
		return VERSION;
	}

	/**
	 * パラメータ値を格納用に変換(現在はそのまま返します).
	 * @param value 対象の値.
	 * @return Object 変換された値.
	 */
	public static final Object parseValue(Object value) {
		// Returns the argument unchanged, null included.
		return value;
	}
}
