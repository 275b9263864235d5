package org.seltanex.seabass.httpd.engine.script;

import org.seltanex.util.atomic.AtomicLONG;
import org.seltanex.util.atomic.AtomicOBJECT;

/**
 * リストファイルの情報.
 */
class FileListChild {
	// リスト情報.
	private final AtomicOBJECT<String[]> list = new AtomicOBJECT<String[]>();
	// 最終アクセス日.
	private final AtomicLONG lastAccess = new AtomicLONG(-1L);

	/** コンストラクタ. **/
	public FileListChild() {
	}

	/**
	 * リスト情報を設定.
	 * 
	 * @param p
	 *            リスト情報を設定します.
	 */
	public void setList(String[] p) {
		list.set(p);
	}

	/**
	 * リストファイル一覧を取得.
	 * 
	 * @return String[] リストファイル一覧が取得されます.
	 */
	public String[] getList() {
		// Returns the stored array itself, so callers that change it change the cached list.
		return list.get();
	}

	/**
	 * 最終アクセス日を設定.
	 * 
	 * @param t
	 *            最終アクセス日を設定します.
	 */
	public void setLastAccess(long t) {
		lastAccess.set(t);
	}

	/**
	 * 最終アクセス日を取得.
	 * 
	 * @return long 最終アクセス日が取得されます.
	 */
	public long getLastAccess() {
		// Starts at -1 until access or setLastAccess is called.
		return lastAccess.get();
	}

	/**
	 * 最終アクセス日を設定.
	 * 
	 */
	public void access() {
		lastAccess.set(System.currentTimeMillis());
	}
}
