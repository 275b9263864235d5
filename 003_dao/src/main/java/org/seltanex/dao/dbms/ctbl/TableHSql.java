/*
 * Generates HSQLDB DDL text from a Config whose sections describe tables, with the same flow as
 * the H2 generator but HSQLDB type names. createTable walks the sections; for each one,
 * createOneSection writes a drop table, a create table with an id column and a CONSTRAINT
 * <section>_pk PRIMARY KEY clause, and a create sequence unless sequences are generated on the
 * Java side. The type and keyword methods are handed to TableUtil as this object when column
 * settings are resolved, and addColumn, addPrimaryKey and the drop methods produce single alter or
 * drop statements. There are no fields, so one instance serves every caller.
 */
package org.seltanex.dao.dbms.ctbl;

import gnu.trove.THashSet;

import java.util.Set;

import org.seltanex.conf.Config;
import org.seltanex.dao.DaoSessionFactory;
import org.seltanex.util.StringUtil;

/**
 * create table.
 * 
 * 
 */
public class TableHSql implements Table {
	/**
	 * アダプタ情報の取得.
	 * 
	 * @return String アダプタ情報が返されます.
	 */
	@Override
	public String getAdapter() {
		// Adapter key matched by TableMaster.get after the requested name is trimmed and
		// lower-cased.
		return "hsqldb";
	}

	/**
	 * create table文の作成.
	 * 
	 * @param ini
	 *            変換情報が格納されている iniファイルが設定されます.
	 * @return String [create table文]が返されます.
	 */
	@Override
	public String createTable(final Config ini) {
		// Every section is appended to one buffer, in the order getSections returns them; null
		// entries are skipped.
		final StringBuilder buf = new StringBuilder();
		Object[] sects = ini.getSections();
		if (sects != null && sects.length > 0) {
			int len = sects.length;
			for (int i = 0; i < len; i++) {
				if (sects[i] != null) {
					createOneSection(buf, (String) sects[i], ini);
				}
			}
			return buf.toString();
		}
		// Returns null only when the Config has no sections; sections without columns simply add
		// nothing.
		return null;
	}

	/**
	 * [boolean]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByBoolean() {
		return "BOOLEAN";
	}

	/**
	 * [int]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByInt() {
		return "INTEGER";
	}

	/**
	 * [long]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByLong() {
		return "BIGINT";
	}

	/**
	 * [float]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByFloat() {
		return "REAL";
	}

	/**
	 * [double]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByDouble() {
		return "DOUBLE PRECISION";
	}

	/**
	 * [byte[]]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByBytes() {
		return "BLOB";
	}

	/**
	 * [char]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByChar() {
		return "VARCHAR(255)";
	}

	/**
	 * [text]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByText() {
		return "LONGVARCHAR";
	}

	/**
	 * [date]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByDate() {
		return "DATE";
	}

	/**
	 * [time]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByTime() {
		return "TIME";
	}

	/**
	 * [timestamp]のタイプ情報の取得.
	 * 
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByTimestamp() {
		return "TIMESTAMP";
	}

	/**
	 * primary key指定名の取得.
	 * 
	 * @return String primary key指定名が返されます.
	 */
	@Override
	public String primaryKeyName() {
		// [KEY_NAME] is replaced by the lower-cased section name plus "_pk"; for example, "Order"
		// gives CONSTRAINT order_pk PRIMARY KEY.
		return "CONSTRAINT [KEY_NAME] PRIMARY KEY";
	}

	/**
	 * index key指定名の取得.
	 * 
	 * @return String index key指定名が返されます.
	 */
	@Override
	public String indexName() {
		return null;
	}

	/**
	 * not null指定名の取得.
	 * 
	 * @return String [not null]指定名が返されます.
	 */
	@Override
	public String notNullName() {
		return "NOT NULL";
	}

	/**
	 * unique指定名の取得.
	 * 
	 * @return String [unique]指定名が返されます.
	 */
	@Override
	public String uniqueName() {
		return null;
	}

