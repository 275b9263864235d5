/*
 * Generates Apache Derby DDL text from a Config whose sections describe tables. createTable walks
 * the sections and hands each one to createOneSection, which appends a drop table statement and
 * then a create table statement to one shared StringBuilder. The class supplies Derby's type and
 * keyword strings through its typeBy and Name methods, and passes itself to TableUtil when it
 * resolves configured values. addColumn, dropColumn, addPrimaryKey and dropPrimaryKey each build
 * one alter table statement under the same configuration rules. Statements end with a newline
 * only, which matches getSemicolon's empty string.
 */
package org.seltanex.dao.dbms.ctbl;

import gnu.trove.THashSet;

import java.util.Set;

import org.seltanex.conf.Config;
import org.seltanex.dao.DaoSessionFactory;

/**
 * Derby用のテーブル作成.
 */
public class TableDerby implements Table {

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#getAdapter()
	 */
	@Override
	public String getAdapter() {
		return "derby";
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#createTable(org.seltanex
	 * .conf.Config)
	 */
	@Override
	public String createTable(final Config params) {
		final StringBuilder buf = new StringBuilder();
		final Object[] sections = params.getSections();
		int len;
		// Returns null, not an empty string, when the configuration has no sections. Null entries
		// are skipped, and every other section is cast to String and appended in array order.
		if (sections != null && (len = sections.length) > 0) {
			for (int i = 0; i < len; i++) {
				if (sections[i] != null) {
					this.createOneSection(buf, (String) sections[i], params);
				}
			}
			return buf.toString();
		}
		return null;
	}

