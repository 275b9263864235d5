package org.seltanex.report;

/**
 * テンプレートの要素アクセッサ.
 */
public class ReportElement {
	/** 空白セル. **/
	public static final int CELL_BLANK = 0;

	/** 数値セル. **/
	public static final int CELL_NUMBER = 1;

	/** 文字列セル. **/
	public static final int CELL_STRING = 2;

	/** boolean値セル. **/
	public static final int CELL_BOOLEAN = 3;

	/** 日付値セル. **/
	public static final int CELL_DATE = 4;

	// エクセルシートクラス.
	private ExcelSheet sheet = null;

	// コンストラクタ.
	private ReportElement(){}

	/**
	 * コンストラクタ.
	 *
	 * @param sheet
	 */
	protected ReportElement(ExcelSheet sheet) {
		this.sheet = sheet;
	}

	/**
	 * セルにデータセット.
	 *
	 * @param x
	 * @param y
	 * @param data
	 * @throws Exception
	 */
	public void setCell(final int x, final int y, Object data) throws Exception  {
		// Only the row is made 0-based here; the column is passed as given, unlike ReadExcelSheet,
		// so x is already 0-based for this class.
		sheet.setCell(x, y - 1, data);
	}

	/**
	 * セルにデータセット.
	 *
	 * @param x
	 * @param y
	 * @param data
	 * @throws Exception
	 */
	public void setCell(final String x, final int y, Object data) throws Exception  {
		// The column letters are turned into a number first, and that number then follows the int
		// overload's indexing.
		setCell(ExcelUtil.getPosAz(x), y, data);
	}

	/**
	 * セルからデータ取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 * @throws Exception
	 */
	public Object getCell(final int x, final int y) throws Exception {
		return sheet.getCell(x, y - 1);
	}

	/**
	 * セルからデータ取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 * @throws Exception
	 */
	public Object getCell(final String x, final int y) throws Exception {
		return getCell(ExcelUtil.getPosAz(x), y);
	}

	/**
	 * セルタイプを取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public int getCellType(final int x, final int y) {
		return sheet.getCellType(x, y - 1);
	}

	/**
	 * セルタイプを取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public Object getCellType(final String x, final int y) {
		// Returns the boxed int from the int overload, so the result is an Integer and not a
		// primitive.
		return getCellType(ExcelUtil.getPosAz(x), y);
	}

	/**
	 * 現在選択中のシート名を取得.
	 *
	 * @return
	 */
	public String getSheetName() {
		return sheet.getSheetName();
	}

	/**
	 * ExcelSheetを取得.
	 *
	 * @return
	 */
	public ExcelSheet getExcelSheet() {
		return sheet;
	}

	/**
	 * 有効かチェック.
	 *
	 * @return
	 */
	public boolean isUse() {
		// Throws NullPointerException if built with a null sheet, since no null check is made
		// here.
		return sheet.isUse();
	}

}
