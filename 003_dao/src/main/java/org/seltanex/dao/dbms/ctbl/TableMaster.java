/*
 * Holds the string keys used by the table definitions. These are "@"-prefixed names for
 * section-level settings (such as sequence mode, sort order and fill factor), ".join" and
 * ".define" suffixes, plain variable names used during master generation, and fixed flag column
 * names. It also keeps a registry of one shared instance of each of the seven Table
 * implementations. get returns the instance whose adapter name matches, so every caller asking for
 * the same adapter receives the same object. createOneSection in the generators reads
 * SEQUENCE_MODE from here to decide whether an id column and sequence are produced.
 */
package org.seltanex.dao.dbms.ctbl;

/**
 * Table共通定義.
 * 
 */
public class TableMaster {
	/** 固有定義名. **/
	protected static final String SPECIAL_DEFINE = "@";

	/** join指定. **/
	protected static final String SRC_JOIN = SPECIAL_DEFINE + "src_join";

	/** sequence利用モード. **/
	protected static final String SEQUENCE_MODE = SPECIAL_DEFINE + "sequence";

	/** テーブルの定型数に収める場合のフィルファクター指定名. **/
	protected static final String FILLFACTOR_NAME = SPECIAL_DEFINE + "fill_factor";

	/** テーブル管理のデフォルト並び順. **/
	protected static final String DEFAULT_SORT_MODE = SPECIAL_DEFINE + "sort";

	/** 表示カラム名. **/
	protected static final String VIEW_COLUMN_NAMES = SPECIAL_DEFINE + "views";

	/** 独自定義指定のネームスマスタモード. **/
	protected static final String NAMES_MASTER_MODE = SPECIAL_DEFINE + "names_master";

	/** マスターキャッシュMapを利用するモード. **/
	protected static final String MASTER_CACHE_MODE = SPECIAL_DEFINE + "cache";

	/** 編集を許可するモード. **/
	protected static final String MASTER_EDIT_MODE = SPECIAL_DEFINE + "edit";

	/** 作成を許可するモード. **/
	protected static final String MASTER_CREATE_MODE = SPECIAL_DEFINE + "create";

	/** テーブル名. **/
	protected static final String TABLE_NAME = SPECIAL_DEFINE + "name";

	/** テーブルが利用しているdivision番号. **/
	protected static final String TABLE_DIVISION = SPECIAL_DEFINE + "division";

	/** 付与設定. **/
	protected static final String TABLE_ETC = SPECIAL_DEFINE + "etc";

	/** joinデフォルト定義. **/
	protected static final String JOIN = ".join";

	/** 紐付け定義. **/
	public static final String ELEMENT_DEFINE = ".define";

	/** マスターテーブル なし削除フラグ. **/
	protected static final String DELETE_FLAG_COLUMN = "delete_flag";
	/** マスターテーブル 検索フラグ. **/
	protected static final String SEARCH_FLAG_COLUMN = "search_flag";

	/** マスター自動生成時のテーブル名の変数名. **/
	public static final String TABLE_NAME_DEFINE = "tableName";

	/** マスター自動生成時のカラムの変数名. **/
	public static final String TABLE_COLUMNS_DEFINE = "columns";

	/** マスター自動生成時のタイプの変数名. **/
	public static final String TABLE_TYPES_DEFINE = "types";

	/** マスター自動生成時のDivisionの変数名. **/
	public static final String TABLE_DIVISION_DEFINE = "division";

	/** マスター自動生成時のシーケンス利用モード. **/
	public static final String SEQUENCE_DEFINE = "sequence";

	/** マスター自動生成時のデフォルト並び順. **/
	public static final String DEFAULT_SORT_DEFINE = "default_sort";

	/** マスター自動生成時の表示カラム. **/
	public static final String VIEW_COLUMNS_DEFINE = "view_columns";

	/** マスター自動生成時のネームスマスタモード. **/
	public static final String NAMES_MASTER_DEFINE = "namesMaster";

	/** マスター自動生成時のjoin情報. **/
	public static final String SRC_JOIN_DEFINE = "srcJoin";

	/** マスター自動生成時のデフォルトのカラム情報. **/
	public static final String DEFAULT_COLUMN_DEFINE = "defaultColumns";

	/** マスター自動生成時のマスターキャッシュMapモード. **/
	public static final String MASTER_CACHE_DEFINE = "isCacheMap";

	/** マスター自動生成時編集を許可するモード. **/
	public static final String MASTER_EDIT_DEFINE = "isMasterEdit";

	/** マスター自動生成時作成を許可するモード. **/
	public static final String MASTER_CREATE_DEFINE = "isMasterCreate";

	/** マスター自動生成時のなし削除モード. **/
	public static final String IS_DELETE_DEFINE = "isDeleteFlag";

	/** マスター自動生成時の検索モード. **/
	public static final String IS_SEARCH_DEFINE = "isSearchFlag";

	/** マスター自動生成時のETC. **/
	public static final String TABLE_ETC_DEFINE = "etc";

	/** tableType. **/
	private static final Table[] TBLS = {
			new TableMySql(), new TablePostgre(), 
			new TableOracle(), new TableDerby(),
			new TableFireBird(), new TableH2(),
			new TableHSql()
	};
	
	// アダプタ情報からTableタイプを取得.
	public static final Table get(final String name) {
		// A null name returns null rather than throwing.
		if(name == null) {
			return null;
		}
		// Trimming and lower-casing let " H2 " match the "h2" adapter; a blank name returns null.
		String s = name.trim().toLowerCase();
		if(s.length() <= 0) {
			return null;
		}
		int len = TBLS.length;
		for(int i = 0; i < len; i ++) {
			// The array is scanned in declaration order and the first adapter that matches is
			// returned.
			if(s.equals(TBLS[i].getAdapter())) {
				return TBLS[i];
			}
		}
		// An unknown adapter name returns null, so callers must check the result.
		return null;
	}
}
