package org.seltanex.util;

/**
 * ランダム処理インターフェイス.
 * 
 */
public interface BaseRandom {

	/**
	 * ランダムシードをセットします.
	 * 
	 * @param seed
	 *            ランダムシードを設定します.
	 */
	public void setSeed(long seed);

	/**
	 * ランダムを取得します.
	 * 
	 * @return int ランダムが取得されます.
	 */
	public int nextInt();
}
