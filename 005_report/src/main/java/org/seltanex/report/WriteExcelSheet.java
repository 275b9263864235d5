package org.seltanex.report;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * エクセルセルのシート情報を書き込み用のラッピングクラス.
 * 
 */
public class WriteExcelSheet {

	/**
	 * エクセル用のシート情報を操作する.
	 * 
	 */
	private WriteExcelSheet() {
	}

	/** セルシートの情報. **/
	private ExcelSheet sheet = null;

	/** セル情報が空白. **/
	public static final int CELL_BLANK = 0;

	/** セル情報が数値. **/
	public static final int CELL_NUMBER = 1;

	/** セル情報が文字列. **/
	public static final int CELL_STRING = 2;

	/** セル情報がブール値. **/
	public static final int CELL_BOOLEAN = 3;

	/** セル情報が日付. **/
	public static final int CELL_DATE = 4;

	/**
	 * エクセルセルファイルを読み込む.
	 * 
	 * @param name
	 *            読み取るエクセルファイル名。
	 * @param sheetName
	 *            読み取る対象のシート名を設定します.
	 *            nullを設定した場合は、シート[0]が実行されます.
	 * @return WriteExcelSheet 読み取ったエクセルシートが返されます.
	 *         読み込みに失敗した場合は、nullが返されます.
	 * @exception Exception
	 *                実行例外.
	 */
	public static final WriteExcelSheet read(String name, String sheetName)
			throws Exception {
		// Any exception from open is swallowed and turned into a null return, so callers must
		// check for null rather than catch; nothing is actually thrown despite the declared
		// Exception.
		WriteExcelSheet ret = null;
		try {
			ret = new WriteExcelSheet();
			ret.open(name, sheetName);
		} catch (Exception e) {
			// The partly built instance is dropped without close, and the cause of the failure is
			// not passed on.
			ret = null;
		}
		return ret;
	}

