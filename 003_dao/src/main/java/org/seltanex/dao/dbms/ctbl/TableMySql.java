/*
 * Generates MySQL DDL text from a Config in which each section is a table and each key is a
 * column. createTable walks the sections and passes each one to createOneSection, which emits a
 * drop, then a create with a leading id column when sequencing is on, then a primary key clause.
 * The typeBy*, notNullName, uniqueName and primaryKeyName methods supply the MySQL spellings.
 * TableUtil reads them through this object when it decodes column values. addColumn, dropColumn,
 * addPrimaryKey and dropPrimaryKey each build a single ALTER statement for an existing table.
 */
package org.seltanex.dao.dbms.ctbl;

import gnu.trove.THashSet;

import java.util.Set;

import org.seltanex.conf.Config;
import org.seltanex.dao.DaoSessionFactory;

/**
 * My-SQL用テーブル設定.
 */
public class TableMySql implements Table {
	public TableMySql() {
	}

	@Override
	public String getAdapter() {
		return "mysql";
	}

	@Override
	public String createTable(Config params) {
		StringBuilder buf = new StringBuilder();
		Object[] sections = params.getSections();
		// Returns null rather than an empty string when the config has no sections. Null entries
		// are skipped, and a section that yields no columns appends nothing.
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
		return "TINYINT(1)";
	}

	@Override
	public String typeByInt() {
		return "INT";
	}

	@Override
	public String typeByLong() {
		return "BIGINT";
	}

	@Override
	public String typeByFloat() {
		return "FLOAT";
	}

	@Override
	public String typeByDouble() {
		return "DOUBLE";
	}

	@Override
	public String typeByBytes() {
		return "LONGBLOB";
	}

	@Override
	public String typeByChar() {
		return "VARCHAR(100)";
	}

	@Override
	public String typeByText() {
		return "TEXT";
	}

	@Override
	public String typeByDate() {
		return "DATE";
	}

	@Override
	public String typeByTime() {
		return "TIME";
	}

	@Override
	public String typeByTimestamp() {
		return "DATETIME";
	}

	@Override
	public String primaryKeyName() {
		return "PRIMARY KEY";
	}

