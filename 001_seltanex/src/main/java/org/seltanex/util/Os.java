package org.seltanex.util;

/**
 * 実行中のOS情報.
 *
 */
public class Os {
	/** Linux(Unix). **/
	public static final int LINUX = 1;

	/** Windows. **/
	public static final int WINDOWS = 33;

	/** その他のUnix(BSD,MacOS等). **/
	public static final int UNIX = 66;

	/** 不明なOS. **/
	public static final int UNKNOWN = -1;

	private static final Os SNGL = new Os();

	private final int os;

	private Os() {
		// Read once at class load. A missing property leaves the name empty, which gives UNKNOWN.
		String n = System.getProperty("os.name", "").toLowerCase();
		if (n.startsWith("windows")) {
			os = WINDOWS;
		} else if (n.startsWith("linux")) {
			os = LINUX;
		} else if (n.startsWith("mac") || n.indexOf("bsd") != -1 || n.startsWith("sunos")
				|| n.startsWith("solaris") || n.startsWith("aix") || n.startsWith("hp-ux")) {
			os = UNIX;
		} else {
			os = UNKNOWN;
		}
	}

	/**
	 * オブジェクトを取得.
	 * @return Os オブジェクト.
	 */
	public static final Os getInstance() {
		return SNGL;
	}

	/**
	 * OSコードを取得.
	 * @return int OSコード(1:Linux, 33:Windows, 66:その他Unix, -1:不明).
	 */
	public int getOS() {
		return os;
	}

	/**
	 * 指定OSかチェック.
	 * @param code OSコード.
	 * @return boolean 一致する場合は true.
	 */
	public boolean isOs(int code) {
		return os == code;
	}
}