	/**
	 * エクセルセルファイルを読み込む.
	 * 
	 * @param in
	 *            読み取るエクセルファイルの入力ストリームを設定する.
	 * @param sheetName
	 *            読み取る対象のシート名を設定します.
	 *            nullを設定した場合は、シート[0]が実行されます.
	 * @return WriteExcelSheet 読み取ったエクセルシートが返されます.
	 *         読み込みに失敗した場合は、nullが返されます.
	 * @exception Exception
	 *                実行例外.
	 */
	public static final WriteExcelSheet readStream(InputStream in,
			String sheetName) throws Exception {
		// Same contract as read: a failed open yields null, never an exception.
		WriteExcelSheet ret = null;
		try {
			ret = new WriteExcelSheet();
			ret.open(in, sheetName);
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * エクセルセルファイルを読み込む.
	 * 
	 * @param binary
	 *            読み取るエクセルファイルのバイナリを設定する.
	 * @param sheetName
	 *            読み取る対象のシート名を設定します.
	 *            nullを設定した場合は、シート[0]が実行されます.
	 * @return WriteExcelSheet 読み取ったエクセルシートが返されます.
	 *         読み込みに失敗した場合は、nullが返されます.
	 * @exception Exception
	 *                実行例外.
	 */
	public static final WriteExcelSheet readBinary(byte[] binary,
			String sheetName) throws Exception {
		// Same contract as read: a failed open yields null, never an exception.
		WriteExcelSheet ret = null;
		try {
			ret = new WriteExcelSheet();
			ret.open(binary, sheetName);
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Finalize処理.
	 * 
	 * @exception Exception
	 *                例外.
	 */
	@Override
	protected void finalize() throws Exception {
		// Runs close when the object is collected; close tolerates an already closed sheet, so an
		// earlier explicit close is harmless here.
		close();
	}

	/**
	 * ファイルを開く.
	 * 
	 * @param name
	 *            読み取るエクセルファイルを設定する.
	 * @param sheetName
	 *            読み取る対象のシート名を設定します.
	 *            nullを設定した場合は、シート[0]が実行されます.
	 * @exception Exception
	 *                実行例外.
	 */
	public void open(String name, String sheetName) throws Exception {
		// A closed or new wrapper has no sheet, so one is built; an open wrapper reuses its
		// ExcelSheet and reopens it on the new source.
		if (sheet == null) {
			sheet = new ExcelSheet(name, sheetName);
		} else {
			sheet.open(name, sheetName);
		}
	}

	/**
	 * ストリームを開く.
	 * 
	 * @param in
	 *            読み込むエクセルファイルの入力ストリームを設定する.
	 * @param sheetName
	 *            読み取る対象のシート名を設定します.
	 *            nullを設定した場合は、シート[0]が実行されます.
	 * @exception Exception
	 *                実行例外.
	 */
	public void open(InputStream in, String sheetName) throws Exception {
		// Same reuse rule as the file name variant: build on first open or after close, otherwise
		// reopen in place.
		if (sheet == null) {
			sheet = new ExcelSheet(in, sheetName);
		} else {
			sheet.open(in, sheetName);
		}
	}

	/**
	 * バイナリを開く.
	 * 
	 * @param buffers
	 *            バイナリー.
	 * @param sheetName
	 *            読み取る対象のシート名を設定します.
	 *            nullを設定した場合は、シート[0]が実行されます.
	 * @exception Exception
	 *                実行例外.
	 */
	public void open(byte[] buffers, String sheetName) throws Exception {
		// Same reuse rule as the other open variants, with the byte array as the source.
		if (sheet == null) {
			sheet = new ExcelSheet(buffers, sheetName);
		} else {
			sheet.open(buffers, sheetName);
		}
	}

	/**
	 * ファイルを閉じる.
	 * 
	 */
	public void close() {
		// Safe to call twice: the null check skips destroy on an already closed wrapper.
		if (sheet != null) {
			sheet.destroy();
		}
		// Clearing the field is what marks the wrapper as closed; every accessor that guards on
		// null throws IOException from then on, and the next open builds a fresh sheet.
		sheet = null;
	}

	/**
	 * ファイル出力を行う.
	 * 
	 * @param name
	 *            出力ファイルのパス情報を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void output(String name) throws Exception {
		// This guard recurs in every accessor below; only getCellType and isUse report a closed
		// sheet by return value instead of throwing.
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		sheet.output(name);
	}

	/**
	 * エクセル情報のバイナリを取得.
	 * 
	 * @return byte[] バイナリが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public byte[] getBytes() throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.getBytes();
	}

	/**
	 * セルに設定.
	 * 
	 * @param x
	 *            横座標(1からの値が設定されます).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @param data
	 *            データを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void setCell(int x, int y, Object data) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// Public coordinates are 1-based and ExcelSheet takes 0-based ones, so both are shifted by
		// one; for example x=1, y=3 reaches the sheet as (0, 2). A 0 argument reaches it as -1.
		sheet.setCell(x - 1, y - 1, data);
	}

	/**
	 * セルに設定.
	 * 
	 * @param x
	 *            横座標(A1の形式で設定します).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @param data
	 *            データを設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void setCell(String x, int y, Object data) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// With an A1-style column the string is passed through unchanged and only the row is
		// shifted; for example ("B", 5) becomes ("B", 4).
		sheet.setCell(x, y - 1, data);
	}

	/**
	 * 行を上に押し出す.
	 * 
	 * @param y
	 *            処理開始の行を設定します.
	 * @param len
	 *            押し出す行数を設定します.
	 * @exception Exception
	 *                例外.
	 */
	public void pushRow(int y, int len) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// Only the start row is shifted to 0-based; len is a count, not a coordinate, so it is
		// passed as given. For example pushRow(2, 3) calls pushRow(1, 3).
		sheet.pushRow(y - 1, len);
	}

	/**
	 * セル情報を参照.
	 * 
	 * @param x
	 *            横座標(1からの値が設定されます).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @return Object 格納されたデータが入ります.存在しない場合は、nullが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public Object getCell(int x, int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// Same 1-based to 0-based shift as setCell, so the same cell written with setCell(x, y) is
		// read back with getCell(x, y).
		return sheet.getCell(x - 1, y - 1);
	}

	/**
	 * セル情報を参照.
	 * 
	 * @param x
	 *            横座標(A1の形式で設定します).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @return Object 格納されたデータが入ります.存在しない場合は、nullが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public Object getCell(String x, int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.getCell(x, y - 1);
	}

	/**
	 * セル情報種類を取得.
	 * 
	 * @param x
	 *            横座標(1からの値が設定されます).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @return int セル情報種類が格納されます.
	 *         -1 : ファイルが閉じられている場合.
	 *         CELL_BLANK : データ無し.
	 *         CELL_NUMBER : 数値.
	 *         CELL_STRING : 文字列
	 *         CELL_BOOLEAN : 論理値.
	 */
	public int getCellType(int x, int y) {
		if (sheet == null) {
			// Returns -1 instead of throwing, which does not collide with the CELL_ constants
			// because they run from 0 to 4.
			return -1;
		}
		return sheet.getCellType(x - 1, y - 1);
	}

	/**
	 * セル情報種類を取得.
	 * 
	 * @param x
	 *            横座標(A1の形式で設定します).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @return int セル情報種類が格納されます.
	 *         -1 : ファイルが閉じられている場合.
	 *         CELL_BLANK : データ無し.
	 *         CELL_NUMBER : 数値.
	 *         CELL_STRING : 文字列
	 *         CELL_BOOLEAN : 論理値.
	 */
	public int getCellType(String x, int y) {
		if (sheet == null) {
			// Same -1 result for a closed sheet as the numeric variant.
			return -1;
		}
		return sheet.getCellType(x, y - 1);
	}

	/**
	 * セルのスタイル情報を生成.
	 * 
	 * @return HSSFCellStyle セルスタイル情報が格納されます.
	 * @exception Exception
	 *                例外.
	 */
	public HSSFCellStyle createCellStyle() throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// The style is created by the current sheet, so it should be applied through setCellStyle
		// on this same wrapper.
		return sheet.createCellStyle();
	}

	/**
	 * セルシートにスタイルを設定.
	 * 
	 * @param style
	 *            生成されたセルスタイルを設定します.
	 * @param x
	 *            横座標(1からの値が設定されます).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @exception Exception
	 *                例外.
	 */
	public void setCellStyle(HSSFCellStyle style, int x, int y)
			throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// Both coordinates are shifted to 0-based, as in setCell.
		sheet.setCellStyle(style, x - 1, y - 1);
	}

	/**
	 * セルシートにスタイルを設定.
	 * 
	 * @param style
	 *            生成されたセルスタイルを設定します.
	 * @param x
	 *            横座標(A1の形式で設定します).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @exception Exception
	 *                例外.
	 */
	public void setCellStyle(HSSFCellStyle style, String x, int y)
			throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		sheet.setCellStyle(style, x, y - 1);
	}

