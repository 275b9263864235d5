package org.seltanex.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * 外部プロセス実行.
 *
 */
public class RunProcess {
	private final String[] cmd;
	private Process process = null;

	/**
	 * コンストラクタ.
	 * @param cmd 実行コマンド.
	 */
	public RunProcess(String[] cmd) {
		this.cmd = cmd;
	}

	/**
	 * プロセスを実行(エラー出力は破棄されます).
	 * @exception IOException 例外.
	 */
	public void execution() throws IOException {
		// stderr is discarded, so only stdout has to be read to keep the child from blocking.
		process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}

	/**
	 * プロセスの標準出力を取得.
	 * @return InputStream 標準出力.
	 */
	public InputStream success() {
		// Valid only after execution(). Before that, and after destroy, process is null.
		return process.getInputStream();
	}

	/**
	 * プロセスの終了を待つ.
	 * @return int 終了コード.
	 * @exception InterruptedException 例外.
	 */
	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}

	/**
	 * プロセスを破棄.
	 */
	public void destroy() {
		if (process != null) {
			process.destroy();
			// Cleared so a second destroy does nothing. success and waitFor then need a new
			// execution.
			process = null;
		}
	}
}
