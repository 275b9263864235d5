package org.seltanex;

import java.util.Date;

/**
 * JavaScriptのDateと同様の操作(月は0から、getDayは0が日曜日、範囲外の値は繰り上げ)を行う日付.
 *
 */
public class JDate extends Date {
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ.
	 * @param time ミリ秒.
	 */
	public JDate(long time) {
		super(time);
	}

	/**
	 * 西暦年を取得.
	 * @return int 西暦年.
	 */
	public int getFullYear() {
		// getYear counts years from 1900, so adding 1900 gives the full year.
		return getYear() + 1900;
	}
}
