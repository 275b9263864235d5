/*
 * derby adapter: there is no boolean type and no id sequence, so ids are read back after insert
 * with IDENTITY_VAL_LOCAL, and paging uses offset/fetch.
 */
package org.seltanex.dao.dbms.kind;

/**
 * derby サポート.
 */
public class KindDerby implements SupportKind {
	@Override
	public String getAdapter() {
		return "derby";
	}

	@Override
	public boolean isBoolean() {
		return false;
	}

	@Override
	public String getSequenceId(String table) {
		return null;
	}

	@Override
	public String getInsertId() {
		return "values IDENTITY_VAL_LOCAL()";
	}

	@Override
	public boolean isLimit() {
		return true;
	}

	@Override
	public String getLimit(boolean mode, int offset, int limit) {
		// Offset 20 and limit 10 give " offset 20 rows fetch next 10 rows only".
		return " offset " + offset + " rows fetch next " + limit + " rows only";
	}
}
