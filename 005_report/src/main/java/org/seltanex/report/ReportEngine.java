/*
 * Builds an xls report from a template and a Config. It resolves where the template comes from and
 * parses each configured sheet's cell-style entries. It then rewrites staticList rows into
 * numbered placeholders and creates one ReportCore per sheet, stored in coreMap by sheet name. The
 * active sheet name selects both the ExcelSheet's current sheet and the core used by putValue,
 * containsKey, nextList and the reset methods. Every field is set only once construction succeeds,
 * and destroy clears them. After that isUse is false and the checked public methods throw
 * IOException.
 */
package org.seltanex.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.seltanex.conf.Config;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * レポートエンジン.
 *
 * コンフィグの[excel]セクションで、テンプレートファイル名(name)、
 * 対象シート名(sheet)、出力ファイル名(outName)を定義します.
 * セルスタイルは[cellStyle]、または[cellStyle-シート名]で定義します.
 * 静的なリストは[staticList-シート名]で、以下の形式で定義します.
 *
 * [staticList-シート名]
 * 名前 = 開始Y位置(1～),縦幅,開始X位置(アルファベット or 数値),終了X位置(アルファベット or 数値)
 * ...
 */
public class ReportEngine {
	
	// エクセルシート.
	private ExcelSheet excelSheet = null;
	
	// シート名毎のレポートコア.
	private final Map<String, ReportCore> coreMap = new HashMap<String, ReportCore>();
	
	// 最初からあるテンプレートシート名リスト保持.
	private final List<String> templateSheetName = new ArrayList<String>();
	
	// アクティブシート名.
	private String activeSheetName = null;
	
	// 出力先ファイル名.
	private String outName = null;
	
	/** コンストラクタ. **/
	private ReportEngine() {
	}
	
	/**
	 * 引数固定型.
	 * 
	 * @param name
	 * @throws Exception
	 */
	public ReportEngine(final String name) throws Exception {
		// Reads the config under the same name and passes no bytes, so _create resolves the
		// template as a file path.
		this(name, null, Config.read(name));
	}
	
	/**
	 * 引数固定型.
	 * 
	 * @param name
	 * @param binary
	 * @throws Exception
	 */
	public ReportEngine(final String name, final byte[] binary)
			throws Exception {
		// Non-empty bytes take priority in _create over any excel name in the config.
		this(name, binary, Config.read(name));
	}
	
	/**
	 * コンストラクタ.
	 * 
	 */
	public ReportEngine(final String name, final byte[] binary,
			final Config conf) throws Exception {
		// Every public constructor ends in _create, which is the only place the fields get their
		// values.
		_create(name, binary, conf);
	}
	
	/**
	 * コンストラクタ.
	 * 
	 * 1枚のテンプレートシートを対象にしてレポートエンジンを生成します.
	 * 
	 * @param name
	 *            xlsのテンプレートファイル名が格納される.
	 * @param sheetName
	 *            対象となるシート名が格納される.
	 * @param outputName
	 *            出力時のファイル名が格納される.
	 */
	public ReportEngine(String name, String sheetName,
			String outputName) throws Exception {
		// Each argument is trimmed in place as part of the check, so the config receives unpadded
		// values; a null or blank argument throws before any file is read.
		if (name == null || (name = name.trim()).length() <= 0
				|| sheetName == null
				|| (sheetName = sheetName.trim()).length() <= 0
				|| outputName == null
				|| (outputName = outputName.trim()).length() <= 0) {
			throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
		}
		// This config holds only the [excel] section, so the sheet gets no cell styles and no
		// staticList expansion.
		final Config conf = new Config();
		conf.put("excel", "name", name);
		conf.put("excel", "sheet", sheetName);
		conf.put("excel", "outName", outputName);
		
		// If these bytes are non-empty, _create builds the sheet from them and ignores the file
		// name.
		final byte[] b = FileUtil.getFile(name);
		
		_create(name, b, conf);
	}
	