	/**
	 * １つの要素を出力する.
	 * 
	 * @param buf
	 *            StringBufferが設定されます.
	 * @param sect
	 *            セクション情報が設定されます.
	 * @param ini
	 *            Configが設定されます.
	 */
	private void createOneSection(final StringBuilder buf, final String sect, final Config ini)
	{
		if(sect == null) {
			return;
		}
		
		boolean sequence;
		// Sequence mode defaults to true and follows the first SEQUENCE_MODE value only when the
		// section defines one.
		if(ini.size(sect, TableMaster.SEQUENCE_MODE) > 0) {
			sequence = ini.getBoolean(sect, TableMaster.SEQUENCE_MODE, 0);
		} else {
			sequence = true;
		}
				
		String[] keys = TableUtil.getColumns(ini, sect);
		if(keys != null && keys.length > 0) {
			
			final int len = keys.length;
			// Collects lower-cased names of index or key columns for the primary key; duplicates
			// collapse because it is a set.
			final Set<String> use_map = new THashSet<String>();			
			String key;
			String type;
			String not_null;
			String unique;
			String[] one;
			String tmp;
			int lenJ;
			// Out parameter filled by TableUtil.getColumnType: 1 means the returned text is a not
			// null condition and 2 means a unique condition.
			final int[] mode = new int[1];
			
			// テーブルの削除.
			buf.append(dropTable(sect));
			
			// create table文.
			buf.append("create table ").append(sect).append("(");
			boolean next = false;
			
			// シーケンス指定の場合.
			boolean createId = false;
			// The generated id column here has no UNIQUE keyword, unlike the H2 generator. Without
			// a sequence, createId admits excluded names so the section's own id column is
			// written.
			if(sequence) {
				buf.append("id BIGINT NOT NULL");
				next = true;
			} else {
				createId = true;
			}
			
			for(int i = 0; i < len; i ++) {				
				// The separator for the previous column is deferred to this point, so a column
				// skipped after it leaves the buffer ending in a comma.
				if(next) {
					buf.append(",");
					next = false;
				}
				
				// カラム名を取得.
				type = null;
				not_null = null;
				unique = null;
				key = keys[i];
				one = ini.getAll(sect, key);
				lenJ = one.length;
			
				// 除外カラム、及び.typeの場合は無視します.
				if(!createId && REM_COLUMNS.contains(key.toLowerCase())) {
					continue;
				}
				if(TableUtil.isType(key)) {
					continue;
				}
				
				// For each value: a type mapping is tried first, then a condition mapping, then
				// the index and key flags; the last type value seen wins.
				for(int j = 0; j < lenJ; j ++) {
					tmp = null;

					// タイプマッピング.
					tmp = TableUtil.getColumnName(this, one[j]);
					if(tmp != null) {
						type = tmp;
						continue;
					}

					// 条件マッピング.
					tmp = TableUtil.getColumnType(mode, this, one[j]);
					if(tmp != null) {
						switch(mode[0]) {
						// not null指定.
						case 1:
							not_null = tmp;
							break;
						// unique指定.
						case 2:
							// Unique is accepted for any type here, including when no type has
							// been resolved yet.
							unique = tmp;
							break;
						}
						continue;
					}
					// inxexとkeyを利用.
					if(TableUtil.isIndex(one[j])) {
						use_map.add(key.toLowerCase());
						not_null = notNullName();
					}
					if(TableUtil.isKey(one[j])) {
						use_map.add(key.toLowerCase());
						not_null = notNullName();
					}
				}
				// Columns without a resolvable type are not written, although their key flag is
				// already recorded.
				if(type == null) {
					continue;
				}
				
				// カラム名を書き込み.
				buf.append(key.toLowerCase()).append(" ").append(type);
				
				if(unique != null) {
					buf.append(" ").append(unique);
				}
				if(not_null != null) {
					buf.append(" ").append(not_null);
				}
				
				next = true;
			}
			// Adds the comma before the constraint only if the loop did not already leave one, so
			// exactly one precedes it.
			if(!buf.toString().endsWith(",")) {
				buf.append(",");
			}
				
			// keys出力.
			if(use_map.size() > 0) {
				buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]", sect.toLowerCase() + "_pk")).append("(");
				if(sequence) {
					buf.append("id");
					final Object[] vals = use_map.toArray();
					final int lenI = vals.length;
					for(int i = 0; i < lenI; i ++) {
						buf.append(",").append(vals[i]);
					}
				}
				else {					
					buf.append("id");
					// Removes id from the set when no sequence is used, since id is always written
					// first and would otherwise appear twice.
					use_map.remove("id");
					final Object[] vals = use_map.toArray();
					final int lenI = vals.length;
					for(int i = 0; i < lenI; i ++) {
						buf.append(",").append(vals[i]);
					}
				}
				buf.append(")");
			}
			else {
				// Both branches produce the key on id alone when no column is flagged.
				if(sequence) {
					buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]", sect.toLowerCase() + "_pk"));
					buf.append("(id)");
				}
				else {
					buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]", sect.toLowerCase() + "_pk"));
					buf.append("(id)");
				}
			}			
			// Ends the statement, giving for example "create table Order(id BIGINT NOT
			// NULL,...,CONSTRAINT order_pk PRIMARY KEY(id)) ; ".
			buf.append(") ; \n");
			
