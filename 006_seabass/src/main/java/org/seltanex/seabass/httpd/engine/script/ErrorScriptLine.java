/*
 * Mutable pair of a script name and a line number, set through setters; line starts at 0 and name
 * at null.
 */
package org.seltanex.seabass.httpd.engine.script;

/**
 * エラー行情報.
 *
 */
public class ErrorScriptLine {
	/** 行番号. **/
	private int line;

	/** スクリプト名. **/
	private String name;

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
