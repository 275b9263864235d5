/*
 * Generates Firebird DDL text from a Config whose sections describe tables, walking sections and
 * classifying column values the same way as the Derby adapter but with Firebird types and
 * statement endings. For each section, createOneSection appends a drop table statement, a create
 * table statement with a named primary key constraint and, when ids are not assigned from Java, a
 * create sequence statement, each ending in a semicolon and newline. The constraint and sequence
 * names come from the lowercased section name. dropPrimaryKey rebuilds the constraint name, and
 * dropSequence appends the same _id_seq suffix. The alter table helpers for columns and keys reuse
 * the same configuration rules.
 */
package org.seltanex.dao.dbms.ctbl;

import gnu.trove.THashSet;

import java.util.Set;

import org.seltanex.conf.Config;
import org.seltanex.dao.DaoSessionFactory;
import org.seltanex.util.StringUtil;

/**
 * FireBird用のテーブル作成.
 */
public class TableFireBird implements Table {

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#getAdapter()
	 */
	@Override
	public String getAdapter() {
		return "firebirdsql";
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
		
		// Null when there are no sections; otherwise the statements of each non-null section are
		// concatenated in array order.
		if(sections != null && sections.length > 0) {
			int len = sections.length;
			for(int i = 0; i < len; i ++) {
				if(sections[i] != null)
					createOneSection(buf, (String)sections[i], params);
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
		// Booleans are stored as one character, which holds the "1" or "0" from getBooleanByTrue
		// and getBooleanByFalse.
		return "CHAR(1)";
	}
	
	/**
	 * int属性名の取得.
	 *
	 * @return 対応するDBMSの属性名が格納されています.
	 */
	public String typeByInt() {
		return "INTEGER";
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
		return "FLOAT";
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
		// Binary data goes into a BLOB with sub-type 0.
		return "BLOB SUB_TYPE 0";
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
		return "VARCHAR(32767)";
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
		// "[KEY_NAME]" becomes "<table>_pk", the name that dropPrimaryKey drops.
		return "CONSTRAINT [KEY_NAME] PRIMARY KEY";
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
		return "UNIQUE";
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
		// A null name yields no output; createTable(String, Config) passes its name through
		// unchecked.
		if (section == null) {
			return;
		}
		final boolean sequence;
		// @sequence defaults to true when absent; otherwise only its first value decides.
		if (params.size(section, "@sequence") > 0) {
			sequence = params.getBoolean(section, "@sequence", 0);
		} else {
			sequence = true;
		}
		String key;
		String[] keys;
		// A section without columns returns before anything is written, so it adds no drop, create
		// or sequence statement.
		if((keys = TableUtil.getColumns(params, section)) == null || keys.length <= 0) {return;}
		int len = keys.length;

		final Set<String> primaryKey = new THashSet<String>();
		// dropTable supplies its own "; " and newline, so the drop and the create stay separate
		// statements in the script.
		buf.append(this.dropTable(section));
		buf.append("create table ").append(section).append("(");

		boolean next = false;
		final boolean createId;
		int idEnd = -1;
		if(sequence) {
			// No identity clause is used here. id is a plain BIGINT filled either from Java or
			// from the sequence created after the table, and it is declared NOT NULL, plus UNIQUE
			// when other columns join the primary key.
			buf.append("id BIGINT NOT NULL");
			// idEnd records the absolute buffer position right after NOT NULL. buf may already
			// hold earlier sections, so a position counted from this table's start would be wrong.
			// idEnd stays -1 without a sequence and is read only in the sequence branch below.
			idEnd = buf.length();
			buf.append(" UNIQUE");
			next = true;
			createId = false;
		}
		else {
			next = false;
			createId = true;
		}
		for (int i = 0; i < len; i ++) {
			// The comma is written before the next column instead of after the current one, so
			// skipped or typeless columns add no separator of their own.
			if(next) {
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
			// With a generated id, columns in REM_COLUMNS are skipped. Without one they pass, and
			// the configuration defines them itself.
			if ((!createId && REM_COLUMNS.contains(key.toLowerCase())) || TableUtil.isType(key)) {
				continue;
			}
			// A resolved type wins. Otherwise a mode-tagged attribute sets NOT NULL (mode 1) or
			// UNIQUE (mode 2), and anything else is tested for index and key markers, which add
			// the column to the key and set NOT NULL. Later values overwrite earlier ones.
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
			// A column whose type never resolves is left out of the table, though its key marker
			// has already put it in primaryKey.
			if (type != null) {
				buf.append(key.toLowerCase())
						.append(" ")
						.append(type);
				if (unique != null) {
					buf.append(" ").append(unique);
				}
				if (not_null != null) {
					buf.append(" ").append(not_null);
				}
				next = true;
			}
		}
		// The buffer already ends with a comma only when the last column was skipped or typeless;
		// otherwise one is added so the constraint follows a comma.
		if(!buf.toString().endsWith(",")) {
			buf.append(",");
		}
		// The key always begins with id, and the other columns follow in THashSet order, not
		// configuration order. Example: a sequenced section user with a key column name mapped to
		// VARCHAR(255) gives create table user(id BIGINT NOT NULL UNIQUE,name VARCHAR(255) NOT
		// NULL,CONSTRAINT user_pk PRIMARY KEY(id,name)) ;
		if (primaryKey.size() > 0) {
			// [KEY_NAME] is replaced with the lowercased section plus _pk, so section Item names
			// its constraint item_pk.
			buf.append(StringUtil.changeString(this.primaryKeyName(), "[KEY_NAME]", section.toLowerCase() + "_pk"))
					.append("(");
			if (sequence) {
				buf.append("id");
				final Object[] vals = primaryKey.toArray();
				final int lenI = vals.length;
				for (int i = 0; i < lenI; i ++) {
					buf.append(",").append(vals[i]);
				}
			} else {
				// Without a sequence, id leads the list and is removed from the set so that it is
				// not repeated.
				buf.append("id");
				primaryKey.remove("id");
				final Object[] vals = primaryKey.toArray();
				final int lenI = vals.length;
				for (int i = 0; i < lenI; i ++) {
					buf.append(",").append(vals[i]);
				}
			}
			buf.append(")");
		} else if (sequence) {
			// When id alone is the key, the UNIQUE after it would repeat the primary key, so
			// exactly the seven characters of " UNIQUE" are cut at idEnd. Example: a sequenced
			// section item with no marked columns ends up with id BIGINT NOT NULL and CONSTRAINT
			// item_pk PRIMARY KEY(id).
			buf.delete(idEnd, idEnd + " UNIQUE".length());
			buf.append(StringUtil.changeString(this.primaryKeyName(), "[KEY_NAME]", section.toLowerCase() + "_pk"));
			buf.append("(id)");
		} else {
			// No id was generated here, so this key refers to an id column that the configuration
			// must define itself.
			buf.append(StringUtil.changeString(this.primaryKeyName(), "[KEY_NAME]", section.toLowerCase() + "_pk"));
			buf.append("(id)");
		}
		buf.append(")");
		// The create statement ends with " ; " and a newline, unlike Derby's bare newline.
		buf.append(" ; \n");
		// A sequence is created only for sequenced sections whose ids are not assigned from Java.
		// It is named after the lowercased section, so section Item gives create sequence
		// item_id_seq;.
		if (sequence && !DaoSessionFactory.getInstance().isJavaSequence()) {
			buf.append("create sequence ").append(section.toLowerCase())
					.append("_id_seq").append("; \n");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#createTable(java.lang.
	 * String, org.seltanex.conf.Config)
	 */
	@Override
	public String createTable(final String name, final Config config) {
		// Returns an empty string, not null, when the section yields nothing.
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
		buf.append("drop table ").append(name).append("; \n");
		return buf.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#addColumn(java.lang.String
	 * , java.lang.String, org.seltanex.conf.Config)
	 */
	@Override
	public String addColumn(final String table, final String column, final Config config) {
		// Columns in REM_COLUMNS, or columns recognised as types by TableUtil.isType, produce an
		// empty string.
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
				switch(mode[0]) {
				case 1 : not_null = tmp; break;
				case 2 : unique = tmp; break;
				}
			} else {
				// Here key and index markers only force NOT NULL; the constraint itself comes from
				// addPrimaryKey.
				if (TableUtil.isIndex(one[j]) || TableUtil.isKey(one[j])) {
					not_null = this.notNullName();
				}
			}
		}
		// A column whose type never resolves produces no statement, only an empty string.
		if (type == null) {
			return "";
		}
		buf.append(column.toLowerCase())
				.append(" ")
				.append(type);
		if (unique != null) {
			buf.append(" ").append(unique);
		}
		if (not_null != null) {
			buf.append(" ").append(not_null);
		}
		buf.append("; \n");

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
		if (REM_COLUMNS.contains(column.toLowerCase())
				|| TableUtil.isType(column)) {
			return "";
		}
		final StringBuilder buf = new StringBuilder();
		buf.append("alter table ")
				.append(table)
				.append(" drop ")
				.append(column)
				.append("; \n");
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
		// Returns an empty string when the table has no configured columns.
		if ((keys = TableUtil.getColumns(config, table)) != null
				&& (len = keys.length) > 0) {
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
			// Example: table Orders with marked columns id and code gives alter table Orders add
			// CONSTRAINT orders_pk PRIMARY KEY(id,code) ; and a newline. id is removed from the
			// set so that it appears once.
			if (primaryKey.size() > 0) {
				buf.append(StringUtil.changeString(this.primaryKeyName(), "[KEY_NAME]", table.toLowerCase() + "_pk")).append("(");
				buf.append("id");
				primaryKey.remove("id");
				final Object[] vals = primaryKey.toArray();
				final int lenI = vals.length;
				for (i = 0; i < lenI; i++) {
					buf.append(",").append(vals[i]);
				}
				buf.append(")");
			} else {
				buf.append(StringUtil.changeString(this.primaryKeyName(), "[KEY_NAME]", table.toLowerCase() + "_pk")).append("(id)");
			}
			buf.append(" ; \n");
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
		// Table Orders gives alter table Orders drop constraint orders_pk ; and a newline. The
		// table name keeps its case, and only the constraint name is lowercased.
		return "alter table " + table + " drop constraint " + table.toLowerCase() + "_pk ; \n";
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#dropSequence(java.lang
	 * .String)
	 */
	@Override
	public String dropSequence(final String table) {
		final StringBuilder buf = new StringBuilder();
		// The table name is used as given, so table item drops item_id_seq, the name
		// createOneSection creates for section item.
		buf.append("drop sequence ").append(table).append("_id_seq").append("; \n");
		return buf.toString();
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
	@Override
	public int getUTF8CharSize(final int size) {
		// Allows three bytes per character, so 100 characters become 300.
		return size * 3;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#getSemicolon()
	 */
	public String getSemicolon() {
		// Matches the semicolon endings that this adapter writes into its generated statements.
		return ";";
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#isInsertId()
	 */
	public boolean isInsertId() {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * org.seltanex.dao.dbms.ctbl.Table#convertTypeToData(
	 * java.lang.String, java.lang.String)
	 */
	public String convertTypeToData(final String type, final String value) {
		// Values pass through unchanged for every type, unlike the Derby adapter's date, time and
		// timestamp wrapping.
		return value;
	}

}
