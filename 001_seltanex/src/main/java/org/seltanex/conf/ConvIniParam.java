package org.seltanex.conf;

import java.net.InetAddress;

/**
 * iniパラメータ変換.
 * 
 * 未設定・不正な値の場合は、0 / false / null が返されます.
 * 
 */
public final class ConvIniParam {

	/** コンストラクタ. **/
	private ConvIniParam() {
	}

	// 前後の空白を除去し、空の場合はnullを返す.
	private static final String trim(String s) {
		// The assignment keeps the trimmed text, and blank or whitespace-only input becomes null.
		if (s == null || (s = s.trim()).length() <= 0) {
			return null;
		}
		return s;
	}

	/**
	 * boolean変換.
	 * 
	 * @param s
	 *            対象の文字列を設定します.
	 * @return boolean "true"の場合[true]が返されます.
	 */
	public static final boolean getBoolean(String s) {
		// parseBoolean ignores case and returns false for null, so blank input gives false.
		return Boolean.parseBoolean(trim(s));
	}

	/**
	 * int変換.
	 * 
	 * @param s
	 *            対象の文字列を設定します.
	 * @return int 変換結果が返されます.
	 */
	public static final int getInt(String s) {
		try {
			// A null from trim makes parseInt throw, so blank, malformed and out-of-range input
			// all give 0.
			return Integer.parseInt(trim(s));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * long変換.
	 * 
	 * @param s
	 *            対象の文字列を設定します.
	 * @return long 変換結果が返されます.
	 */
	public static final long getLong(String s) {
		try {
			return Long.parseLong(trim(s));
		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * double変換.
	 * 
	 * @param s
	 *            対象の文字列を設定します.
	 * @return double 変換結果が返されます.
	 */
	public static final double getDouble(String s) {
		try {
			return Double.parseDouble(trim(s));
		} catch (Exception e) {
			return 0d;
		}
	}

	/**
	 * InetAddress変換.
	 * 
	 * @param s
	 *            対象の文字列を設定します.
	 * @return InetAddress 変換結果が返されます.
	 */
	public static final InetAddress getInetAddress(String s) {
		// Checked first because getByName would return the loopback address for blank input.
		if ((s = trim(s)) == null) {
			return null;
		}
		try {
			// A host name may need a DNS lookup, and a name that cannot be resolved gives null.
			return InetAddress.getByName(s);
		} catch (Exception e) {
			return null;
		}
	}
}
