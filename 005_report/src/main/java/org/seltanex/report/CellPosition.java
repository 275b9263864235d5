/*
 * Describes one output cell of a report: a column x and row y (both -1 until set), a name, an
 * optional style name and an optional template etc. The class writes nothing to a sheet itself;
 * callers read the coordinates and pass each value through output to get the text to place there.
 */
package org.seltanex.report;

import org.seltanex.util.StringUtil;

/**
 * Excel位置定義.
 *
 */
public class CellPosition {
	private int x = -1;
	private int y = -1;
	private String name = null;
	private String cellStyleName = null;
	private String etc = null;

	/**
	 * コンストラクタ.
	 */
	public CellPosition() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param x
	 * @param y
	 * @param name
	 */
	protected CellPosition(final int x, final int y, final String name) {
		this.x = x;
		this.y = y;
		this.name = name;
		this.cellStyleName = null;
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param x
	 * @param y
	 * @param name
	 * @param etc
	 */
	protected CellPosition(final int x, final int y, final String name, final String etc) {
		// Only this constructor sets etc, and there is no setter for it, so output returns the
		// bare text for objects built any other way.
		this.x = x;
		this.y = y;
		this.name = name;
		this.etc = etc;
		this.cellStyleName = null;
	}

	/**
	 * コピー処理.
	 * 
	 * @return
	 */
	public CellPosition copy() {
		final CellPosition ret = new CellPosition();
		ret.x = x;
		ret.y = y;
		ret.name = name;
		ret.etc = etc;
		ret.cellStyleName = cellStyleName;
		return ret;
	}

	/**
	 * 文字データを出力.
	 * 
	 * @param value
	 * @return
	 */
	public String output(final Object value) {
		// A null value yields an empty string without consulting etc.
		if (value == null) {
			return "";
		}
		final String s = value.toString();
		if (etc != null) {
			// With name total the marker is _${total}$_; the result comes from
			// StringUtil.changeString given etc, that marker and the value's text.
			return StringUtil.changeString(etc, new StringBuilder("_${").append(name).append("}$_").toString(), s);
		}
		return s;
	}

	public String getCellStyleName() {
		return cellStyleName;
	}

	public void setCellStyleName(final String cellStyleName) {
		this.cellStyleName = cellStyleName;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getX() {
		return x;
	}

	public void setX(final int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(final int y) {
		this.y = y;
	}

	@Override
	public String toString() {
		return "{name:" + name + ", x:" + x + ", y:" + y + ", etc:" + etc + ", cellStyleName:" + cellStyleName + "} ";
	}
}
