/*
 * Drives a report template built on one ExcelSheet. Named cell styles are registered first, and
 * fix() then builds the variable-cell positions from them. After that, insertCellStyle repeats a
 * style's rows and shifts every affected position, and pushSequence writes running numbers. On the
 * first insert, copies of both lists are kept so resetCellStyle can restore the layout as it was
 * after fix. The fixFlag splits the calls into two phases: registering is refused once it is set,
 * and inserting or numbering is refused until it is set.
 */
package org.seltanex.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * テンプレートのコア部分.
 */
class ReportCore {
	// エクセルシートクラス.
	private ExcelSheet element = null;

	// ベースのセルスタイルリスト(リセット用).
	private CellStyleList srcCsList = null;

	// セルスタイルリスト.
	private CellStyleList csList = null;

	// ベースのセルポジションリスト(リセット用).
	private CellPositionList srcCpList = null;

	// セルポジションリスト.
	private CellPositionList cpList = null;

	// セルスタイルネーム管理用.
	private final Set<String> csMan = new HashSet<String>();

	// fixFlag.
	private volatile boolean fixFlag = false;

	/**
	 * コンストラクタ.
	 */
	protected ReportCore() {
		element = new ExcelSheet();
		csList = new CellStyleList();
		// The position list stays null until fix() builds it, so getCellPositionList returns null
		// before then.
		cpList = null;
	}

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 * @param sheetName
	 * @throws Exception
	 */
	protected ReportCore(String name, String sheetName) throws Exception {
		element = new ExcelSheet(name, sheetName);
		csList = new CellStyleList();
		cpList = null;
	}

	/**
	 * コンストラクタ.
	 *
	 * @param in
	 * @param sheetName
	 * @throws Exception
	 */
	protected ReportCore(InputStream in, String sheetName) throws Exception {
		element = new ExcelSheet(in, sheetName);
		csList = new CellStyleList();
		cpList = null;
	}

	/**
	 * コンストラクタ.
	 *
	 * @param binary
	 * @param sheetName
	 * @throws Exception
	 */
	protected ReportCore(byte[] binary, String sheetName) throws Exception {
		element = new ExcelSheet(binary, sheetName);
		csList = new CellStyleList();
		cpList = null;
	}

	/**
	 * コンストラクタ.
	 *
	 * @param excel
	 * @throws Exception
	 */
	protected ReportCore(ExcelSheet excel) throws Exception {
		element = excel;
		csList = new CellStyleList();
		cpList = null;
	}

	/**
	 * オブジェクト破棄.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * オブジェクト破棄.
	 */
	protected void destroy() {
		if(element != null) {
			element.destroy();
		}
		element = null;
		csList = null;
		cpList = null;
		srcCsList = null;
		srcCpList = null;
		fixFlag = true;
		csMan.clear();
	}

	/**
	 * ExcelSheetを空クリア.
	 */
	public void clearExcelSheet() {
		// Only the sheet and the name set are replaced; the style list, position list and fix
		// state are kept as they are.
		element = new ExcelSheet();
		csMan.clear();
	}

	/**
	 * リセット.
	 */
	public void resetCellStyle() {
		// Both copies exist only after an insertCellStyle has run, so before that this call does
		// nothing and fixFlag keeps its value.
		if(srcCsList != null && srcCpList != null) {
			csList = srcCsList.copy();
			cpList = srcCpList.copy();
			csMan.clear();
			fixFlag = false;
		}
	}

	/**
	 * リセット.
	 */
	public void resetFix() {
		// Only the flag is cleared; the current position list stays until the next fix() replaces
		// it.
		fixFlag = false;
	}

	/**
	 * 有効かチェック.
	 *
	 * @return
	 */
	public boolean isUse() {
		if(element != null && element.isUse()) {
			return true;
		}
		return false;
	}

	/**
	 * fixがなされたか.
	 *
	 * @return
	 */
	public boolean isFix() {
		return fixFlag;
	}

	/**
	 * ExcelSheetを取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public ExcelSheet getExcelSheet() throws Exception {
		// オブジェクトが既に無いかチェック.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		return element;
	}

	/**
	 * セルスタイルリストを取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public CellStyleList getCellStyleList() throws Exception {
		// オブジェクトが既に無いかチェック.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		return csList;
	}

	/**
	 * セルポジションを取得.
	 *
	 * @return
	 * @throws Exception
	 */
	public CellPositionList getCellPositionList() throws Exception {
		// オブジェクトが既に無いかチェック.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		return cpList;
	}

	/**
	 * セルスタイルNameマネージャ.
	 *
	 * @return
	 */
	public Set<String> getCellManager() {
		return csMan;
	}

	/**
	 * fixを実行.
	 *
	 * @throws Exception
	 */
	public void fix() throws Exception {
		// オブジェクトが既に無いかチェック.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		}
		// 既にfixが行われている場合は処理しない.
		if(fixFlag) {
			// A repeated fix() does not rebuild the positions, so styles added after a resetFix
			// take effect only on the fix() that follows.
			return ;
		}

		// cellPositionを設定.
		cpList = element.getCellPositionList(csList);
		if(cpList.size() <= 0) {
			// fixFlag stays false here, so the caller can add styles and call fix() again.
			throw new IOException("データ設定対象の変数情報が存在しないので、処理を中断します");
		}

		fixFlag = true;
	}