	/**
	 * boolean属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByBoolean() {
		// Booleans are stored as one character, which holds the strings from getBooleanByTrue and
		// getBooleanByFalse.
		return "CHAR(1)";
	}
	
	/**
	 * int属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByInt() {
		return "INT";
	}
	
	/**
	 * long属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByLong() {
		return "BIGINT";
	}
	
	/**
	 * float属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByFloat() {
		return "REAL";
	}
	
	/**
	 * double属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByDouble() {
		return "DOUBLE PRECISION";
	}
	
	/**
	 * bytes属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByBytes() {
		return "BLOB";
	}
	
	/**
	 * char属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByChar() {
		return "VARCHAR(255)";
	}
	
	/**
	 * text属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByText() {
		return "LONG VARCHAR";
	}
	
	/**
	 * date属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByDate() {
		return "DATE";
	}
	
	/**
	 * time属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByTime() {
		return "TIME";
	}
	
	/**
	 * timestamp属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByTimestamp() {
		return "TIMESTAMP";
	}

	/**
	 * プライマリ属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String primaryKeyName() {
		return "PRIMARY KEY";
	}
	
	/**
	 * インデックス属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String indexName() {
		return null;
	}
	
	/**
	 * not null属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String notNullName() {
		return "NOT NULL";
	}
	
	/**
	 * unique属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String uniqueName() {
		return null;
	}

	/**
	 * 設定情報から、セクション単位のテーブル生成.
	 * 
	 * @param buf
	 *            テーブル生成用SQLの出力先が格納されています.
	 * @param section
	 *            セクション名が格納されています.
	 * @param params
	 *            設定情報が格納されています.
	 */
	private void createOneSection(final StringBuilder buf, final String section, final Config params) {
		// createTable(Config) already filters out null sections, but createTable(String, Config)
		// passes its name straight through.
		if (section == null) {
			return;
		}
		final boolean sequence;
		// @sequence defaults to true when the section does not set it; when it is set, only its
		// first value (index 0) is read.
		if (params.size(section, "@sequence") > 0) {
			sequence = params.getBoolean(section, "@sequence", 0);
		} else {
			sequence = true;
		}
		String key;
		String[] keys;
		// A section without columns returns before anything is appended, so it contributes neither
		// a drop nor a create statement.
		if((keys = TableUtil.getColumns(params, section)) == null || keys.length <= 0) {return;}
		int len = keys.length;

		final Set<String> primaryKey = new THashSet<String>();
		buf.append(this.dropTable(section));
		buf.append("create table ").append(section).append("(");

		boolean next = false;
		final boolean createId;
		// With sequence on, an id column is written first and createId stays false, so the loop
		// skips any configured column listed in REM_COLUMNS. With sequence off, no id is generated
		// and such columns are emitted from the configuration.
		if (sequence) {
			// When Java assigns the ids, id is a plain BIGINT; otherwise Derby fills it as an
			// identity column counting 1, 2, 3 and so on.
			if (DaoSessionFactory.getInstance().isJavaSequence()) {
				buf.append("id BIGINT NOT NULL");
			} else {
				buf.append("id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)");
			}
			next = true;
			createId = false;
		} else {
			next = false;
			createId = true;
		}
		for (int i = 0; i < len; i++) {
			// The separator is written lazily, before the next column rather than after the
			// current one, so a skipped or typeless column adds no comma of its own.
			if (next) {
				buf.append(",");
				next = false;
			}
			key = keys[i];
			String type = null;
			String not_null = null;
			String unique = null;
			String tmp;
			final String[] one = params.getAll(section, key);
			final int lenJ = one.length;
			final int[] mode = new int[1];
			// This check runs after the comma is written, so a skipped column leaves that comma in
			// place for the next column that is emitted.
			if ((!createId && REM_COLUMNS.contains(key.toLowerCase())) || TableUtil.isType(key)) {
				continue;
			}
			// Each configured value is classified in turn. A resolved type comes first, then a
			// mode-tagged attribute (mode 1 sets NOT NULL, mode 2 sets unique, other modes are
			// dropped), and anything else is tested for index and key markers. A later value of
			// the same kind overwrites an earlier one.
			for (int j = 0; j < lenJ; j++) {
				tmp = null;
				if ((tmp = TableUtil.getColumnName(this, one[j])) != null) {
					type = tmp;
				} else if ((tmp = TableUtil.getColumnType(mode, this, one[j])) != null) {
					switch (mode[0]) {
					case 1:
						not_null = tmp;
						break;
					case 2:
						unique = tmp;
						break;
					}
				} else {
					// Index and key markers both put the lowercased column into the primary key
					// set and set the NOT NULL keyword.
					if (TableUtil.isIndex(one[j])) {
						primaryKey.add(key.toLowerCase());
						not_null = this.notNullName();
					}
					if (TableUtil.isKey(one[j])) {
						primaryKey.add(key.toLowerCase());
						not_null = this.notNullName();
					}
				}
			}
			// A column whose values never resolve to a type is left out of the table, even though
			// a key marker has already added it to primaryKey.
			if (type != null) {
				buf.append(key.toLowerCase()).append(" ").append(type);
				if (unique != null) {
					buf.append(" ").append(unique);
				}
				if (not_null != null) {
					buf.append(" ").append(not_null);
				}
				next = true;
			}
		}
		// The buffer ends with a comma here only if the last column was skipped or typeless;
		// otherwise one is added, so the key clause always follows a comma.
		if (!buf.toString().endsWith(",")) {
			buf.append(",");
		}
		// Example: a sequenced section user, without Java ids, with one unmarked column name
		// resolving to VARCHAR(255), gives create table user(id BIGINT NOT NULL GENERATED ALWAYS
		// AS IDENTITY (START WITH 1, INCREMENT BY 1),name VARCHAR(255),PRIMARY KEY(id)).
		if (primaryKey.size() > 0) {
			buf.append(this.primaryKeyName()).append("(");
			if (sequence) {
				buf.append("id");
				final Object[] vals = primaryKey.toArray();
				final int lenI = vals.length;
				for (int i = 0; i < lenI; i++) {
					buf.append(",").append(vals[i]);
				}
			} else {
				// Without a sequence, id is still written first and is removed from the set so
				// that it is not listed twice. The columns after it follow THashSet iteration
				// order.
				buf.append("id");
				primaryKey.remove("id");
				final Object[] vals = primaryKey.toArray();
				final int lenI = vals.length;
				for (int i = 0; i < lenI; i++) {
					buf.append(",").append(vals[i]);
				}
			}
			buf.append(")");
		} else if (sequence) {
			buf.append(this.primaryKeyName());
			buf.append("(id)");
		} else {
			buf.append(this.primaryKeyName());
			buf.append("(id)");
		}
		buf.append(")");
		buf.append("\n");
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#createTable(java.lang.
	 * String, org.seltanex.conf.Config)
	 */
	@Override
	public String createTable(final String name, final Config config) {
		// Unlike createTable(Config), this returns an empty string rather than null when the
		// section yields nothing.
		final StringBuilder buf = new StringBuilder();
		this.createOneSection(buf, name, config);
		return buf.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#dropTable(java.lang.String
	 * )
	 */
	@Override
	public String dropTable(final String name) {
		final StringBuilder buf = new StringBuilder();
		buf.append("drop table ").append(name).append("\n");
		return buf.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#addColumn(java.lang.String
	 * , java.lang.String, org.seltanex.conf.Config)
	 */
	@Override
	public String addColumn(final String table, final String column,
			final Config config) {
		// Columns in REM_COLUMNS, or columns recognised by TableUtil.isType, produce an empty
		// string instead of a statement.
		if (REM_COLUMNS.contains(column.toLowerCase()) || TableUtil.isType(column)) {
			return "";
		}
		final StringBuilder buf = new StringBuilder();
		buf.append("alter table ").append(table).append(" add ");

		String type = null;
		String not_null = null;
		String unique = null;
		String tmp;
		final String[] one = config.getAll(table, column);
		final int lenJ = one.length;
		final int[] mode = new int[1];
		for (int j = 0; j < lenJ; j++) {
			tmp = null;
			if ((tmp = TableUtil.getColumnName(this, one[j])) != null) {
				type = tmp;
			} else if ((tmp = TableUtil.getColumnType(mode, this, one[j])) != null) {
				switch (mode[0]) {
				case 1:
					not_null = tmp;
					break;
				case 2:
					unique = tmp;
					break;
				}
			} else {
				// Here index and key markers only force NOT NULL. Putting the column into a
				// primary key is left to addPrimaryKey.
				if (TableUtil.isIndex(one[j]) || TableUtil.isKey(one[j])) {
					not_null = this.notNullName();
				}
			}
		}

		// Without a resolved type there is no statement, so a column that has only attributes
		// returns an empty string.
		if (type == null) {
			return "";
		}
		buf.append(column.toLowerCase()).append(" ").append(type);
		if (unique != null) {
			buf.append(" ").append(unique);
		}
		if (not_null != null) {
			buf.append(" ").append(not_null);
		}
		buf.append("\n");

		return buf.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#dropColumn(java.lang.String
	 * , java.lang.String)
	 */
	@Override
	public String dropColumn(final String table, final String column) {
		if (REM_COLUMNS.contains(column.toLowerCase()) || TableUtil.isType(column)) {
			return "";
		}
		final StringBuilder buf = new StringBuilder();
		buf.append("alter table ").append(table).append(" drop ").append(column)
				.append("\n");
		return buf.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#addPrimaryKey(java.lang
	 * .String, org.seltanex.conf.Config)
	 */
	@Override
	public String addPrimaryKey(final String table, final Config config) {
		String[] keys;
		int len;
		// Returns an empty string when the table has no configured columns, and otherwise exactly
		// one alter table statement.
		if((keys = TableUtil.getColumns(config, table)) != null && (len = keys.length) > 0) {
			final StringBuilder buf = new StringBuilder();
			buf.append("alter table ").append(table).append(" add ");
			int i;
			String key;
			String[] one;
			final Set<String> primaryKey;
			primaryKey = new THashSet<String>();
			for (i = 0; i < len; i++) {
				key = keys[i];
				if (REM_COLUMNS.contains(key.toLowerCase())
						|| TableUtil.isType(key)) {
					continue;
				}
				one = config.getAll(table, key);
				int j;
				final int lenJ = one.length;
				for (j = 0; j < lenJ; j++) {
					if (TableUtil.isIndex(one[j]) || TableUtil.isKey(one[j])) {
						primaryKey.add(key.toLowerCase());
					}
				}
			}
			// Example: columns code and id, both marked, give alter table T add PRIMARY
			// KEY(id,code). id is written first and is removed from the set so that it appears
			// once.
			if (primaryKey.size() > 0) {
				buf.append(this.primaryKeyName()).append("(");
				buf.append("id");
				primaryKey.remove("id");
				final Object[] vals = primaryKey.toArray();
				final int lenI = vals.length;
				for (i = 0; i < lenI; i++) {
					buf.append(",").append(vals[i]);
				}
				buf.append(")");
			} else {
				buf.append(this.primaryKeyName()).append("(id)");
			}
			buf.append("\n");
			return buf.toString();
		}
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#dropPrimaryKey(java.lang
	 * .String)
	 */
	@Override
	public String dropPrimaryKey(final String table) {
		// The Derby form drops the key without naming a constraint.
		return "alter table " + table + " drop primary key\n";
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#dropSequence(java.lang
	 * .String)
	 */
	@Override
	public String dropSequence(final String table) {
		// Returns null because createOneSection creates no separate sequence object here; id is
		// either an identity column or filled from Java.
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#getBooleanByTrue()
	 */
	public String getBooleanByTrue() {
		return "1";
	}

	/**
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#getBooleanByFalse()
	 */
	public String getBooleanByFalse() {
		return "0";
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#getUTF8CharSize(int)
	 */
	public int getUTF8CharSize(final int size) {
		// Allows three bytes per character, so a 100-character field needs 300.
		return size * 3;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#getSemicolon()
	 */
	public String getSemicolon() {
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#isInsertId()
	 */
	public boolean isInsertId() {
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#convertTypeToData(
	 * java.lang.String, java.lang.String)
	 */
	public String convertTypeToData(final String type, final String value) {
		// Only the exact lowercase type names date, time and timestamp are wrapped. For example,
		// type time with value x becomes time(x), while DATE or any other type returns the value
		// unchanged.
		if ("date".equals(type)) {
			return new StringBuilder("date(").append(value).append(")").toString();
		} else if ("time".equals(type)) {
			return new StringBuilder("time(").append(value).append(")").toString();
		} else if ("timestamp".equals(type)) {
			return new StringBuilder("timestamp(").append(value).append(")").toString();
		}
		return value;
	}
}
