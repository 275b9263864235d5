/*
 * mysql adapter: boolean type supported but no sequence, so the id of an insert is read back with
 * last_insert_id(); paging by limit/offset.
 */
package org.seltanex.dao.dbms.kind;

/**
 * mysql サポート.
 */
public class KindMySql implements SupportKind {
	@Override
	public String getAdapter() {
		return "mysql";
	}

	@Override
	public boolean isBoolean() {
		return true;
	}

	@Override
	public String getSequenceId(String table) {
		return null;
	}

	@Override
	public String getInsertId() {
		return "select last_insert_id()";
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
