package org.seltanex.dao;

/**
 * 楽観ロック失敗時の例外.
 */
public class OptimisticLockException extends SeltanexDaoException {
	/** シリアルID. */
	private static final long serialVersionUID = 4326422624509864527L;

	/**
	 * コンストラクタ.
	 */
	public OptimisticLockException() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param message
	 */
	public OptimisticLockException(String message) {
		// Handlers for SeltanexDaoException also catch this, so catch it first when it must be
		// told apart.
		super(message);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param e
	 */
	public OptimisticLockException(Exception e) {
		super(e);
	}

}