			// sequence利用の場合.
			if(sequence) {
				// The sequence is created only if DaoSessionFactory reports that ids are not
				// generated in Java; it is named as the lower-cased section plus "_id_seq".
				if(!DaoSessionFactory.getInstance().isJavaSequence()) {
					// Javaシーケンスじゃない場合に作成します.
					buf.append("create sequence ").append(sect.toLowerCase())
					.append("_id_seq").append("; \n");
				}
			}
		}
	}

	/**
	 * create table文の作成.
	 * 
	 * @param sect
	 *            変換対象のセクション名が設定されます.
	 * @param ini
	 *            設定情報が設定されます.
	 * @return String [create table文]が返されます.
	 */
	@Override
	public String createTable(String sect, final Config ini) {
		// Returns an empty string rather than null when the section produces nothing.
		StringBuilder buf = new StringBuilder();
		this.createOneSection(buf, sect, ini);
		return buf.toString();
	}

	/**
	 * drop table文の作成.
	 * 
	 * @param sect
	 *            変換対象のセクション名が設定されます.
	 * @return String [drop table文]が返されます.
	 */
	@Override
	public String dropTable(final String sect) {
		StringBuilder buf = new StringBuilder();		
		// Uses the section name exactly as given.
		buf.append("drop table ").append(sect).append("; \n");
		return buf.toString();
	}
	
	/**
	 * カラムの追加.
	 * 
	 * @param sect
	 *            変換対象のセクション名が設定されます.
	 * @param column
	 *            追加カラムが設定されます.
	 * @param ini
	 *            取得したい column の情報が存在する
	 *            セクション情報が設定されます.
	 * @return String [カラムの追加]文が返されます.
	 */
	@Override
	public String addColumn(final String sect, final String column, final Config ini) {
		// 指定外のカラム、及び.typeの場合は処理返却.
		if(REM_COLUMNS.contains(column.toLowerCase()) || TableUtil.isType(column)) {
			// Excluded column names and type entries produce an empty string.
			return "";
		}
		
		final StringBuilder buf = new StringBuilder();
		String key;
		String type;
		String not_null;
		String unique;
		String[] one;
		String tmp;
		int lenJ;
		final int[] mode = new int[1];
		
		// カラムの追加.
		buf.append("alter table ").append(sect).append(" add ");
		
		// カラム名を取得.
		type = null;
		not_null = null;
		unique = null;
		key = column;
		one = ini.getAll(sect, key);
		lenJ = one.length;
				
		// Same value resolution as in createOneSection; here index and key only force NOT NULL and
		// leave the primary key alone.
		for(int j = 0; j < lenJ; j ++) {
			tmp = null;

			// タイプマッピング.
			tmp = TableUtil.getColumnName(this, one[j]);
			if(tmp != null) {
				type = tmp;
				continue;
			}

			// 条件マッピング.
			tmp = TableUtil.getColumnType(mode, this, one[j]);
			if(tmp != null) {
				switch(mode[0]) {
				// not null指定.
				case 1:
					not_null = tmp;
					break;
				// unique指定.
				case 2:
					unique = tmp;
					break;
				}
				continue;
			}
			// inxexとkeyを利用.
			if(TableUtil.isIndex(one[j]) || TableUtil.isKey(one[j])) {
				not_null = notNullName();
			}
		}
		if(type == null) {
			// An empty string is returned when no type could be resolved.
			return "";
		}
				
		// カラム名を書き込み.
		buf.append(column.toLowerCase()).append(" ").append(type);
		if(unique != null) {
			buf.append(" ").append(unique);
		}
		if(not_null != null) {
			buf.append(" ").append(not_null);
		}
		// For example, "alter table Order add qty INTEGER NOT NULL; ".
		buf.append("; \n");
		
		return buf.toString();
	}

	/**
	 * カラムの削除.
	 * 
	 * @param sect
	 *            変換対象のセクション名が設定されます.
	 * @param column
	 *            削除対象のカラムが設定されます.
	 * @return String [カラムの削除]文が返されます.
	 */
	@Override
	public String dropColumn(final String sect, final String column) {
		// 指定外のカラム、及び.typeの場合は処理返却.
		if(REM_COLUMNS.contains(column.toLowerCase()) || TableUtil.isType(column)) {
			// The column is dropped by the name given, without the lower-casing addColumn applies.
			return "";
		}
		
		final StringBuilder buf = new StringBuilder();
		buf.append("alter table ").append(sect)
		.append(" drop ").append(column).append("; \n");
		return buf.toString();
	}

	/**
	 * プライマリキーを追加.
	 * 
	 * @param sect
	 *            変換対象のセクション名が設定されます.
	 * @param ini
	 *            取得したい column の情報が存在する
	 *            セクション情報が設定されます.
	 * @return String [プライマリキーの追加]文が返されます.
	 */
	@Override
	public String addPrimaryKey(final String sect, final Config ini) {
		final String[] keys = TableUtil.getColumns(ini, sect);
		if(keys == null || keys.length <= 0) {
			return "";
		}
		
		final StringBuilder buf = new StringBuilder();
		final int len = keys.length;
		final Set<String> use_map = new THashSet<String>();			
		String key;
		String[] one;
		int lenJ;
		
		// プライマリキーの追加.
		buf.append("alter table ").append(sect).append(" add ");
		// Excluded and type keys are skipped in every case here, independent of sequence mode.
		for(int i = 0; i < len; i ++) {
			
			// カラム名を取得.
			key = keys[i];

			// 指定外のカラム、及び.typeの場合は処理返却.
			if(REM_COLUMNS.contains(key.toLowerCase()) || TableUtil.isType(key)) {
				continue;
			}
			
			one = ini.getAll(sect, key);
			lenJ = one.length;
				
			for(int j = 0; j < lenJ; j ++) {
				if(TableUtil.isIndex(one[j])) {
					use_map.add(key.toLowerCase());
				}
				if(TableUtil.isKey(one[j])) {
					use_map.add(key.toLowerCase());
				}
			}
		}
		
		// keys出力.
		if(use_map.size() > 0) {
			// The key always begins with id, with a duplicate id removed. For example, "alter
			// table Order add CONSTRAINT order_pk PRIMARY KEY(id,code); ".
			buf.append(StringUtil.changeString(primaryKeyName()
				, "[KEY_NAME]", sect.toLowerCase() + "_pk")).append("(");
			buf.append("id");
			use_map.remove("id");
			final Object[] vals = use_map.toArray();
			final int lenI = vals.length;
			for(int i = 0; i < lenI; i ++) {
				buf.append(",").append(vals[i]);
			}
			buf.append(")");
		}
		else {
			buf.append(StringUtil.changeString(primaryKeyName()
				, "[KEY_NAME]", sect.toLowerCase() + "_pk"));
			buf.append("(id)");
		}
		buf.append("; \n");
		
		return buf.toString();
	}

	/**
	 * プライマリキーを削除.
	 * 
	 * @param sect
	 *            変換対象のセクション名が設定されます.
	 * @return String 対象のプライマリキーを削除する文が返されます.
	 */
	@Override
	public String dropPrimaryKey(final String sect) {
		// The constraint name uses sect as given plus "_pk", while the create and add statements
		// lower-case the section.
		return "alter table " + sect + " drop constraint " + sect + "_pk" + "; \n";
	}

	/**
	 * Sequenceを削除.
	 * 
	 * @param sect
	 *            変換対象のセクション名が設定されます.
	 * @return String [Sequenceを削除]文が返されます.
	 */
	@Override
	public String dropSequence(final String sect) {
		final StringBuilder buf = new StringBuilder();
		buf.append("drop sequence ").append(sect)
		.append("_id_seq").append("; \n");
		return buf.toString();
	}

	/**
	 * boolean: true 文字列の取得.
	 * 
	 * @return String 文字列が返されます.
	 */
	@Override
	public String getBooleanByTrue() {
		return "true";
	}

	/**
	 * boolean: false 文字列の取得.
	 * 
	 * @return String 文字列が返されます.
	 */
	@Override
	public String getBooleanByFalse() {
		return "false";
	}
	
	/**
	 * UTF8系文字対応のサイズに変換.
	 * 
	 * @param size
	 *            長さが設定されます.
	 * @return int 変換後のサイズが返されます.
	 */
	@Override
	public int getUTF8CharSize(final int size) {
		// Multiplies by three; for example, a size of 100 becomes 300.
		return size * 3;
	}
	
	/**
	 * SQL文区切り文字.
	 * 
	 * @return String 区切り文字が返されます.
	 */
	@Override
	public String getSemicolon() {
		return ";";
	}
	
	/**
	 * Insert時にIDも追加可能かチェック.
	 * 
	 * @return boolean [true]の場合、可能です.
	 */
	@Override
	public boolean isInsertId() {
		return true;
	}
	
	/**
	 * 文字列をtypeに応じてInsertまたはUpdate文に変換.
	 * 
	 * @param type
	 *            変換対象のtypeが設定されます.
	 * @param value
	 *            変換対象のvalue(文字列)が設定されます.
	 * @return String 変換されたInsertまたはUpdate文に変換された文字列が返されます.
	 */
	@Override
	public String convertTypeToData(final String type, final String value)
	{
		// The value is passed through unchanged for every type.
		return value;		
	}
}
