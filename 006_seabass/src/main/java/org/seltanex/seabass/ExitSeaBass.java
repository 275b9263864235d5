package org.seltanex.seabass;

/**
 * スクリプト終了例外.
 * <p>
 * スクリプトから投げられると実行を終了し、評価結果として返されます.
 * 終了コードは[exit-script][@forward path][@redirect url][errorNNN]などです.
 * </p>
 */
public class ExitSeaBass extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** 終了コード. **/
	private final String exitCode;

	/**
	 * コンストラクタ.
	 *
	 * @param exitCode
	 *            終了コードを設定します.
	 */
	public ExitSeaBass(String exitCode) {
		// The exit code is also the message, so it shows in getMessage and stack traces.
		super(exitCode);
		this.exitCode = exitCode;
	}

	/**
	 * 終了コードを取得.
	 *
	 * @return String 終了コードが返されます.
	 */
	public String getExitCode() {
		return exitCode;
	}
}
