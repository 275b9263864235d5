package org.seltanex.util;

import java.security.SecureRandom;

/**
 * ランダムシングルトン.
 * 
 */
public class RandSngl {

	/** シングルトンインスタンス. **/
	private static final RandSngl SNGL = new RandSngl();

	/** ランダムオブジェクト. **/
	private final SecureRandom rand = new SecureRandom();

	/** コンストラクタ. **/
	private RandSngl() {
	}

	/**
	 * インスタンスを取得.
	 * 
	 * @return RandSngl インスタンスが返されます.
	 */
	public static final RandSngl getInstance() {
		return SNGL;
	}

	/**
	 * ランダムなバイナリを取得.
	 * 
	 * @param out
	 *            ランダムなバイナリが格納されます.
	 */
	public void next(final byte[] out) {
		// One shared SecureRandom serves all callers, and SecureRandom is thread-safe.
		rand.nextBytes(out);
	}
}