	/**
	 * 新しいCellStyleを作成して、登録する.
	 *
	 * @param name
	 * @param startXPos
	 * @param startYPos
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	public void addCellStyle(String name, int startXPos, int startYPos, int width, int height) throws Exception {
		// オブジェクトが既に無いかチェック.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if(fixFlag) {
			throw new IOException("既にオブジェクトはフィックスしています");
		}
		// The new style is bound to the sheet held at this moment, so a later clearExcelSheet does
		// not rebind it.
		CellStyle cs = new CellStyle(name,
			element.getSheet(), startXPos, startYPos, width, height);
		csList.put(cs);
	}

	/**
	 * 作成済みのCellStyleを登録する.
	 *
	 * @param cs
	 * @throws Exception
	 */
	public void addCellStyle(CellStyle cs) throws Exception {
		// オブジェクトが既に無いかチェック.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if(fixFlag) {
			throw new IOException("既にオブジェクトはフィックスしています");
		}
		if(cs == null || !cs.isUse()) {
			throw new IllegalArgumentException("引数は不正です");
		}
		csList.put(cs);
	}

	/**
	 * 指定セルスタイルより下に存在するセルスタイルの開始位置を移動.
	 *
	 * @param cs
	 */
	private void moveUnderCellStyle(CellStyle cs) {
		// 元のリストを保持.
		if(srcCpList == null && cpList != null) {
			// The copies are made only on the first move, before any shift, so a reset returns to
			// the layout that fix() produced and not to that of an earlier insert.
			srcCpList = cpList.copy();
		}
		if(srcCsList == null && csList != null) {
			srcCsList = csList.copy();
		}

		int addHeight = cs.getHeight();

		// 現在のcpListから指定セルスタイルより下の変数セルを特定
		// して、その位置から移動します.
		Iterator it = cpList.iterator();
		while(it.hasNext()) {
			CellPosition[] pos = cpList.get((String)it.next());
			for(int len = pos.length, i = 0; i < len; i ++) {
				// Each variable cell in a row for which isUnderRow holds moves down by the style's
				// height; with a height of 3, a cell at row 10 moves to row 13.
				if(cs.isUnderRow(pos[i].getY())) {
					pos[i].setY(pos[i].getY() + addHeight);
				}
			}
		}

		// 現在のcsListから指定セルスタイルより下のセルスタイルが存在すれば、そのセルスタイルの開始位置を増やす.
		// 移動は行わない.
		it = csList.iterator();
		while(it.hasNext()) {
			CellStyle target = csList.get((String)it.next());
			// The style being inserted is skipped, and for the others only the start row changes;
			// their cells in the sheet are not moved here.
			if(target != cs && cs.isUnderRow(target.getStartY())) {
				target.addStartY(addHeight);
			}
		}
	}

	/**
	 * 指定セルスタイルの存在する変数セルポジションの移動.
	 *
	 * @param cs
	 */
	private void moveThisCellStyle(CellStyle cs) {
		// 元のリストを保持.
		if(srcCpList == null && cpList != null) {
			srcCpList = cpList.copy();
		}
		if(srcCsList == null && csList != null) {
			srcCsList = csList.copy();
		}

		// 高さと、名前を取得.
		int addHeight = cs.getHeight();
		String csName = cs.getName();

		// 指定セルスタイルに関するポジションを移動.
		Iterator it = cpList.iterator();
		while(it.hasNext()) {
			CellPosition[] pos = cpList.get((String)it.next());
			for(int len = pos.length, i = 0; i < len; i ++) {
				// Matching is by style name, so every variable cell that belongs to this style
				// moves, wherever it sits.
				if(csName.equals(pos[i].getCellStyleName())) {
					pos[i].setY(pos[i].getY() + addHeight);
				}
			}
		}
	}

	/**
	 * 指定セルスタイルコピーを挿入.
	 *
	 * @param name
	 * @throws Exception
	 */
	public void insertCellStyle(String name) throws Exception {
		// オブジェクトが既に無いかチェック.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if(!fixFlag) {
			throw new IOException("この処理はオブジェクトがフィックスしないと、利用できません");
		}
		if(name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		CellStyle cs = csList.get(name);
		if(cs == null) {
			throw new IllegalArgumentException("指定名[" + name + "]のセルスタイルは存在しません");
		}

		// 指定セルスタイルより下の位置に配置されているセルの移動処理を実行.
		moveUnderCellStyle(cs);
		// 設定先のセルスタイル位置を移動.
		element.pushRow(cs.getNowRow(), cs.getHeight());
		// 指定位置にセルスタイル構造をコピー.
		cs.copy(element.getSheet(), cs.getStartX(), cs.getNowRow());
		// 指定セルスタイルの存在する変数セルを現在のセルスタイルの高さ分移動.
		moveThisCellStyle(cs);
		// 移動した位置を加算.
		cs.addNowRow();
	}

	/**
	 * シーケンシャルの設定.
	 *
	 * @param name
	 * @throws Exception
	 */
	public void pushSequence(String name) throws Exception {
		// オブジェクトが既に無いかチェック.
		if(!isUse()) {
			throw new IOException("オブジェクトは既に破棄されています");
		} else if(!fixFlag) {
			throw new IOException("この処理はオブジェクトがフィックスしないと、利用できません");
		}
		if(name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		// セルスタイルを取得.
		CellStyle cs = csList.get(name);
		if(cs == null) {
			throw new IllegalArgumentException("指定名[" + name + "]のセルスタイルは存在しません");
		}
		// シーケンスのセル取得.
		CellPosition p = cpList.getSequence(name);
		if(p != null) {
			// The written number is the style's current position plus one, so a position of 0
			// writes 1. A style with no sequence cell is passed over without error.
			element.setCell(p.getX(), p.getY(), new Integer(cs.getNowPos() + 1));
		}
	}

}
