/*
 * Converts column letters to 0-based indexes by bijective base 26, e.g. AB is (1*26+2)-1 = 27; any
 * non-letter gives -1.
 */
package org.seltanex.report;

/**
 * Excel用ユーティリティ.
 */
public class ExcelUtil {
	private ExcelUtil() {
	}

	/**
	 * アルファベットの列名を列番号(0から)に変換.
	 *
	 * "A"は0、"Z"は25、"AA"は26を返します.
	 *
	 * @param az
	 *            列名(大文字、小文字)を設定します.
	 * @return int 列番号が返されます.不正な列名の場合は-1が返されます.
	 */
	public static int getPosAz(String az) {
		if (az == null || (az = az.trim()).length() <= 0) {
			return -1;
		}
		int ret = 0;
		final int len = az.length();
		for (int i = 0; i < len; i++) {
			final char c = Character.toUpperCase(az.charAt(i));
			// Overlong names stop early with -1 once the running value passes 0xffff.
			if (c < 'A' || c > 'Z' || ret > 0xffff) {
				return -1;
			}
			ret = ret * 26 + (c - 'A' + 1);
		}
		return ret - 1;
	}
}
