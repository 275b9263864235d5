package org.seltanex.seabass;

/**
 * スクリプト実行モード.
 * <p>
 * complie() はコンパイル(最適化レベル0)、optimize() は最適化(レベル9)で
 * スクリプトを実行させます.
 * </p>
 */
public class SeaBassMode {

	/** シングルトン. **/
	private static final SeaBassMode SNGL = new SeaBassMode();

	/** 最適化モード. **/
	private volatile boolean optimize = false;

	/** コンストラクタ. **/
	private SeaBassMode() {
	}

	/**
	 * インスタンスを取得.
	 *
	 * @return SeaBassMode インスタンスが返されます.
	 */
	public static final SeaBassMode getInstance() {
		// One process-wide setting; enter reads it each time, so a change affects only Contexts
		// entered afterwards.
		return SNGL;
	}

	/**
	 * コンパイルモードに設定.
	 */
	public void complie() {
		optimize = false;
	}

	/**
	 * 最適化モードに設定.
	 */
	public void optimize() {
		optimize = true;
	}

	/**
	 * 最適化モードかチェック.
	 *
	 * @return boolean [true]の場合、最適化モードです.
	 */
	public boolean isOptimize() {
		return optimize;
	}
}
