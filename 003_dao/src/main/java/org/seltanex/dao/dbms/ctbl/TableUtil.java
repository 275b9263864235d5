/*
 * Static helpers that turn words from table-definition values into the DBMS-specific names a Table
 * supplies, and that separate column keys from other definition keys.
 */
package org.seltanex.dao.dbms.ctbl;

import java.util.ArrayList;
import java.util.List;

import org.seltanex.conf.Config;

/**
 * テーブル定義ユーティリティ.
 */
class TableUtil {
	private TableUtil() {
	}

	/**
	 * セクション内のカラム定義キー一覧を取得(@で始まる固有定義は除外).
	 */
	static String[] getColumns(Config ini, String sect) {
		// Returns null, not an empty array, when the section has no keys.
		String[] keys = ini.getKeys(sect);
		if (keys == null) {
			return null;
		}
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < keys.length; i++) {
			// Keys starting with TableMaster.SPECIAL_DEFINE are left out of the column list.
			if (!keys[i].startsWith(TableMaster.SPECIAL_DEFINE)) {
				ret.add(keys[i]);
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * テーブルタイプ指定キー(.type)かチェック.
	 */
	static boolean isType(String key) {
		// Matches the ".type" key, which holds a table setting rather than a column.
		return ".type".equalsIgnoreCase(key.trim());
	}

	/**
	 * 型名(boolean,int,long,float,double,bytes,char,text,date,time,timestamp)をDBMSの型に変換.
	 */
	static String getColumnName(Table table, String word) {
		// Returns null for words that are not type names, which lets callers tell the type apart
		// from modifiers such as "not null".
		String w = word.trim().toLowerCase();
		if ("boolean".equals(w)) {
			return table.typeByBoolean();
		} else if ("int".equals(w)) {
			return table.typeByInt();
		} else if ("long".equals(w)) {
			return table.typeByLong();
		} else if ("float".equals(w)) {
			return table.typeByFloat();
		} else if ("double".equals(w)) {
			return table.typeByDouble();
		} else if ("bytes".equals(w)) {
			return table.typeByBytes();
		} else if ("char".equals(w)) {
			return table.typeByChar();
		} else if ("text".equals(w)) {
			return table.typeByText();
		} else if ("date".equals(w)) {
			return table.typeByDate();
		} else if ("time".equals(w)) {
			return table.typeByTime();
		} else if ("timestamp".equals(w)) {
			return table.typeByTimestamp();
		}
		return null;
	}

	/**
	 * 条件(not null:mode=1, unique:mode=2)をDBMSの指定名に変換.
	 */
	static String getColumnType(int[] mode, Table table, String word) {
		// mode is an out-parameter: mode[0] becomes 1 for not null and 2 for unique, and stays
		// unchanged when null is returned.
		String w = word.trim().toLowerCase();
		if ("not null".equals(w)) {
			mode[0] = 1;
			return table.notNullName();
		} else if ("unique".equals(w)) {
			mode[0] = 2;
			return table.uniqueName();
		}
		return null;
	}

	/**
	 * index指定かチェック.
	 */
	static boolean isIndex(String word) {
		return "index".equalsIgnoreCase(word.trim());
	}

	/**
	 * key指定かチェック.
	 */
	static boolean isKey(String word) {
		return "key".equalsIgnoreCase(word.trim());
	}
}
