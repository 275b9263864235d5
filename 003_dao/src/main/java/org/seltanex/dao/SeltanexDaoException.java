package org.seltanex.dao;

/**
 * Dao例外.
 */
public class SeltanexDaoException extends RuntimeException {
	/** シリアルID. */
	private static final long serialVersionUID = 5305984758120200280L;
	
	/**
	 * コンストラクタ.
	 */
	public SeltanexDaoException() {
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param message
	 */
	public SeltanexDaoException(String message) {
		super(message);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param e
	 */
	public SeltanexDaoException(Exception e) {
		// This exception is unchecked, so DAO methods can throw it without declaring it. This form
		// keeps the cause and takes its text as the message.
		super(e);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * @param message
	 * @param e
	 */
	public SeltanexDaoException(String message, Exception e) {
		super(message, e);
	}

}
