package org.seltanex.seabass.httpd.engine.script;

/**
 * 連結スクリプト内の行範囲と元ソース名.
 *
 */
public class SrcScriptList {
	/** ソース名. **/
	private final String name;

	/** 開始位置(この行の次から対象ソース). **/
	private final int start;

	/** 行数. **/
	private final int length;

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            ソース名を設定します.
	 * @param start
	 *            連結スクリプト上の開始位置を設定します.
	 * @param length
	 *            行数を設定します.
	 */
	public SrcScriptList(String name, int start, int length) {
		this.name = name;
		this.start = start;
		this.length = length;
	}

	/**
	 * ソース名を取得.
	 *
	 * @return String ソース名が返されます.
	 */
	public String getName() {
		return name;
	}

	/**
	 * 開始位置を取得.
	 *
	 * @return int 開始位置が返されます.
	 */
	public int getStart() {
		return start;
	}

	/**
	 * 終了行を取得.
	 *
	 * @return int 終了行が返されます.
	 */
	public int getEnd() {
		return start + length;
	}

	/**
	 * 行数を取得.
	 *
	 * @return int 行数が返されます.
	 */
	public int getLength() {
		return length;
	}
}
