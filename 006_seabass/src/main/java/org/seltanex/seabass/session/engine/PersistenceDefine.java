package org.seltanex.seabass.session.engine;

/**
 * 永続化セッションエンジン定数定義.
 */
public abstract class PersistenceDefine {

	/**
	 * コンストラクタ.
	 */
	private PersistenceDefine() {
	}

	/** セッションキー長. **/
	public static final int SESSION_KEY_LENGTH = 63;

}