	// 作成.
	private void _create(String name, final byte[] binary, final Config conf)
			throws Exception {
		// The trimmed name is needed below to derive the template path from a .conf name.
		if (name == null || (name = name.trim()).length() <= 0
				|| conf == null) {
			throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
		}
		
		// excelファイル名を生成.
		String excelFile = conf.get("excel", "name", 0);
		// Three cases pick the template: bytes win; with no excel name, "rep/sales.conf" becomes
		// "rep/sales.xls" (other names leave null); an excel name without "/" inherits the
		// directory of name, so name "rep/a.conf" with "t.xls" gives "rep/t.xls".
		if (binary != null && binary.length > 0) {
			excelFile = null;
		} else if (excelFile == null || (excelFile = excelFile.trim()).length() <= 0) {
			if (name.endsWith(".conf")) {
				excelFile = name.substring(0, name.length() - ".conf".length())
						+ ".xls";
			} else {
				excelFile = null;
			}
		} else if (excelFile.indexOf("/") == -1 && name.indexOf("/") != -1) {
			excelFile = name.substring(0, name.lastIndexOf("/") + 1)
					+ excelFile;
		}
		
		// excelSheetを作成.
		ExcelSheet excelSheet = null;
		
		// sheetLengthを取得.
		final int sheetLength = conf.size("excel", "sheet");
		// At least one excel sheet key is required; each key value is one sheet to build.
		if (sheetLength <= 0) {
			throw new IOException("\u30b3\u30f3\u30d5\u30a3\u30b0\u8a2d\u5b9a\u306b\u30b7\u30fc\u30c8\u540d\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		
		// sheetNameを取得して、シート数・セルスタイルを取得.
		CellStyleBean[] cbList;
		final List<String> sheetList = new ArrayList<String>();
		final List<CellStyleBean[]> engineList = new ArrayList<CellStyleBean[]>();
		String sheetName;
		String cellStyleName;
		for (int ii = 0; ii < sheetLength; ii++) {
			// 大元のシート名を取得.
			sheetName = conf.get("excel", "sheet", ii);
			cbList = null;
			
			// [cellStyle]タグから、一枚でシート名サブタグの場合は、
			// こちらを定義として利用する.
			// また[cellStyle]、の中身が無い場合も[cellStyle-シート名]タグで判別する.
			// 複数枚の場合は、基本的に[cellStyle-シート名]のみ対応.
			String[] keys;
			// With a single sheet the plain [cellStyle] section is tried first and
			// [cellStyle-sheet] is only the fallback; with several sheets only the per-sheet
			// section is read.
			if (sheetLength == 1) {
				cellStyleName = "cellStyle";
				keys = conf.getKeys(cellStyleName);
				if (keys == null || keys.length <= 0) {
					cellStyleName = "cellStyle-" + sheetName;
					keys = conf.getKeys(cellStyleName);
				}
			} else {
				cellStyleName = "cellStyle-" + sheetName;
				keys = conf.getKeys(cellStyleName);
			}
			
			// セルスタイルが存在する場合.
			if (keys != null && keys.length > 0) {
				// セルスタイル設定.
				String v;
				CellStyleBean bean;
				List<String> csv;
				final ArrayList<CellStyleBean> lst = new ArrayList<CellStyleBean>();
				for (int j = 0, lenJ = keys.length; j < lenJ; j++) {
					// [cellStyle]から、指定keyの値を取得します.
					v = conf.get(cellStyleName, keys[j], 0);
					// A value is kept only if it splits into exactly four comma items with the
					// second and fourth passing checkType 1; anything else is skipped without
					// error.
					if (v != null && v.length() > 0) {
						// カンマ区切り4項目の定義を解析.
						csv = StringUtil.cutString(v, ",");
						if (csv.size() == 4 && StringUtil.checkType(1, csv.get(1))
								&& StringUtil.checkType(1, csv.get(3))) {
							// One of four CellStyleBean constructors is chosen by whether the
							// first and third items pass checkType 2 (passed as strings) or not
							// (converted with getInt); a first item passing neither check drops
							// the entry.
							if (StringUtil.checkType(2, csv.get(0))) {
								if (StringUtil.checkType(2, csv.get(2))) {
									bean = new CellStyleBean(keys[j], csv.get(0),
											ConvIniParam.getInt(csv.get(1)), csv.get(2),
											ConvIniParam.getInt(csv.get(3)));
									lst.add(bean);
								} else {
									bean = new CellStyleBean(keys[j], csv.get(0),
											ConvIniParam.getInt(csv.get(1)),
											ConvIniParam.getInt(csv.get(2)),
											ConvIniParam.getInt(csv.get(3)));
									lst.add(bean);
								}
							} else if (StringUtil.checkType(1, csv.get(0))) {
								if (StringUtil.checkType(2, csv.get(2))) {
									bean = new CellStyleBean(
											keys[j],
											ConvIniParam.getInt(csv.get(0)),
											ConvIniParam.getInt(csv.get(1)),
											csv.get(2),
											ConvIniParam.getInt(csv.get(3)));
									lst.add(bean);
								} else {
									bean = new CellStyleBean(
											keys[j],
											ConvIniParam.getInt(csv.get(0)),
											ConvIniParam.getInt(csv.get(1)),
											ConvIniParam.getInt(csv.get(2)),
											ConvIniParam.getInt(csv.get(3)));
									lst.add(bean);
								}
							}
						}
					}
				}
				// 設定レコードが取れれば設定.
				if (lst.size() != 0) {
					// 必要分の領域を取得.
					cbList = new CellStyleBean[lst.size()];
					// If no entry survived, cbList stays null and createEngine adds no styles for
					// this sheet.
					for (int j = 0, lenJ = lst.size(); j < lenJ; j++) {
						cbList[j] = lst.get(j);
					}
					lst.clear();
				}
			}
			
			// エクセルシート設定.
			if (excelSheet == null) {
				// The ExcelSheet is created once, opened on the first configured sheet; later
				// iterations only record their sheet and styles.
				if(binary != null && binary.length > 0) {
					excelSheet = new ExcelSheet(binary, sheetName);
				} else {
					excelSheet = new ExcelSheet(excelFile, sheetName);
				}
			}
			// sheetList and engineList grow together so index i in both refers to the same sheet,
			// which the loop at the end relies on.
			engineList.add(cbList);
			sheetList.add(sheetName);
		}
		
		// 先に[staticList-シート名]の対象を置き換えます.
		createCellDefine(conf, sheetList, excelSheet);
		
		// 複数シートを置き換えます.
		// excelSheetシートを切り替えながら、レポートエンジンを生成.
		for (int i = 0, len = sheetList.size(); i < len; i++) {
			// createEngine switches the shared ExcelSheet to each sheet in turn before building
			// its core.
			createEngine(excelSheet, sheetList.get(i), engineList.get(i));
		}
		
		// 最後にexelSheetを、最初に設定したアクティブシートに切り替えます.
		excelSheet.changeSheet(activeSheetName);
		
		// 出力名を取得.
		String outName = conf.get("excel", "outName", 0);
		// Falls back to "report.xls" when the config has no usable outName.
		if (outName == null || (outName = outName.trim()).length() <= 0) {
			outName = "report.xls";
		}
		
		// Assigning excelSheet last means isUse stays false if anything above threw.
		this.outName = outName;
		this.excelSheet = excelSheet;
	}
	
	// レポートエンジンを構築.
	private void createEngine(final ExcelSheet excelSheet,
			final String sheetName, final CellStyleBean[] cbList)
			throws Exception {
		// 利用するシートを切り替え.
		excelSheet.changeSheet(sheetName);
		
		// レポートコアを作成.
		final ReportCore core = new ReportCore(excelSheet);
		
		// CellStyleを生成.
		final HSSFSheet hssfSheet = excelSheet.getSheet();
		// A null style array means zero iterations, not an error.
		int len = 0;
		if (cbList != null) {
			len = cbList.length;
		}
		CellStyle cs = null;
		for (int i = 0; i < len; i++) {
			cs = new CellStyle(cbList[i], hssfSheet);
			core.addCellStyle(cs);
		}
		// fix is called only after every style is added; putValue and containsKey refuse to run on
		// a core that is not fixed.
		core.fix();
		
		// coreMapに設定.
		coreMap.put(sheetName, core);
		// Records the configured sheets so removeTemplate can later delete them.
		templateSheetName.add(sheetName);
		
		// 最初のアクティブシート名を設定.
		if (activeSheetName == null) {
			// The first configured sheet becomes the active one; _create switches back to it after
			// building all cores.
			activeSheetName = sheetName;
		}
	}
	
	// staticListの定義に従い、エクセルシート上の変数を展開.
	private void createCellDefine(final Config conf,
			final List<String> sheetList, final ExcelSheet excelSheet)
			throws Exception {
		// エクセルシートに対しstaticList-<シート名>の対象を設定.
		final int len = sheetList.size();
		String sheetName;
		String section;
		String[] keys;
		String v;
		List<String> csv;
		int sy, ey, sx, ex;
		boolean firstFlag;
		Object o;
		String s;
		int count;
		// Maps column index to the placeholder found on the first row of the current entry;
		// cleared for each entry at the top of the loop.
		final Map<Integer, String> target = new HashMap<Integer, String>();
		for (int i = 0; i < len; i++) {
			sheetName = sheetList.get(i);
			
			// リスト対象列チェック.
			section = "staticList-" + sheetName;
			keys = conf.getKeys(section);
			// Sheets without a staticList section are skipped without switching the current sheet.
			if (keys == null || keys.length <= 0) {
				continue;
			} else {
				excelSheet.changeSheet(sheetName);
			}
			
			for (int j = 0, lenJ = keys.length; j < lenJ; j++) {
				target.clear();
				v = conf.get(section, keys[j], 0);
				if (v == null) {
					continue;
				}
				
				// 内容を項目分ける.
				csv = StringUtil.cutString(v, ",");
				// Start row and height must be numeric; the X items may still be letters,
				// converted next.
				if (csv.size() != 4 || !StringUtil.checkType(1, csv.get(0))
						|| !StringUtil.checkType(1, csv.get(1))) {
					continue;
				}
				
				// X位置がアルファベット指定の場合は数値位置に変換.
				if (StringUtil.checkType(2, csv.get(2))) {
					// Letter columns are turned into numeric positions with ExcelUtil.getPosAz so
					// the parse below works.
					csv.set(2, String.valueOf(ExcelUtil.getPosAz(csv.get(2))));
				}
				if (StringUtil.checkType(2, csv.get(3))) {
					csv.set(3, String.valueOf(ExcelUtil.getPosAz(csv.get(3))));
				}
				
				// Y位置取得.
				// (1始まりの指定を0始まりに補正)
				sy = Integer.parseInt(csv.get(0)) - 1;
				// Example "5,3,B,D": sy = 5-1 = 4 and ey = 3+4-1 = 6, so zero-based rows 4, 5 and
				// 6 are covered.
				ey = Integer.parseInt(csv.get(1)) + sy - 1;
				
				// X位置取得.
				sx = Integer.parseInt(csv.get(2));
				ex = Integer.parseInt(csv.get(3));
				
				// A start row of 0 gives sy = -1 and the entry is skipped.
				if (sy < 0) {
					continue;
				}
				
				// 先頭行の変数を"#"付きで保持し、以降の行は連番に置き換えて設定.
				for (firstFlag = false, count = 1; sy <= ey; sy++, count++) {
					for (int x = sx; x <= ex; x++) {
						if (firstFlag == false) {
							o = excelSheet.getCell(x, sy);
							if (o instanceof String
									&& (s = StringUtil.trim((String) o)).length() > 0) {
								// Only cells shaped like ${...} or $(...) count; without '#', the
								// inner name is trimmed and rewrapped, so "${item}" becomes
								// "${item#}" and rows 1, 2, 3 receive "${item1}", "${item2}",
								// "${item3}".
								if ((s.startsWith("${") || s.startsWith("$("))
										&& (s.endsWith("}") || s.endsWith(")"))) {
									if (s.indexOf("#") == -1) {
										s = StringUtil.trim(s.substring(2,
												s.length() - 1));
										s = "${" + s + "#}";
									}
									target.put(x, s);
									excelSheet.setCell(x, sy, StringUtil
											.changeString(s, "#",
													String.valueOf(count)));
								}
							}
						} else {
							// Later rows are written only in columns that held a placeholder on
							// the first row, replacing what those cells held.
							if ((s = target.get(x)) != null) {
								excelSheet.setCell(x, sy,
										StringUtil.changeString(s, "#",
												String.valueOf(count)));
							}
						}
					}
					// Set after the first row even if it held no placeholder, in which case the
					// later rows get nothing.
					firstFlag = true;
				}
			}
		}
	}
	
	/**
	 * 破棄.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}
	
	/**
	 * 破棄.
	 */
	public void destroy() {
		// Each stored core is destroyed before the map is emptied.
		if (coreMap.size() > 0) {
			String k;
			ReportCore c;
			for (final Iterator<String> it = coreMap.keySet().iterator(); it
					.hasNext();) {
				k = it.next();
				c = coreMap.get(k);
				if (c != null) {
					c.destroy();
				}
			}
			coreMap.clear();
		}
		templateSheetName.clear();
		
		// Nulling excelSheet is what makes isUse report false afterwards.
		outName = null;
		excelSheet = null;
		activeSheetName = null;
	}
	
	/**
	 * アクティブなReportCoreを取得.
	 * 
	 * @return
	 */
	protected ReportCore _reportCore() {
		// Returns null before construction finishes or after destroy.
		if (activeSheetName == null) {
			return null;
		}
		return coreMap.get(activeSheetName);
	}
	
	/**
	 * ExcelSheetオブジェクトを取得.
	 * 
	 * @return
	 * @throws IOException
	 */
	public ExcelSheet getExcelSheet() throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		}
		return excelSheet;
	}
	
