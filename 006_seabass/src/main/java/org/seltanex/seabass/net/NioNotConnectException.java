package org.seltanex.seabass.net;

/**
 * コネクションが失われた時に発生する例外.
 */
public class NioNotConnectException extends NioException {
	/**
	 * Handlers that catch NioException also catch this; ConnectionInfoImpl throws it once its
	 * element has been released.
	 */
	private static final long serialVersionUID = -1549835474237510842L;

	/** コンストラクタ. **/
	public NioNotConnectException() {
		super();
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param message
	 *            エラーメッセージを出力します.
	 */
	public NioNotConnectException(final String message) {
		super(message);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param e
	 *            エラーの元情報です.
	 */
	public NioNotConnectException(final Exception e) {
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
	public NioNotConnectException(final String message, final Exception e) {
		super(message, e);
	}
}