	/**
	 * セルシートの対象セルの情報を参照.
	 * 
	 * @param x
	 *            横座標(1からの値が設定されます).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @return HSSFCellStyle 生成されたセルスタイルが格納されています. 存在しない場合は、nullが返されます.
	 * @exception Exception
	 *                例外.
	 */
	public HSSFCellStyle getCellStyle(int x, int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.getCellStyle(x - 1, y - 1);
	}

	/**
	 * セルシートの対象セルの情報を参照.
	 * 
	 * @param x
	 *            横座標(A1の形式で設定します).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @return HSSFCellStyle 生成されたセルスタイルが格納されています. 存在しない場合は、nullが設定されます.
	 * @exception Exception
	 *                例外.
	 */
	public HSSFCellStyle getCellStyle(String x, int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.getCellStyle(x, y - 1);
	}

	/**
	 * 行を削除する.
	 * 
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @exception Exception
	 *                例外.
	 */
	public void removeRow(int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// Only the row is shifted; removeRow(1) removes the first row, index 0.
		sheet.removeRow(y - 1);
	}

	/**
	 * セルを削除.
	 * 
	 * @param x
	 *            横座標(1から始まる番号を設定します).
	 * @param y
	 *            縦座標(1から始まる番号を設定します).
	 * @exception Exception
	 *                例外.
	 */
	public void removeCell(int x, int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		sheet.removeCell(x - 1, y - 1);
	}

