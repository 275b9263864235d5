/*
 * Wraps an HSSF (.xls) workbook together with one selected sheet, and reads and writes cells of
 * that sheet by 0-based column and row; column letters are accepted through ExcelUtil.getPosAz.
 * Every open overload ends in open(InputStream), which loads the workbook and finds the sheet
 * before closing the previous one, so a failed open leaves the old state in place. After destroy
 * both fields are null, and methods needing the workbook throw IOException through check or
 * IllegalStateException through cell. getCellPositionList scans the sheet for ${name} placeholders
 * and tags each with the first style group containing it.
 */
package org.seltanex.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * エクセル(xls)のワークブックと、現在のシートを保持します.
 *
 * 座標は全て0から始まります.横座標はアルファベットの列名でも指定できます.
 */
public class ExcelSheet {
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

	// ワークブック.
	private HSSFWorkbook book = null;
	// 現在のシート.
	private HSSFSheet sheet = null;

	/**
	 * コンストラクタ(空のワークブック).
	 */
	public ExcelSheet() {
		// A new empty workbook gets one sheet with the library's default name, so the instance can
		// be used straight away.
		book = new HSSFWorkbook();
		sheet = book.createSheet();
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 *            エクセルファイル名を設定します.
	 * @param sheetName
	 *            シート名を設定します.nullの場合はシート[0]が対象です.
	 * @throws Exception
	 */
	public ExcelSheet(final String name, final String sheetName) throws Exception {
		open(name, sheetName);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param in
	 * @param sheetName
	 * @throws Exception
	 */
	public ExcelSheet(final InputStream in, final String sheetName) throws Exception {
		open(in, sheetName);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param binary
	 * @param sheetName
	 * @throws Exception
	 */
	public ExcelSheet(final byte[] binary, final String sheetName) throws Exception {
		open(binary, sheetName);
	}

	/**
	 * ファイルを開く.
	 *
	 * @param name
	 * @param sheetName
	 * @throws Exception
	 */
	public void open(final String name, final String sheetName) throws Exception {
		if (name == null || name.trim().length() <= 0) {
			throw new IllegalArgumentException("ファイル名は不正です");
		}
		// This method opened the stream, so it closes it here even when loading fails.
		final InputStream in = new FileInputStream(name.trim());
		try {
			open(in, sheetName);
		} finally {
			in.close();
		}
	}

	/**
	 * バイナリを開く.
	 *
	 * @param binary
	 * @param sheetName
	 * @throws Exception
	 */
	public void open(final byte[] binary, final String sheetName) throws Exception {
		if (binary == null || binary.length <= 0) {
			throw new IllegalArgumentException("バイナリは不正です");
		}
		open(new ByteArrayInputStream(binary), sheetName);
	}

	/**
	 * ストリームを開く.
	 *
	 * @param in
	 * @param sheetName
	 * @throws Exception
	 */
	public void open(final InputStream in, final String sheetName) throws Exception {
		if (in == null) {
			throw new IllegalArgumentException("入力ストリームは不正です");
		}
		// The workbook is loaded and its sheet found before destroy runs, so when the data cannot
		// be read or the sheet is missing, the previous workbook stays open and current.
		final HSSFWorkbook b = new HSSFWorkbook(in);
		// A null sheet name picks the first sheet; an unknown name gives null, and then the unused
		// workbook is closed before the IOException.
		final HSSFSheet s = (sheetName == null) ? b.getSheetAt(0) : b.getSheet(sheetName);
		if (s == null) {
			b.close();
			throw new IOException("指定シート[" + sheetName + "]は存在しません");
		}
		destroy();
		book = b;
		sheet = s;
	}

	/**
	 * 破棄.
	 */
	public void destroy() {
		// Errors from close are swallowed so that both fields are still cleared.
		if (book != null) {
			try {
				book.close();
			} catch (Exception e) {
			}
		}
		book = null;
		sheet = null;
	}

	/**
	 * 有効かチェック.
	 *
	 * @return
	 */
	public boolean isUse() {
		return book != null;
	}

	/**
	 * 現在のシートを取得.
	 *
	 * @return
	 */
	public HSSFSheet getSheet() {
		return sheet;
	}

	/**
	 * 現在のシート名を取得.
	 *
	 * @return
	 */
	public String getSheetName() {
		if (!isUse()) {
			return null;
		}
		return book.getSheetName(book.getSheetIndex(sheet));
	}

	/**
	 * シートを切り替え.
	 *
	 * @param name
	 * @return boolean シートが存在しない場合はfalse.
	 */
	public boolean changeSheet(final String name) throws Exception {
		check();
		// A null or unknown name leaves the current sheet unchanged.
		final HSSFSheet s = (name == null) ? null : book.getSheet(name);
		if (s == null) {
			return false;
		}
		sheet = s;
		return true;
	}

	/**
	 * シートを削除.
	 *
	 * @param name
	 * @return boolean シートが存在しない場合はfalse.
	 */
	public boolean removeSheet(final String name) throws Exception {
		check();
		final int no = (name == null) ? -1 : book.getSheetIndex(name);
		if (no <= -1) {
			return false;
		}
		// The comparison is made before removal, because afterwards the index refers to a
		// different sheet or to none.
		final boolean now = (book.getSheetAt(no) == sheet);
		book.removeSheetAt(no);
		if (now) {
			// When the current sheet is removed, the first remaining sheet becomes current, or
			// null when none is left; removing any other sheet keeps the current one.
			sheet = (book.getNumberOfSheets() > 0) ? book.getSheetAt(0) : null;
		}
		return true;
	}

	/**
	 * シートをコピー.
	 *
	 * @param name
	 *            コピー元のシート名.
	 * @param newName
	 *            新しいシート名.
	 * @return boolean コピー元が存在しないか、新しいシート名が既にある場合はfalse.
	 */
	public boolean copySheet(final String name, final String newName) throws Exception {
		check();
		final int no = (name == null) ? -1 : book.getSheetIndex(name);
		if (no <= -1 || newName == null || book.getSheetIndex(newName) != -1) {
			return false;
		}
		// cloneSheet appends the copy as the last sheet, which is why the rename uses
		// getNumberOfSheets() - 1; the current sheet does not change.
		book.cloneSheet(no);
		book.setSheetName(book.getNumberOfSheets() - 1, newName);
		return true;
	}

	/**
	 * セル情報を取得.
	 *
	 * @param x
	 * @param y
	 * @return Object String, Double, Boolean, Date. 空白の場合はnull.
	 */
	public Object getCell(final int x, final int y) throws Exception {
		final HSSFCell cell = cell(false, x, y);
		if (cell == null) {
			return null;
		}
		// A formula cell is classified by its cached result, so the value last computed by Excel
		// is returned and the formula is not evaluated here.
		CellType t = cell.getCellType();
		if (t == CellType.FORMULA) {
			t = cell.getCachedFormulaResultType();
		}
		switch (t) {
		case NUMERIC:
			// xls stores dates as numbers, so the cell's number format decides between a Date and
			// a Double; e.g. 12.5 in a plain cell comes back as a Double.
			if (DateUtil.isCellDateFormatted(cell)) {
				return cell.getDateCellValue();
			}
			return cell.getNumericCellValue();
		case STRING:
			return cell.getStringCellValue();
		case BOOLEAN:
			return cell.getBooleanCellValue();
		// Blank, error and any other types give null, the same as a missing cell.
		default:
			return null;
		}
	}

	/**
	 * セル情報を取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public Object getCell(final String x, final int y) throws Exception {
		// An invalid column name gives -1, which cell rejects with IllegalArgumentException; the
		// same holds for every String overload.
		return getCell(ExcelUtil.getPosAz(x), y);
	}

	/**
	 * セルに設定.既存のセルスタイルは保持されます.
	 *
	 * @param x
	 * @param y
	 * @param data
	 *            String, Number, Boolean, Date, Calendarを設定します.nullの場合は空白.
	 */
	public void setCell(final int x, final int y, final Object data) throws Exception {
		// The row and cell are created if missing, and only the value changes, so the cell's
		// style, including a date format, stays.
		final HSSFCell cell = cell(true, x, y);
		if (data == null) {
			cell.setBlank();
		} else if (data instanceof Number) {
			// Every Number is stored as a double, so an Integer 7 reads back as 7.0.
			cell.setCellValue(((Number) data).doubleValue());
		} else if (data instanceof Boolean) {
			cell.setCellValue((Boolean) data);
		} else if (data instanceof Date) {
			cell.setCellValue((Date) data);
		} else if (data instanceof Calendar) {
			cell.setCellValue((Calendar) data);
		} else {
			// Any other type is stored as its toString text.
			cell.setCellValue(data.toString());
		}
	}

	/**
	 * セルに設定.
	 *
	 * @param x
	 * @param y
	 * @param data
	 */
	public void setCell(final String x, final int y, final Object data) throws Exception {
		setCell(ExcelUtil.getPosAz(x), y, data);
	}

	/**
	 * セルタイプを取得.
	 *
	 * @param x
	 * @param y
	 * @return int CELL_BLANK, CELL_NUMBER, CELL_STRING, CELL_BOOLEAN, CELL_DATE.
	 */
	public int getCellType(final int x, final int y) {
		final HSSFCell cell = cell(false, x, y);
		if (cell == null) {
			return CELL_BLANK;
		}
		CellType t = cell.getCellType();
		if (t == CellType.FORMULA) {
			t = cell.getCachedFormulaResultType();
		}
		switch (t) {
		case NUMERIC:
			// The same formula and date-format rules as getCell apply, so both methods agree on
			// the kind of value.
			return DateUtil.isCellDateFormatted(cell) ? CELL_DATE : CELL_NUMBER;
		case STRING:
			return CELL_STRING;
		case BOOLEAN:
			return CELL_BOOLEAN;
		default:
			return CELL_BLANK;
		}
	}

	/**
	 * セルタイプを取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public int getCellType(final String x, final int y) {
		return getCellType(ExcelUtil.getPosAz(x), y);
	}

	/**
	 * セルスタイルを生成.
	 *
	 * @return
	 */
	public HSSFCellStyle createCellStyle() throws Exception {
		check();
		return book.createCellStyle();
	}

	/**
	 * セルスタイルを取得.
	 *
	 * @param x
	 * @param y
	 * @return HSSFCellStyle セルが存在しない場合はnull.
	 */
	public HSSFCellStyle getCellStyle(final int x, final int y) throws Exception {
		final HSSFCell cell = cell(false, x, y);
		return cell == null ? null : cell.getCellStyle();
	}

	/**
	 * セルスタイルを取得.
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public HSSFCellStyle getCellStyle(final String x, final int y) throws Exception {
		return getCellStyle(ExcelUtil.getPosAz(x), y);
	}

	/**
	 * セルスタイルを設定.
	 *
	 * @param style
	 * @param x
	 * @param y
	 */
	public void setCellStyle(final HSSFCellStyle style, final int x, final int y) throws Exception {
		if (style == null) {
			throw new IllegalArgumentException("セルスタイルは不正です");
		}
		cell(true, x, y).setCellStyle(style);
	}

	/**
	 * セルスタイルを設定.
	 *
	 * @param style
	 * @param x
	 * @param y
	 */
	public void setCellStyle(final HSSFCellStyle style, final String x, final int y) throws Exception {
		setCellStyle(style, ExcelUtil.getPosAz(x), y);
	}

	/**
	 * セルがロックされているかチェック(セルが存在しない場合はエクセルの既定でロック).
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean isCellLock(final int x, final int y) throws Exception {
		final HSSFCell cell = cell(false, x, y);
		return cell == null || cell.getCellStyle().getLocked();
	}

	/**
	 * セルがロックされているかチェック.
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean isCellLock(final String x, final int y) throws Exception {
		return isCellLock(ExcelUtil.getPosAz(x), y);
	}

	/**
	 * セルのロックを設定.
	 * セルスタイルは他のセルと共有されるので、複製したスタイルに設定します.
	 *
	 * @param mode
	 * @param x
	 * @param y
	 */
	public void cellLock(final boolean mode, final int x, final int y) throws Exception {
		// This creates the cell if it is missing, so unlocking an empty position leaves an empty
		// cell behind.
		final HSSFCell cell = cell(true, x, y);
		final HSSFCellStyle src = cell.getCellStyle();
		// No style is added when the lock already matches, so repeated calls do not grow the
		// workbook's style table.
		if (src.getLocked() == mode) {
			return;
		}
		final HSSFCellStyle st = book.createCellStyle();
		st.cloneStyleFrom(src);
		st.setLocked(mode);
		cell.setCellStyle(st);
	}

	/**
	 * セルのロックを設定.
	 *
	 * @param mode
	 * @param x
	 * @param y
	 */
	public void cellLock(final boolean mode, final String x, final int y) throws Exception {
		cellLock(mode, ExcelUtil.getPosAz(x), y);
	}

	/**
	 * シートをパスワードで保護.
	 *
	 * @param passwd
	 */
	public void setLock(final String passwd) throws Exception {
		check();
		// Only the current sheet is protected; the locked flag of each cell takes effect once
		// protection is on.
		sheet.protectSheet(passwd);
	}

	/**
	 * シートが保護されているかチェック.
	 *
	 * @return
	 */
	public boolean isLock() throws Exception {
		check();
		return sheet.getProtect();
	}

	/**
	 * 指定行に空行を挿入(以降の行は下に移動).
	 *
	 * @param y
	 * @param len
	 */
	public void pushRow(final int y, final int len) throws Exception {
		check();
		if (y < 0 || len <= 0) {
			throw new IllegalArgumentException("行位置が不正です(y:" + y + " len:" + len + ")");
		}
		final int last = sheet.getLastRowNum();
		// Nothing is shifted when y lies past the last row or the sheet has no rows, since no rows
		// sit below y; e.g. pushRow(2, 2) does nothing on rows 0..1, but on rows 0..3 it moves
		// rows 2..3 to 4..5.
		if (y <= last && sheet.getPhysicalNumberOfRows() > 0) {
			// Row heights travel with the shifted rows, and the heights of the vacated rows are
			// not reset.
			sheet.shiftRows(y, last, len, true, false);
		}
	}

	/**
	 * 指定行を削除(以降の行は上に移動).
	 *
	 * @param y
	 */
	public void removeRow(final int y) throws Exception {
		check();
		if (y < 0) {
			throw new IllegalArgumentException("行位置が不正です(y:" + y + ")");
		}
		final HSSFRow row = sheet.getRow(y);
		if (row != null) {
			// Removing the row drops its cells; the shift below then closes the gap.
			sheet.removeRow(row);
		}
		final int last = sheet.getLastRowNum();
		// Rows below y move up by one; when y is the last row or beyond, only the removal happens.
		// E.g. with rows 0..3, removeRow(2) empties row 2 and moves row 3 up to 2.
		if (y < last) {
			sheet.shiftRows(y + 1, last, -1, true, false);
		}
	}

	/**
	 * セルを削除.
	 *
	 * @param x
	 * @param y
	 */
	public void removeCell(final int x, final int y) throws Exception {
		final HSSFCell cell = cell(false, x, y);
		if (cell != null) {
			// The row itself stays even when this was its last cell.
			cell.getRow().removeCell(cell);
		}
	}

	/**
	 * セルを削除.
	 *
	 * @param x
	 * @param y
	 */
	public void removeCell(final String x, final int y) throws Exception {
		removeCell(ExcelUtil.getPosAz(x), y);
	}

	/**
	 * 現在のシートから「${変数名}」のセルを検索してセルポジションリストを生成.
	 * 変数の前後の文字列はセルポジションのetcとして保持します.
	 *
	 * @param csList
	 *            変数が含まれるセルスタイルを判別するセルスタイルリスト.
	 * @return
	 */
	public CellPositionList getCellPositionList(final CellStyleList csList) throws Exception {
		check();
		final CellPositionList ret = new CellPositionList();
		for (final Iterator rows = sheet.rowIterator(); rows.hasNext();) {
			final HSSFRow row = (HSSFRow) rows.next();
			for (final Iterator cells = row.cellIterator(); cells.hasNext();) {
				final HSSFCell cell = (HSSFCell) cells.next();
				// Only cells holding string constants are scanned; numbers, formulas and blanks
				// are skipped.
				if (cell.getCellType() != CellType.STRING) {
					continue;
				}
				final String s = cell.getStringCellValue();
				// Only the first ${...} in a cell is used; e.g. 'a ${x} b ${y}' registers x, and
				// the rest is kept in the surrounding text.
				final int b = s.indexOf("${");
				final int e = (b == -1) ? -1 : s.indexOf("}", b + 2);
				if (e == -1) {
					continue;
				}
				final String name = s.substring(b + 2, e).trim();
				if (name.length() <= 0) {
					continue;
				}
				final int x = cell.getColumnIndex();
				final int y = row.getRowNum();
				final CellPosition cp;
				// When the trimmed text is exactly the placeholder, the position has no
				// surrounding text. Otherwise the text is kept with the placeholder written as
				// _${name}$_; e.g. 'Total: ${sum} yen' gives 'Total: _${sum}$_ yen'.
				if (s.trim().length() == e - b + 1) {
					cp = new CellPosition(x, y, name);
				} else {
					cp = new CellPosition(x, y, name, new StringBuilder(s.substring(0, b))
						.append("_${").append(name).append("}$_").append(s.substring(e + 1)).toString());
				}
				if (csList != null) {
					// The first style in csList's iteration order whose group contains the cell
					// wins, and later matches are ignored.
					for (final Iterator it = csList.iterator(); it.hasNext();) {
						final CellStyle cs = csList.get((String) it.next());
						if (cs != null && cs.isGroup(x, y)) {
							cp.setCellStyleName(cs.getName());
							break;
						}
					}
				}
				// Repeated names are collected under one key in the order rows and cells are
				// visited.
				ret.put(cp);
			}
		}
		return ret;
	}

	/**
	 * エクセルのバイナリを取得.
	 *
	 * @return
	 */
	public byte[] getBytes() throws Exception {
		check();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole workbook is written, not just the current sheet.
		book.write(out);
		return out.toByteArray();
	}

	/**
	 * エクセルファイルを出力.
	 *
	 * @param name
	 */
	public void output(final String name) throws Exception {
		check();
		if (name == null || name.trim().length() <= 0) {
			throw new IllegalArgumentException("ファイル名は不正です");
		}
		// An existing file at that path is overwritten, and the stream is closed even when writing
		// fails.
		final OutputStream out = new FileOutputStream(name.trim());
		try {
			book.write(out);
		} finally {
			out.close();
		}
	}

	// 破棄チェック.
	private void check() throws IOException {
		if (!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
	}

	// セルを取得(create=trueの場合は行とセルを生成).
	private HSSFCell cell(final boolean create, final int x, final int y) {
		if (!isUse()) {
			throw new IllegalStateException("オブジェクトは既に破棄されています");
		} else if (x < 0 || x > 0xff || y < 0 || y > 0xffff) {
			throw new IllegalArgumentException("セル位置が不正です(x:" + x + " y:" + y + ")");
		}
		HSSFRow row = sheet.getRow(y);
		if (row == null) {
			// Reads never create rows or cells, so querying an empty position leaves the sheet
			// unchanged.
			if (!create) {
				return null;
			}
			row = sheet.createRow(y);
		}
		HSSFCell cell = row.getCell(x);
		if (cell == null && create) {
			cell = row.createCell(x);
		}
		return cell;
	}
}
