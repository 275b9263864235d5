/*
 * firebirdsql adapter: no boolean type, ids drawn from <table>_id_seq through rdb$database, and
 * paging by a rows range.
 */
package org.seltanex.dao.dbms.kind;

/**
 * firebirdsql サポート.
 */
public class KindFireBird implements SupportKind {
	@Override
	public String getAdapter() {
		return "firebirdsql";
	}

	@Override
	public boolean isBoolean() {
		return false;
	}

	@Override
	public String getSequenceId(String table) {
		return "select next value for " + table + "_id_seq from rdb$database";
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
		// Offset 20 and limit 10 give rows 21 to 30; the long cast keeps the end value from
		// overflowing int.
		return " rows " + (offset + 1) + " to " + ((long) offset + limit);
	}
}
