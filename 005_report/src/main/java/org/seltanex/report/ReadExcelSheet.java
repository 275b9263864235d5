package org.seltanex.report;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * シートの内容を読み取るクラス.
 */
public class ReadExcelSheet {

	// コンストラクタ.
	private ReadExcelSheet(){}

	// エクセルシート.
	private ExcelSheet sheet = null;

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

	/**
	 * [生成]ファイルからエクセル読み込み.
	 *
	 * @param name
	 * @param sheetName
	 * @return
	 * @throws Exception
	 */
	public final static ReadExcelSheet read(String name, String sheetName) throws Exception {
		ReadExcelSheet ret = null;
		ret = new ReadExcelSheet();
		ret.open(name, sheetName);
		return ret;
	}

	/**
	 * [生成]Streamからエクセル読み込み.
	 *
	 * @param in
	 * @param sheetName
	 * @return
	 * @throws Exception
	 */
	public final static ReadExcelSheet readStream(InputStream in, String sheetName) throws Exception {
		ReadExcelSheet ret = null;
		ret = new ReadExcelSheet();
		ret.open(in, sheetName);
		return ret;
	}

	/**
	 * [生成]バイナリからエクセル読み込み.
	 *
	 * @param binary
	 * @param sheetName
	 * @return
	 * @throws Exception
	 */
	public final static ReadExcelSheet readBinary(byte[] binary, String sheetName) throws Exception {
		ReadExcelSheet ret = null;
		ret = new ReadExcelSheet();
		ret.open(binary, sheetName);
		return ret;
	}

	/**
	 * オブジェクト破棄.
	 */
	@Override
	protected void finalize() throws Exception {
		close();
	}

	/**
	 * ファイルを読み込む.
	 *
	 * @param name
	 * @param sheetName
	 * @throws Exception
	 */
	public void open(String name, String sheetName) throws Exception {
		// Reuses the existing ExcelSheet when one is already held, so calling open again swaps the
		// workbook in place instead of allocating a new wrapper.
		if(sheet == null) {
			sheet = new ExcelSheet(name, sheetName);
		} else {
			sheet.open(name, sheetName);
		}
	}

	/**
	 * Stream情報を読み込む.
	 *
	 * @param in
	 * @param sheetName
	 * @throws Exception
	 */
	public void open(InputStream in, String sheetName) throws Exception {
		if(sheet == null) {
			sheet = new ExcelSheet(in, sheetName);
		} else {
			sheet.open(in, sheetName);
		}
	}

	/**
	 * バイナリ情報を読み込む.
	 *
	 * @param binary
	 * @param sheetName
	 * @throws Exception
	 */
	public void open(byte[] binary, String sheetName) throws Exception {
		if(sheet == null) {
			sheet = new ExcelSheet(binary, sheetName);
		} else {
			sheet.open(binary, sheetName);
		}
	}

	/**
	 * 閉じる.
	 */
	public void close() {
		// Safe to call more than once: after the first call sheet is null, so destroy runs only
		// once and later getters see the closed state.
		if(sheet != null) {
			sheet.destroy();
		}
		sheet = null;
	}

	/**
	 * セル情報を取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 * @throws Exception
	 */
	public Object getCell(final int x, final int y) throws Exception {
		// 既に閉じている場合.
		if(sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// Callers pass 1-based column and row; ExcelSheet takes 0-based, so getCell(1, 1) reads
		// the cell at (0, 0).
		return sheet.getCell(x - 1, y - 1);
	}

	/**
	 * セル情報を取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 * @throws Exception
	 */
	public Object getCell(final String x, final int y) throws Exception {
		// 既に閉じている場合.
		if(sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// Only the row is shifted here; the column letters are handed to ExcelSheet unchanged for
		// it to convert.
		return sheet.getCell(x, y - 1);
	}

	/**
	 * セルタイプを取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public int getCellType(final int x, final int y) {
		// 既に閉じている場合.
		if(sheet == null) {
			// A closed sheet gives -1 rather than an exception, a value outside
			// CELL_BLANK..CELL_DATE that callers must check for.
			return -1;
		}
		return sheet.getCellType(x - 1, y - 1);
	}

	/**
	 * セルタイプを取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public int getCellType(final String x, final int y) {
		// 既に閉じている場合.
		if(sheet == null) {
			return -1;
		}
		return sheet.getCellType(x, y - 1);
	}

	/**
	 * セルスタイル情報を取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 * @throws Exception
	 */
	public HSSFCellStyle getCellStyle(final int x, final int y) throws Exception {
		// 既に閉じている場合.
		if(sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// Same 1-based to 0-based shift as getCell on both axes.
		return sheet.getCellStyle(x - 1, y - 1);
	}

	/**
	 * セルスタイル情報を取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 * @throws Exception
	 */
	public HSSFCellStyle getCellStyle(final String x, final int y) throws Exception {
		// 既に閉じている場合.
		if(sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.getCellStyle(x, y - 1);
	}

	/**
	 * 指定セルがロックされているかチェック.
	 *
	 * @param x
	 * @param y
	 * @return
	 * @throws Exception
	 */
	public boolean isCellLock(final int x, final int y) throws Exception {
		// 既に閉じている場合.
		if(sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.isCellLock(x - 1, y - 1);
	}

	/**
	 * 指定セルがロックされているかチェック.
	 *
	 * @param x
	 * @param y
	 * @return
	 * @throws Exception
	 */
	public boolean isCellLock(final String x, final int y) throws Exception {
		// 既に閉じている場合.
		if(sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.isCellLock(x, y - 1);
	}

	/**
	 * シートがロックされているかチェック.
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean isLock() throws Exception {
		// 既に閉じている場合.
		if(sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.isLock();
	}

	/**
	 * 有効かチェック.
	 *
	 * @return
	 */
	public boolean isUse() {
		// Requires both a live wrapper and ExcelSheet reporting itself usable; a closed reader is
		// never usable.
		if(sheet != null && sheet.isUse()) {
			return true;
		}
		return false;
	}
}