	/**
	 * セルを削除.
	 * 
	 * @param x
	 *            横座標(A1の形式で設定します).
	 * @param y
	 *            縦座標(1から始まる番号を設定します).
	 * @exception Exception
	 *                例外.
	 */
	public void removeCell(String x, int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		sheet.removeCell(x, y - 1);
	}

	/**
	 * セルシート上にセルのプロテクト情報を設定.
	 * 
	 * @param mode
	 *            [true]の場合はロック、[false]の場合はアンロック.
	 * @param x
	 *            横座標(1からの値が設定されます).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @exception Exception
	 *                例外.
	 */
	public void cellLock(boolean mode, int x, int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// Both coordinates are shifted to 0-based before the lock flag is stored.
		sheet.cellLock(mode, x - 1, y - 1);
	}

	/**
	 * セルシート上にセルのプロテクト情報を設定.
	 * 
	 * @param mode
	 *            [true]の場合はロック、[false]の場合はアンロック.
	 * @param x
	 *            横座標(A1の形式で設定します).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @exception Exception
	 *                例外.
	 */
	public void cellLock(boolean mode, String x, int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		sheet.cellLock(mode, x, y - 1);
	}

	/**
	 * セルシート上のセルのプロテクト状態を取得.
	 * 
	 * @param x
	 *            横座標(1からの値が設定されます).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @return boolean [true]の場合はロック、[false]の場合はアンロック.
	 * @exception Exception
	 *                例外.
	 */
	public boolean isCellLock(int x, int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.isCellLock(x - 1, y - 1);
	}

	/**
	 * セルシート上のセルのプロテクト状態を取得.
	 * 
	 * @param x
	 *            横座標(A1の形式で設定します).
	 * @param y
	 *            縦座標(1からの値が設定されます).
	 * @return boolean [true]の場合はロック、[false]の場合はアンロック.
	 * @exception Exception
	 *                例外.
	 */
	public boolean isCellLock(String x, int y) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.isCellLock(x, y - 1);
	}

	/**
	 * セルシートに何れかのセルが【ロック】されている場合に、シートに参照パスワード情報を設定します.
	 * 
	 * @param passwd
	 *            設定するパスワード情報.
	 * @exception Exception
	 *                例外.
	 */
	public void setLock(String passwd) throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		// Per the method's own comment, the password takes effect on sheets where some cell is
		// locked, so cellLock is expected to be called before this.
		sheet.setLock(passwd);
	}

	/**
	 * セルシート上にプロテクトが設定されているかチェック.
	 * 
	 * @return boolean [true]の場合は設定されている.
	 * @exception Exception
	 *                例外.
	 */
	public boolean isLock() throws Exception {
		if (sheet == null) {
			throw new IOException("ExcelSheetは既に閉じています");
		}
		return sheet.isLock();
	}

	/**
	 * セルシートが生きているかチェック.
	 * 
	 * @return boolean [true]の場合は生きています.
	 */
	public boolean isUse() {
		// A closed wrapper reports false instead of throwing, so this is the one check callers can
		// make before using any other accessor.
		if (sheet != null && sheet.isUse()) {
			return true;
		}
		return false;
	}

}
