package org.seltanex.seabass.startjava;

/**
 * Java実行プログラムインターフェース.
 *
 *
 */
public interface StartupJava {

	/**
	 * Java実行名.
	 *
	 * @return
	 */
	public String getName();

	/**
	 * 処理開始.
	 *
	 * @throws Exception
	 */
	public void startup()
		throws Exception;

	/**
	 * 処理終了.
	 *
	 * @throws Exception
	 */
	public void destroy()
		throws Exception;
}
