/*
 * Builds random strings from any mix of digits, upper-case and lower-case letters, using bytes
 * from the shared SecureRandom in RandSngl.
 */
package org.seltanex.util;

/**
 * ランダム文字列生成.
 * 
 */
public final class RandomUtil {

	/** 数字. **/
	private static final String NUMBER = "0123456789";

	/** 英大文字. **/
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** 英小文字. **/
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";

	/** コンストラクタ. **/
	private RandomUtil() {
	}

	/**
	 * ランダム文字列を生成.
	 * 
	 * @param length
	 *            文字列長を設定します.
	 * @param number
	 *            [true]の場合、数字を利用します.
	 * @param upper
	 *            [true]の場合、英大文字を利用します.
	 * @param lower
	 *            [true]の場合、英小文字を利用します.
	 * @return String ランダム文字列が返されます.
	 */
	public static final String randomString(final int length, final boolean number,
		final boolean upper, final boolean lower) {
		final String chars = (number ? NUMBER : "") + (upper ? UPPER : "") + (lower ? LOWER : "");
		// All flags false leave no characters to pick from.
		if (chars.length() == 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		final byte[] bin = new byte[length * 2];
		RandSngl.getInstance().next(bin);
		final int len = chars.length();
		final char[] ret = new char[length];
		for (int i = 0; i < length; i++) {
			// Two bytes per character form n in 0 to 65535.
			int n = ((bin[i * 2] & 0xff) << 8) | (bin[i * 2 + 1] & 0xff);
			// With all three sets len is 62, so n of 65535 gives 65535 % 62 = 1, the character
			// '1'.
			ret[i] = chars.charAt(n % len);
		}
		return new String(ret);
	}
}
