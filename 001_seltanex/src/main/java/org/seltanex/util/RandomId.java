package org.seltanex.util;

/**
 * ランダムID生成.
 * 
 */
public final class RandomId {

	/** ID用文字. **/
	private static final char[] CHARS =
		"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+-".toCharArray();

	/** コンストラクタ. **/
	private RandomId() {
	}

	/**
	 * ランダムIDを生成.
	 * 
	 * @param length
	 *            ID長を設定します.
	 * @param rand
	 *            ランダムオブジェクトを設定します.
	 * @return String ランダムIDが返されます.
	 */
	public static final String get(final int length, final BaseRandom rand) {
		final char[] ret = new char[length];
		// The unsigned shift keeps the top 6 bits, 0 to 63, so CHARS must hold exactly 64
		// characters.
		for (int i = 0; i < length; i++) {
			// 上位6bitを利用.
			ret[i] = CHARS[rand.nextInt() >>> 26];
		}
		return new String(ret);
	}
}
