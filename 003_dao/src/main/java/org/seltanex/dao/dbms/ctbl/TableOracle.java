/*
 * Generates Oracle DDL text from a Config in which each section is a table and each key is a
 * column. createTable hands each section to createOneSection, which emits a drop, a create and a
 * named primary key constraint. The constraint name comes from replacing the [KEY_NAME]
 * placeholder in primaryKeyName with the lowercased table name plus _pk, and dropPrimaryKey drops
 * a constraint of that form. When sequencing is on and ids are not assigned on the Java side, a
 * sequence named after the table is also created, and dropSequence removes it. The ALTER builders
 * mirror the MySQL ones apart from these names.
 */
package org.seltanex.dao.dbms.ctbl;

import gnu.trove.THashSet;

import java.util.Set;

import org.seltanex.conf.Config;
import org.seltanex.dao.DaoSessionFactory;
import org.seltanex.util.StringUtil;

/**
 * Oracle用テーブル設定.
 */
public class TableOracle implements Table {
	public TableOracle() {
	}

	@Override
	public String getAdapter() {
		return "oracle";
	}

	@Override
	public String createTable(Config params) {
		StringBuilder buf = new StringBuilder();
		Object[] sections = params.getSections();
		// Returns null rather than an empty string when the config has no sections. Null entries
		// are skipped.
		if (sections == null || sections.length <= 0) {
			return null;
		}
		int len = sections.length;
		for (int i = 0; i < len; i++) {
			if (sections[i] != null) {
				createOneSection(buf, (String) sections[i], params);
			}
		}
		return buf.toString();
	}

	@Override
	public String typeByBoolean() {
		// Booleans are kept as a one-character string holding 1 or 0, matching getBooleanByTrue
		// and getBooleanByFalse.
		return "char(1)";
	}

	@Override
	public String typeByInt() {
		return "NUMBER(10)";
	}

	@Override
	public String typeByLong() {
		return "NUMBER(19)";
	}

	@Override
	public String typeByFloat() {
		return "FLOAT";
	}

	@Override
	public String typeByDouble() {
		// Oracle FLOAT serves for both float and double values.
		return "FLOAT";
	}

	@Override
	public String typeByBytes() {
		return "BLOB";
	}

	@Override
	public String typeByChar() {
		return "VARCHAR2(255)";
	}

	@Override
	public String typeByText() {
		return "CLOB";
	}

	@Override
	public String typeByDate() {
		return "DATE";
	}

	@Override
	public String typeByTime() {
		// Oracle DATE carries a time of day, so time and timestamp values map to it as well.
		return "DATE";
	}

	@Override
	public String typeByTimestamp() {
		return "DATE";
	}

	@Override
	public String primaryKeyName() {
		// Every caller shown replaces [KEY_NAME] with StringUtil.changeString before appending the
		// clause.
		return "CONSTRAINT [KEY_NAME] PRIMARY KEY";
	}

	@Override
	public String indexName() {
		return null;
	}

	@Override
	public String notNullName() {
		return "NOT NULL";
	}

	@Override
	public String uniqueName() {
		return "UNIQUE";
	}

