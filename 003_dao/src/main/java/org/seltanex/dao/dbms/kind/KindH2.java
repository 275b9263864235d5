/*
 * h2 adapter: boolean type supported, ids drawn from <table>_id_seq with next value for, and
 * limit/offset paging, so no post-insert id query is needed.
 */
package org.seltanex.dao.dbms.kind;

/**
 * h2 サポート.
 */
public class KindH2 implements SupportKind {
	@Override
	public String getAdapter() {
		return "h2";
	}

	@Override
	public boolean isBoolean() {
		return true;
	}

	@Override
	public String getSequenceId(String table) {
		return "select next value for " + table + "_id_seq";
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
