/*
 * Reads one environment variable by running an echo command in a child process and returning the
 * first line it prints, using cmd or /bin/sh depending on the code Os reports. Names are trimmed
 * and blank names are rejected. A name containing characters that the chosen shell treats
 * specially gets null without any process being run.
 */
package org.seltanex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 環境変数取得.
 */
public abstract class EnvName {
	/**
	 * Private constructor on an abstract class, so only the static methods are used.
	 */
	private EnvName() {
	}

	/**
	 * 環境変数を取得します.
	 * 
	 * @param name
	 *            環境名を設定します.
	 * @return String 環境変数が返されます. 設定してない場合は null.
	 * @exception Exception
	 *                例外.
	 */
	public static final String getEnv(String name) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// OS codes 1 and 66 use the /bin/sh path and 33 the cmd path; any other code falls through
		// to the IOException.
		switch (Os.getInstance().getOS()) {
		case 1:
			return getEnvUnix(name);
		case 66:
			return getEnvUnix(name);
		case 33:
			return getEnvNt(name);
		default:
			break;
		}
		throw new IOException("実行中のOSでは利用できません");
	}

	/**
	 * DOS環境変数を取得します.
	 * 
	 * @param name
	 *            対象の環境名を設定します.
	 * @return String 環境変数が返されます. 設定してない場合は null.
	 * @exception Exception
	 *                例外.
	 */
	private static final String getEnvNt(String name) throws Exception {
		// コマンドとして解釈される文字を含む名前は扱わない.
		if (name.matches(".*[&|<>^%\"\\r\\n].*")) {
			return null;
		}
		String s;
		String ret = null;
		String[] cmd = new String[] { "cmd", "/c", "echo %" + name + "%" };
		RunProcess runProc = new RunProcess(cmd);
		try {
			runProc.execution();
			BufferedReader reader = new BufferedReader(new InputStreamReader(runProc.success()));
			s = reader.readLine();
			// cmd leaves %name% unexpanded when the variable is not defined, so getting that
			// literal text back is treated as unset.
			if (s != null && !s.equals("%" + name + "%")) {
				ret = s;
			}
			// The process is waited for only after its first line has been read, and the finally
			// block destroys it even if reading throws.
			runProc.waitFor();
		} finally {
			runProc.destroy();
		}
		return ret;
	}

	/**
	 * Linux環境の環境変数を取得します.
	 * 
	 * @param name
	 *            対象の環境名を設定します.
	 * @return String 環境変数が返されます. 設定してない場合は null.
	 * @exception Exception
	 *                例外.
	 */
	private static final String getEnvUnix(String name) throws Exception {
		// シェル変数名として正しくない名前は扱わない.
		if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			return null;
		}
		String s;
		String ret = null;
		String[] cmd = new String[] { "/bin/sh", "-c", "/bin/echo ${" + name + "}" };
		RunProcess runProc = new RunProcess(cmd);
		try {
			runProc.execution();
			BufferedReader reader = new BufferedReader(new InputStreamReader(runProc.success()));
			s = reader.readLine();
			if (s != null) {
				ret = s;
			}
			runProc.waitFor();
		} finally {
			runProc.destroy();
		}
		return ret;
	}

	/**
	 * endlessでテストします.
	 * 
	 * @param args
	 *            引数が設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public static final void main(String[] args) throws Exception {
		// テスト用.
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		String name;
		while (true) {
			System.out.print("env>");
			// Loops until standard input ends; blank lines are skipped without calling getEnv.
			if ((name = r.readLine()) == null) {
				break;
			} else if ((name = name.trim()).length() <= 0) {
				continue;
			}
			System.out.println("[" + name + "]:" + getEnv(name));
		}
	}
}
