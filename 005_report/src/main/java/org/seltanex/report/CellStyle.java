/*
 * Captures a width-by-height block of cell styles from a template sheet and paints it onto other
 * sheet positions. It also keeps a cursor that steps down the sheet one block at a time. The
 * constructor reads the styles once and copy(sheet, x, y) writes them out. getNowRow, addNowRow
 * and isUnderRow track which repetition of the block is current, while insert and isInsert pass a
 * one-shot flag. After destroy the styles are gone, isUse reports false and painting throws.
 */
package org.seltanex.report;

import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * セルスタイルをグループで持つ.
 *
 */
public class CellStyle {
	private String name = null;
	private int startX = -1;
	private int startY = -1;
	private int width = -1;
	private int height = -1;
	/**
	 * Index of the current repetition of the block; getNowRow derives the row of the next one from
	 * it.
	 */
	private int nowPos = 0;
	/**
	 * Styles in row-major order, with index = row offset * width + column offset; a slot is null
	 * where the template had no row or cell.
	 */
	private HSSFCellStyle[] styles = null;
	private boolean writeByInsertFlag = false;

	/**
	 * コンストラクタ.
	 */
	private CellStyle() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @param sheet
	 * @param startXPos
	 * @param startYPos
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	protected CellStyle(String name, final HSSFSheet sheet, final int startXPos, final int startYPos,
			final int width, final int height) throws Exception {
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("セルスタイル名は不正です");
		} else if (sheet == null) {
			throw new IllegalArgumentException("(" + name + ")Excelシートは、存在しません");
		}
		// The row argument is taken as one-based: a startYPos of 1 reads sheet row 0. The shifted
		// value is what gets range-checked, reported and stored.
		final int sy = startYPos - 1;
		// Both axes must lie in 0 to 0xffff (65535); a width or height of zero passes and gives an
		// empty array.
		if (startXPos <= -1 || startXPos > 0xffff || sy <= -1 || sy > 0xffff) {
			throw new IllegalArgumentException(
					"(" + name + ")開始ポジションが不正です(startX:" + startXPos + " startY:" + sy + ")");
		} else if (width <= -1 || width > 0xffff || height <= -1 || height > 0xffff) {
			throw new IllegalArgumentException("(" + name + ")コピー範囲が不正です(width:" + width + " height:" + height + ")");
		}
		final HSSFCellStyle[] st = new HSSFCellStyle[width * height];
		int k = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// Missing rows or cells still fill a null slot so that k keeps matching i * width
				// + j; with width 3, row offset 1 and column offset 2 land at index 5.
				final HSSFRow row = sheet.getRow(sy + i);
				if (row == null) {
					st[k] = null;
					k++;
				} else {
					final HSSFCell cell = row.getCell(startXPos + j);
					if (cell == null) {
						st[k] = null;
						k++;
					} else {
						st[k] = cell.getCellStyle();
						cell.getCellStyle().cloneStyleFrom(st[k]);
						k++;
					}
				}
			}
		}
		this.name = name;
		this.styles = st;
		this.width = width;
		this.height = height;
		this.startX = startXPos;
		this.startY = sy;
		this.nowPos = 0;
		writeByInsertFlag = false;
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param name
	 * @param sheet
	 * @param startXPos
	 * @param startYPos
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	protected CellStyle(final String name, final HSSFSheet sheet, final String startXPos, final int startYPos,
			final int width, final int height) throws Exception {
		this(name, sheet, ExcelUtil.getPosAz(startXPos), startYPos, width, height);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param bean
	 * @param sheet
	 * @throws Exception
	 */
	protected CellStyle(final CellStyleBean bean, final HSSFSheet sheet) throws Exception {
		this(bean.getName(), sheet, bean.getStartX(), bean.getStartY(), bean.getWidth(), bean.getHeight());
	}

	@Override
	protected void finalize() throws Exception {
		this.destroy();
	}

	/**
	 * 破棄処理.
	 */
	protected void destroy() {
		name = null;
		width = -1;
		height = -1;
		styles = null;
		startX = -1;
		startY = -1;
		nowPos = 0;
		writeByInsertFlag = false;
	}

	/**
	 * コピー処理.
	 * 
	 * @return
	 */
	public CellStyle copy() {
		// Uses the private no-argument constructor, so no sheet is needed. The copy keeps the
		// cursor and insert flag and shares the same HSSFCellStyle objects rather than cloning
		// them.
		final CellStyle ret = new CellStyle();
		ret.name = this.name;
		ret.width = this.width;
		ret.height = this.height;
		ret.startX = this.startX;
		ret.startY = this.startY;
		ret.nowPos = this.nowPos;
		ret.writeByInsertFlag = this.writeByInsertFlag;
		if (styles != null) {
			final int len = styles.length;
			final HSSFCellStyle[] cs = new HSSFCellStyle[len];
			for (int i = 0; i < len; i++) {
				if (styles[i] == null) {
					cs[i] = null;
				} else {
					cs[i] = styles[i];
				}
			}
			ret.styles = cs;
			return ret;
		}
		ret.styles = null;
		return ret;
	}

	/**
	 * セルスタイルを再描画.
	 * 
	 * @param sheet
	 * @param startXPos
	 * @param startYPos
	 * @throws Exception
	 */
	public void copy(final HSSFSheet sheet, final String startXPos, final int startYPos) throws Exception {
		copy(sheet, ExcelUtil.getPosAz(startXPos), startYPos);
	}

	/**
	 * セルスタイルを再描画.
	 * 
	 * @param sheet
	 * @param startXPos
	 * @param startYPos
	 * @throws Exception
	 */
	public void copy(final HSSFSheet sheet, final int startXPos, final int startYPos) throws Exception {
		// A destroyed object has null styles, so painting fails here with an IOException before
		// the sheet is touched.
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if (sheet == null) {
			throw new IllegalArgumentException("Excelシートは、存在しません");
		} else if (startXPos <= -1 || startXPos > 0xffff || startYPos <= -1 || startYPos > 0xffff) {
			throw new IllegalArgumentException(
					"開始ポジションが不正です(startX:" + startXPos + " startY:" + startYPos + ")");
		}
		// Unlike the constructor, startYPos is used as a zero-based row index exactly as given,
		// with no one-row shift.
		int k = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// Null slots are skipped without creating rows or cells, so gaps in the template
				// leave the target's cells as they are; k must still advance to stay aligned.
				if (styles[k] == null) {
					k++;
					continue;
				}
				// Rows and cells are created on demand so the style can be set even on an empty
				// area.
				HSSFRow row = sheet.getRow(startYPos + i);
				if (row == null) {
					row = sheet.createRow(startYPos + i);
				}
				HSSFCell cell = row.getCell(startXPos + j);
				if (cell == null) {
					cell = row.createCell(startXPos + j);
				}
				cell.setCellStyle(styles[k++]);
			}
		}
	}

	/**
	 * セルスタイルの横幅を取得.
	 * 
	 * @return
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * セルスタイルの縦幅を取得.
	 * 
	 * @return
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * セルスタイルの開始Xポジションを取得.
	 * 
	 * @return
	 */
	public int getStartX() {
		return startX;
	}

	/**
	 * セルスタイルの開始Yポジションを取得.
	 * 
	 * @return
	 */
	public int getStartY() {
		return startY;
	}

	/**
	 * セルスタイルの開始Yポジション変更.
	 * 
	 * @param addNumber
	 *            開始Yポジションに加算する値.
	 */
	public void addStartY(final int addNumber) {
		// Moves only the block's origin and leaves nowPos alone, so getNowRow and isUnderRow shift
		// by the same amount.
		startY = startY + addNumber;
	}

	/**
	 * 名前を取得.
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 使用中かチェック.
	 * 
	 * @return
	 */
	public boolean isUse() {
		if (styles != null) {
			return true;
		}
		return false;
	}

	/**
	 * セルスタイルグループに含まれるか.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean isGroup(final String x, final int y) {
		return isGroup(ExcelUtil.getPosAz(x), y);
	}

	/**
	 * セルスタイルグループに含まれるか.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean isGroup(final int x, final int y) {
		// The range ends before startX + width and startY + height. With startX 2 and width 3,
		// columns 2 through 4 count as inside.
		if (x >= startX && x < startX + width && y >= startY && y < startY + height) {
			return true;
		}
		return false;
	}

	/**
	 * 現在取得されているセルポジション取得.
	 * 
	 * @return
	 */
	public int getNowPos() {
		return nowPos;
	}

	/**
	 * 現在取得されているセルポジション更新.
	 * 
	 * @param nowPos
	 *            を設定します.
	 */
	public void setNowPos(int nowPos) {
		this.nowPos = nowPos;
	}

	/**
	 * 現在のセルスタイルグループの行位置を取得.
	 * 
	 * 開始Yポジションから height * (nowPos + 1) 下の行を返します.
	 * 
	 * @return
	 */
	public int getNowRow() {
		// With startY 4 and height 2, nowPos 0 gives row 6, and after addNowRow nowPos 1 gives row
		// 8.
		return startY + (height * (nowPos + 1));
	}

	/**
	 * 次のセルスタイルに移動.
	 * 
	 * height分下に移動されます.
	 */
	public void addNowRow() {
		nowPos++;
	}

	/**
	 * 指定されたYポジションが、現在のセルスタイルグループの位置よりも下のY座標かチェック.
	 * 
	 * @param y
	 * @return
	 */
	public boolean isUnderRow(int y) {
		// Uses the same row as getNowRow and is inclusive: with that row at 6, a y of 6 returns
		// true and 5 returns false.
		if (startY + (height * (nowPos + 1)) <= y) {
			return true;
		}
		return false;
	}

	/**
	 * セルスタイルを挿入で書き込む.
	 */
	public void insert() {
		writeByInsertFlag = true;
	}

	/**
	 * 次のセルスタイル関係で、セルスタイルを挿入で書き込むか.
	 * 
	 * 取得後、挿入フラグはリセットされます.
	 */
	public boolean isInsert() {
		// Reading resets the flag, so a single insert call is seen by only one isInsert call.
		final boolean ret = writeByInsertFlag;
		writeByInsertFlag = false;
		return ret;
	}

	@Override
	public String toString() {
		final int len;
		// A destroyed object prints styleLength 0 and an empty list.
		if (styles == null || styles.length <= 0) {
			len = 0;
		} else {
			len = styles.length;
		}
		final StringBuilder buf = new StringBuilder();
		buf.append(" CellStyle = {");
		buf.append(" name:").append(name);
		buf.append(" startX:").append(startX);
		buf.append(" startY:").append(startY);
		buf.append(" width:").append(width);
		buf.append(" height:").append(height);
		buf.append(" nowPos:").append(nowPos);
		buf.append(" styleLength:").append(len).append("=[ ");
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				buf.append(",");
			}
			buf.append("(").append(i + 1).append("):").append(styles[i]);
		}
		buf.append("]}");
		return buf.toString();
	}
}
