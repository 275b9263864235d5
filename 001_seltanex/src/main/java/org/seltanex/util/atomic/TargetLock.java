/*
 * Locks and unlocks by string name by passing the string's hashCode to a HashLock, so strings with
 * equal hash codes get the same key, and a null name is ignored by both calls.
 */
package org.seltanex.util.atomic;

import org.seltanex.util.atomic.lock.HashLock;

/**
 * ターゲット名に対するロック.
 * 
 */
public class TargetLock {
	/** ハッシュロックオブジェクト. **/
	private final HashLock hashLock = new HashLock();
	
	/**
	 * ロック.
	 * 
	 * @param code
	 *            ロックする文字列を設定します.
	 */
	public void lock(String code) {
		if (code == null) {
			return;
		}
		hashLock.lock(code.hashCode());
	}

	/**
	 * アンロック.
	 * 
	 * @param code
	 *            アンロックする文字列を設定します.
	 */
	public void unlock(String code) {
		if (code == null) {
			return;
		}
		hashLock.unlock(code.hashCode());
	}
}
