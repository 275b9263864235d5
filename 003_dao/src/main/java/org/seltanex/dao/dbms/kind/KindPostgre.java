/*
 * postgresql adapter: boolean type supported, ids taken from the <table>_id_seq sequence,
 * limit/offset paging, and no post-insert id query.
 */
package org.seltanex.dao.dbms.kind;

/**
 * postgresql サポート.
 */
public class KindPostgre implements SupportKind {
	@Override
	public String getAdapter() {
		return "postgresql";
	}

	@Override
	public boolean isBoolean() {
		return true;
	}

	@Override
	public String getSequenceId(String table) {
		// For table item this gives select nextval('item_id_seq').
		return "select nextval('" + table + "_id_seq')";
	}

	@Override
	public String getInsertId() {
		return null;
	}

	@Override
	public boolean isLimit() {
		return true;
	}

	@Override
	public String getLimit(boolean mode, int offset, int limit) {
		return " limit " + limit + " offset " + offset;
	}
}
