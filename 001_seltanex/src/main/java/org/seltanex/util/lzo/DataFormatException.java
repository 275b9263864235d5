package org.seltanex.util.lzo;

/**
 *
 * データフォーマット例外.
 *
 */
public class DataFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ.
	 */
	public DataFormatException() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param s
	 *            メッセージを設定します.
	 */
	public DataFormatException(String s) {
		super(s);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param code
	 *            エラーコードを設定します.
	 */
	public DataFormatException(int code) {
		// The message is built from the number, e.g. code 3 gives "error code 3".
		this("error code " + code);
	}
}