	/**
	 * Appends the drop and create statements, plus a create sequence statement when needed, for
	 * one section to buf. Nothing is appended for a null section or one without columns.
	 */
	private void createOneSection(StringBuilder buf, String section, Config params) {
		if (section == null) {
			return;
		}
		boolean sequence;
		// "@sequence" defaults to true when absent, which adds a leading id column of typeByLong()
		// marked NOT NULL (the primary key makes it unique).
		if (params.size(section, "@sequence") > 0) {
			sequence = params.getBoolean(section, "@sequence", 0);
		} else {
			sequence = true;
		}
		String[] keys = TableUtil.getColumns(params, section);
		if (keys == null || keys.length <= 0) {
			return;
		}
		int len = keys.length;
		Set<String> primaryKey = new THashSet<String>();
		buf.append(dropTable(section));
		buf.append("create table ").append(section).append("(");
		boolean next = false;
		boolean createId = false;
		if (sequence) {
			buf.append("id ").append(typeByLong()).append(" ")
					.append(notNullName());
			next = true;
		} else {
			// Without a sequence no id column is generated. createId then lets keys listed in
			// REM_COLUMNS through, so the config can define those columns itself.
			next = false;
			createId = true;
		}
		for (int i = 0; i < len; i++) {
			// The comma is written before a column and next is cleared. A column later skipped for
			// lacking a type leaves its comma in place, and the following column uses it.
			if (next) {
				buf.append(",");
				next = false;
			}
			String key = keys[i];
			String type = null;
			String not_null = null;
			String unique = null;
			String[] one = params.getAll(section, key);
			int lenJ = one.length;
			int[] mode = new int[1];
			if (createId || REM_COLUMNS.contains(key.toLowerCase()) == false) {
				// Keys flagged by TableUtil.isType are ignored here, since Oracle gets no engine
				// option.
				if (TableUtil.isType(key) == false) {
					for (int j = 0; j < lenJ; j++) {
						String tmp = null;
						// Each value is tested in turn: a type mapping sets the type, mode 1 sets
						// NOT NULL, mode 2 sets UNIQUE, and an index or key flag adds the
						// lowercased column to the key set and forces NOT NULL.
						if ((tmp = TableUtil.getColumnName(this, one[j])) != null) {
							type = tmp;
						} else if ((tmp = TableUtil.getColumnType(mode, this, one[j])) != null) {
							// ユニークやNOT-NULL設定.
							switch (mode[0]) {
								case 1:
									not_null = tmp;
									break;
								case 2:
									unique = tmp;
									break;
								default:
									break;
							}
						} else {
							if (TableUtil.isIndex(one[j])) {
								primaryKey.add(key.toLowerCase());
								not_null = notNullName();
							}
							if (TableUtil.isKey(one[j])) {
								primaryKey.add(key.toLowerCase());
								not_null = notNullName();
							}
						}
					}
					// A column without a recognised type produces no definition.
					if (type == null) {
						continue;
					}
					buf.append(key.toLowerCase()).append(" ").append(type);
					// ユニーク.
					if (unique != null) {
						buf.append(" ").append(unique);
					}
					// NOT-NULL.
					if (not_null != null) {
						buf.append(" ").append(not_null);
					}
					next = true;
				}
			}
		}
		// Ensures a single comma before the constraint clause follows the last written column.
		if (buf.toString().endsWith(",") == false) {
			buf.append(",");
		}
		// For example, section Users with flagged name and code gives CONSTRAINT users_pk PRIMARY
		// KEY(id,name,code). The flagged columns follow id in hash-set order.
		if (primaryKey.size() > 0) {
			buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]",
					section.toLowerCase() + "_pk")).append("(");
			if (sequence) {
				buf.append("id");
				Object[] vals = primaryKey.toArray();
				int lenI = vals.length;
				for (int i = 0; i < lenI; i++) {
					buf.append(",").append(vals[i]);
				}
			} else {
				buf.append("id");
				// Removed so that a configured id column flagged as a key is not listed twice.
				primaryKey.remove("id");
				Object[] vals = primaryKey.toArray();
				int lenI = vals.length;
				for (int i = 0; i < lenI; i++) {
					buf.append(",").append(vals[i]);
				}
			}
			buf.append(")");
		} else if (sequence) {
			buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]",
					section.toLowerCase() + "_pk"));
			buf.append("(id)");
		} else {
			buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]",
					section.toLowerCase() + "_pk"));
			buf.append("(id)");
		}
		// The constraint closes the column list; no table option follows it.
		buf.append(") ; \n");

		// A sequence is needed only when ids come from the database. For example, section Users
		// gives create sequence users_id_seq start with 1 increment by 1 maxvalue
		// 9223372036854775807 ;
		if (sequence && DaoSessionFactory.getInstance().isJavaSequence() == false) {
			// OracleのSequence作成.
			buf.append("create sequence ")
					.append(section.toLowerCase() + "_id_seq")
					.append(" start with 1 increment by 1 maxvalue ").append(Long.MAX_VALUE)
					.append(" ;\n");
		}
	}

	@Override
	public String createTable(String name, Config config) {
		StringBuilder buf = new StringBuilder();
		createOneSection(buf, name, config);
		return buf.toString();
	}

	@Override
	public String dropTable(String name) {
		StringBuilder buf = new StringBuilder();
		buf.append("drop table ").append(name).append("; \n");
		return buf.toString();
	}

	@Override
	public String addColumn(String table, String column, Config config) {
		// Table-type keys and names in REM_COLUMNS produce an empty string, as does a column whose
		// values give no type.
		if (REM_COLUMNS.contains(column.toLowerCase())) {
			return "";
		} else if (TableUtil.isType(column)) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		buf.append("alter table ").append(table).append(" add ");
		String type = null;
		String not_null = null;
		String unique = null;
		// The table name doubles as the config section for the column's values.
		String[] one = config.getAll(table, column);
		int lenJ = one.length;
		int[] mode = new int[1];
		for (int j = 0; j < lenJ; j++) {
			String tmp = null;
			if ((tmp = TableUtil.getColumnName(this, one[j])) != null) {
				type = tmp;
			} else if ((tmp = TableUtil.getColumnType(mode, this, one[j])) != null) {
				// ユニークやNOT-NULL設定.
				switch (mode[0]) {
					case 1:
						not_null = tmp;
						break;
					case 2:
						unique = tmp;
						break;
					default:
						break;
				}
			} else if (TableUtil.isIndex(one[j]) || TableUtil.isKey(one[j])) {
				not_null = notNullName();
			}
		}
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
		buf.append("; \n");
		return buf.toString();
	}

	@Override
	public String dropColumn(String table, String column) {
		// Returns an empty string for the same columns that addColumn skips.
		if (REM_COLUMNS.contains(column.toLowerCase())) {
			return "";
		} else if (TableUtil.isType(column)) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		buf.append("alter table ").append(table).append(" drop ").append(column)
				.append("; \n");
		return buf.toString();
	}

	@Override
	public String addPrimaryKey(String table, Config config) {
		// Returns an empty string when the table has no columns. Otherwise the constraint is named
		// from the lowercased table argument plus _pk and always starts with id.
		String[] keys = TableUtil.getColumns(config, table);
		if (keys == null || keys.length <= 0) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		buf.append("alter table ").append(table).append(" add ");
		int len = keys.length;
		Set<String> primaryKey = new THashSet<String>();
		for (int i = 0; i < len; i++) {
			String key = keys[i];
			if (REM_COLUMNS.contains(key.toLowerCase())) {
				continue;
			} else if (TableUtil.isType(key)) {
				continue;
			}
			String[] one = config.getAll(table, key);
			int lenJ = one.length;
			for (int j = 0; j < lenJ; j++) {
				if (TableUtil.isIndex(one[j]) || TableUtil.isKey(one[j])) {
					primaryKey.add(key.toLowerCase());
				}
			}
		}
		if (primaryKey.size() > 0) {
			buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]",
					table.toLowerCase() + "_pk")).append("(");
			buf.append("id");
			primaryKey.remove("id");
			Object[] vals = primaryKey.toArray();
			int lenI = vals.length;
			for (int i = 0; i < lenI; i++) {
				buf.append(",").append(vals[i]);
			}
			buf.append(")");
		} else {
			buf.append(StringUtil.changeString(primaryKeyName(), "[KEY_NAME]",
					table.toLowerCase() + "_pk"));
			buf.append("(id)");
		}
		buf.append(" ; \n");
		return buf.toString();
	}

	@Override
	public String dropPrimaryKey(String table) {
		// Drops the constraint by the table_pk form used when the key was added. The add side
		// lowercased that name.
		return "alter table " + table + " " + "drop constraint " + table
				+ "_pk" + "; \n";
	}

	@Override
	public String dropSequence(String table) {
		// Builds the name as table_id_seq, the same pattern createOneSection uses when it creates
		// the sequence.
		StringBuilder buf = new StringBuilder();
		buf.append("drop sequence ").append(table).append("_id_seq")
				.append("; \n");
		return buf.toString();
	}

	@Override
	public String getBooleanByTrue() {
		return "1";
	}

	@Override
	public String getBooleanByFalse() {
		return "0";
	}

	public int getUTF8CharSize(int size) {
		// Character sizes pass through unchanged.
		return size;
	}

	@Override
	public String getSemicolon() {
		return ";";
	}

	@Override
	public boolean isInsertId() {
		return true;
	}

	@Override
	public String convertTypeToData(String type, String value) {
		return value; // Oracleはそのまま.
	}

}