	/**
	 * 現在のアクティブなシート名を取得.
	 * 
	 * @return
	 */
	public String getActiveSheetName() {
		return activeSheetName;
	}
	
	/**
	 * アクティブなシートを変更.
	 * 
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public boolean changeSheet(final String name) throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		} else if (name == null || name.length() <= 0) {
			throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
		} else if (excelSheet != null) {
			// activeSheetName changes only when ExcelSheet reports success, keeping the sheet and
			// the core lookup in step.
			final boolean ret = excelSheet.changeSheet(name);
			if (ret) {
				activeSheetName = name;
			}
			return ret;
		}
		return false;
	}
	
	/**
	 * シートを削除.
	 * 
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public boolean removeSheet(final String name) throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		} else if (name == null || name.length() <= 0) {
			throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
		} else if (activeSheetName.equals(name)) {
			throw new IOException("\u30a2\u30af\u30c6\u30a3\u30d6\u306a\u30b7\u30fc\u30c8\u306f\u524a\u9664\u3067\u304d\u307e\u305b\u3093");
		} else if (excelSheet != null) {
			final boolean ret = excelSheet.removeSheet(name);
			if (ret) {
				// The core entry is dropped only on success; templateSheetName keeps its entries.
				coreMap.remove(name);
			}
			return ret;
		}
		return false;
	}
	
	/**
	 * シートをコピー.
	 * 
	 * @param name
	 * @param newName
	 * @return
	 * @throws IOException
	 */
	public boolean copySheet(final String name, final String newName)
			throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		} else if (name == null || name.length() <= 0 || newName == null
				|| newName.length() <= 0) {
			throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
		} else if (coreMap.containsKey(newName)) {
			throw new IOException("\u65e2\u306b\u540c\u4e00\u540d\u306e\u30b7\u30fc\u30c8\u304c\u5b58\u5728\u3057\u307e\u3059:" + newName);
		} else if (excelSheet != null) {
			final boolean ret = excelSheet.copySheet(name, newName);
			if (ret) {
				// 新しくコピーしたシートコアを設定.
				final ReportCore c = coreMap.get(name);
				if (c != null) {
					// The copy is mapped to the same ReportCore instance as its source, not a new
					// core.
					coreMap.put(newName, c);
				}
			}
			return ret;
		}
		return false;
	}
	
	/**
	 * 元となるテンプレートを削除します.
	 * 
	 */
	public void removeTemplate() throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		}
		// Each call goes through removeSheet, which throws on the active sheet, so a copy must be
		// made active before this runs.
		for (int i = 0, len = templateSheetName.size(); i < len; i++) {
			removeSheet(templateSheetName.get(i));
		}
	}
	
	/**
	 * セルスタイルのリセット.
	 * 
	 * @throws IOException
	 */
	public void resetCellStyle() throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		}
		final ReportCore core = _reportCore();
		if (core != null) {
			// Only the active sheet's core is reset.
			core.resetCellStyle();
		}
	}
	
	/**
	 * フィックス状態をリセット.
	 * 
	 * @throws IOException
	 */
	public void resetFix() throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		}
		final ReportCore core = _reportCore();
		if (core != null) {
			core.resetFix();
		}
	}
	
	/**
	 * nextList処理.
	 * 
	 */
	public void nextList() throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		}
		final ReportCore core = _reportCore();
		
		// 利用中のセルスタイルに対して挿入処理を行い、管理情報をクリア.
		String name;
		// Calls insert on every style named in the cell manager since the last nextList, then
		// clears the set so putValue treats those styles as first-seen again.
		Set<String> csMan = core.getCellManager();
		CellStyle cs;
		for (final Iterator<String> it = csMan.iterator(); it.hasNext();) {
			name = it.next();
			cs = core.getCellStyleList().get(name);
			if (cs != null) {
				cs.insert();
			}
		}
		csMan.clear();
	}
	
	/**
	 * 値を設定.
	 * 
	 * @param name
	 *            ${}で定義された変数名を設定.
	 * @param value
	 *            変数値が格納される.
	 * @throws Exception
	 */
	public void putValue(String name, Object value) throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		} else if (!_reportCore().isFix()) {
			throw new IOException("\u3053\u306e\u51e6\u7406\u306f\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u304c\u30d5\u30a3\u30c3\u30af\u30b9\u3057\u306a\u3044\u3068\u3001\u5229\u7528\u3067\u304d\u307e\u305b\u3093");
		} else if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
		} else if (name.startsWith("seq:")) {
			// seq:で始まる名前は何も行わない.
			return;
		}
		
		// 値がnullの場合は空文字を設定します.
		if (value == null) {
			// A null value is written as an empty string rather than rejected.
			value = "";
		}
		
		// 変数を取得.
		final ReportCore core = _reportCore();
		final CellPositionList cpList = core.getCellPositionList();
		final ExcelSheet sheet = excelSheet;
		// A name not found among the active core's positions throws IllegalArgumentException.
		final CellPosition[] cp = cpList.get(name);
		if (cp == null) {
			throw new IllegalArgumentException("\u6307\u5b9a\u540d[" + name + "]\u306e\u8981\u7d20\u306f\u5b58\u5728\u3057\u307e\u305b\u3093");
		}
		
		// 変数位置分移動します.
		Set<String> csMan;
		int len = cp.length;
		csMan = core.getCellManager();
		// A name may map to several cells; each gets the value through its own
		// CellPosition.output.
		for (int i = 0; i < len; i++) {
			// セルスタイル名が設定されていて未処理の場合は、
			// 必要に応じて挿入し、シーケンスを進める.
			if (cp[i].getCellStyleName() != null) {
				final String csName = cp[i].getCellStyleName();
				// Only the first cell of a style since the last nextList triggers an insert (when
				// isInsert is true) and a sequence push; later cells of that style skip this.
				if (csName != null && csMan.contains(csName) == false) {
					final CellStyle cs = core.getCellStyleList().get(csName);
					if (cs != null && cs.isInsert() == true) {
						core.insertCellStyle(csName);
					}
					core.pushSequence(csName);
					csMan.add(csName);
				}
			}
			
			// 値を設定.
			sheet.setCell(cp[i].getX(), cp[i].getY(), cp[i].output(value));
		}
	}
	
	/**
	 * 指定名が存在するか.
	 * 
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public boolean containsKey(final String name) throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		} else if (!_reportCore().isFix()) {
			throw new IOException("\u3053\u306e\u51e6\u7406\u306f\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u304c\u30d5\u30a3\u30c3\u30af\u30b9\u3057\u306a\u3044\u3068\u3001\u5229\u7528\u3067\u304d\u307e\u305b\u3093");
		} else if (_reportCore().getCellPositionList().get(name) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Excelバイナリデータを取得.
	 * 
	 * @return
	 * @throws IOException
	 */
	public byte[] getBytes() throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		}
		// Serialises the whole workbook, not just the active sheet.
		return excelSheet.getBytes();
	}
	
	/**
	 * Excelを出力.
	 * 
	 * @throws IOException
	 */
	public void output() throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		}
		// Uses the name from the config or "report.xls".
		excelSheet.output(outName);
	}
	
	/**
	 * Excelを出力.
	 * 
	 * @param name
	 * @throws IOException
	 */
	public void output(final String name) throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		}
		// Writes under the given name without changing the stored outName.
		excelSheet.output(name);
	}
	
	/**
	 * ReportElementを取得.
	 * 
	 * @return
	 * @throws IOException
	 */
	public ReportElement getElement() throws Exception {
		if (!isUse()) {
			throw new IOException("\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306f\u65e2\u306b\u7834\u68c4\u3055\u308c\u3066\u3044\u307e\u3059");
		}
		// Each call wraps the shared ExcelSheet in a new ReportElement.
		return new ReportElement(excelSheet);
	}
	
	/**
	 * 出力ファイル名を取得.
	 * 
	 * @return
	 */
	public String getOutName() {
		return outName;
	}
	
	/**
	 * オブジェクトは利用できる状態か.
	 * 
	 * @return
	 */
	public boolean isUse() {
		// excelSheet is non-null only between successful construction and destroy.
		if (excelSheet == null) {
			return false;
		}
		return true;
	}
}
