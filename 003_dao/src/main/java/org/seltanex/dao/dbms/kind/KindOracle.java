/*
 * oracle adapter: no boolean type, ids selected from dual through <table>_id_seq.nextval,
 * offset/fetch paging, and no post-insert id query.
 */
package org.seltanex.dao.dbms.kind;

/**
 * oracle サポート.
 */
public class KindOracle implements SupportKind {
	@Override
	public String getAdapter() {
		return "oracle";
	}

	@Override
	public boolean isBoolean() {
		return false;
	}

	@Override
	public String getSequenceId(String table) {
		return "select " + table + "_id_seq.nextval from dual";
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
		return " offset " + offset + " rows fetch next " + limit + " rows only";
	}
}
