/*
 * hsqldb adapter: boolean type supported, ids drawn from <table>_id_seq with a call statement, and
 * limit/offset paging. getInsertId is null because ids come from the sequence.
 */
package org.seltanex.dao.dbms.kind;

/**
 * hsqldb サポート.
 */
public class KindHSql implements SupportKind {
	@Override
	public String getAdapter() {
		return "hsqldb";
	}

	@Override
	public boolean isBoolean() {
		return true;
	}

	@Override
	public String getSequenceId(String table) {
		return "call next value for " + table + "_id_seq";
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