	@Override
	public String indexName() {
		// No index keyword is supplied; createOneSection puts index-flagged columns into the
		// primary key instead.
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
	 * Appends the drop and create statements for one section to buf. Nothing is appended when the
	 * section is null or TableUtil finds no columns in it.
	 */
	private void createOneSection(StringBuilder buf, String section, Config params) {
		if (section == null) {
			return;
		}
		boolean sequence;
		// A missing @sequence counts as true. When it is true, a BIGINT UNSIGNED id column is
		// written first, and id always leads the primary key.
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
		String tableType = null;
		Set<String> primaryKey = new THashSet<String>();
		buf.append(dropTable(section));
		buf.append("create table ").append(section).append("(");
		boolean next = false;
		boolean createId = false;
		if (sequence) {
			// When ids come from the Java-side sequence, AUTO_INCREMENT is left off so MySQL does
			// not generate them itself.
			if (DaoSessionFactory.getInstance().isJavaSequence()) {
				buf.append("id BIGINT UNSIGNED NOT NULL");
			} else {
				buf.append("id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT");
			}
			next = true;
		} else {
			// Without a sequence no id column is generated. createId then lets every key past the
			// REM_COLUMNS filter, so columns of those names defined in the config are emitted.
			next = false;
			createId = true;
		}
		for (int i = 0; i < len; i++) {
			// The separator is written before a column and next is cleared at once. If that column
			// is then skipped for lacking a type, its comma stays in place and serves the
			// following column, so two commas never appear in a row.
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
			// A one-element array lets TableUtil.getColumnType report which modifier it matched: 1
			// for NOT NULL, 2 for UNIQUE, anything else ignored.
			int[] mode = new int[1];
			if (createId || REM_COLUMNS.contains(key.toLowerCase()) == false) {
				// A type key defines no column. Its first value becomes the ENGINE option written
				// after the closing parenthesis.
				if (TableUtil.isType(key)) {
					tableType = one[0];
				} else {
					for (int j = 0; j < lenJ; j++) {
						String tmp = null;
						// Each value of the key is tested in turn. A type mapping sets the column
						// type; a modifier sets UNIQUE or NOT NULL; an index or key flag adds the
						// lowercased column to the primary key set and forces NOT NULL. A later
						// value overrides an earlier one of the same kind.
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
					// A column with no recognised type gets no definition, and next stays false.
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
		// Ensures exactly one comma before the key clause. After a written column next is still
		// true, so no comma follows it yet.
		if (!buf.toString().endsWith(",")) {
			buf.append(",");
		}
		if (primaryKey.size() > 0) {
			buf.append(primaryKeyName()).append("(");
			// The key list always starts with id, followed by the flagged columns in the hash
			// set's iteration order, not the config order. For example, flagged name and code give
			// PRIMARY KEY(id,name,code) or PRIMARY KEY(id,code,name).
			if (sequence) {
				buf.append("id");
				Object[] vals = primaryKey.toArray();
				int lenI = vals.length;
				for (int i = 0; i < lenI; i++) {
					buf.append(",").append(vals[i]);
				}
			} else {
				buf.append("id");
				// Removed so that a configured id column flagged as a key is not listed again
				// after the leading id.
				primaryKey.remove("id");
				Object[] vals = primaryKey.toArray();
				int lenI = vals.length;
				for (int i = 0; i < lenI; i++) {
					buf.append(",").append(vals[i]);
				}
			}
			buf.append(")");
		} else if (sequence) {
			buf.append(primaryKeyName()).append("(id)");
		} else {
			buf.append(primaryKeyName()).append("(id)");
		}
		buf.append(")");
		// For example, a type key holding InnoDB makes the statement end with ) ENGINE=InnoDB ;
		// and a newline.
		if (tableType != null) {
			buf.append(" ENGINE=").append(tableType);
		}
		buf.append(" ; \n");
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
		buf.append("drop table ").append(name)
				.append("; \n");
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
		// The table name doubles as the config section that the column's values are read from.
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
		// Skips the same columns that addColumn skips and returns an empty string for them.
		if (REM_COLUMNS.contains(column.toLowerCase())) {
			return "";
		} else if (TableUtil.isType(column)) {
			return "";
		}
		StringBuilder buf = new StringBuilder();
		buf.append("alter table ").append(table)
				.append(" drop ").append(column).append("; \n");
		return buf.toString();
	}

	@Override
	public String addPrimaryKey(String table, Config config) {
		// Returns an empty string when the table has no columns. Otherwise the key always starts
		// with id, whatever the @sequence setting.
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
			buf.append(primaryKeyName()).append("(");
			buf.append("id");
			primaryKey.remove("id");
			Object[] vals = primaryKey.toArray();
			int lenI = vals.length;
			for (int i = 0; i < lenI; i++) {
				buf.append(",").append(vals[i]);
			}
			buf.append(")");
		} else {
			buf.append(primaryKeyName()).append("(id)");
		}
		buf.append(" ; \n");
		return buf.toString();
	}

	@Override
	public String dropPrimaryKey(String table) {
		// MySQL has only one primary key per table, so no constraint name is needed to drop it.
		return "alter table " + table + " " + "drop primary key"
				+ " ; \n";
	}

	@Override
	public String dropSequence(String table) {
		// No sequence object exists for MySQL, since ids come from AUTO_INCREMENT or from the Java
		// side.
		return null;
	}

	@Override
	public String getBooleanByTrue() {
		// Booleans are stored as TINYINT(1), so true and false are written as 1 and 0.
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
		return false;
	}

	@Override
	public String convertTypeToData(String type, String value) {
		return value; // MySqlはそのまま.
	}

}
