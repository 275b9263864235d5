package org.seltanex.seabass.net;

/**
 * ネットワーク例外.
 */
public class NioException extends RuntimeException {
	/**
	 * Unchecked, so callers need not declare it; NioNotConnectException extends it for lost
	 * connections.
	 */
	private static final long serialVersionUID = -4415796479448117003L;

	/** コンストラクタ. **/
	public NioException() {
		super();
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param message
	 *            エラーメッセージを出力します.
	 */
	public NioException(final String message) {
		super(message);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param e
	 *            エラーの元情報です.
	 */
	public NioException(final Exception e) {
		super(e);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param message
	 *            エラーメッセージを出力します.
	 * @param e
	 *            エラーの元情報です.
	 */
	public NioException(final String message, final Exception e) {
		super(message, e);
	}
}
