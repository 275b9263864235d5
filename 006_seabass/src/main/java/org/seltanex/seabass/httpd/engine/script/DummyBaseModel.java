/*
 * Implements BaseModel with no behavior. Every void method returns at once, every object-returning
 * method returns null, the two boolean checks return false, and count returns -1.
 */
package org.seltanex.seabass.httpd.engine.script;

import java.util.List;
import java.util.Map;

import org.seltanex.dao.ResultLine;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.dao.dbms.Record;
import org.seltanex.seabass.SeaBassContext;

/**
 * ダミーのBaseModel.
 *
 */
public class DummyBaseModel implements BaseModel {
	
	/**  {@inheritDoc} */
	@Override
	public void create(SeaBassContext ctx, Record record) throws Exception {
	}

	/**  {@inheritDoc} */
	@Override
	public void clear() {
	}

	/** {@inheritDoc} */
	@Override
	public void commit() throws Exception {
	}

	/** {@inheritDoc} */
	@Override
	public void rollback() throws Exception {
	}

	/** {@inheritDoc} */
	@Override
	public void setUpdateOrDeleteTable(String name) {
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCreate() {
		// Always false here, whatever create was given, because create stores nothing.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isType() {
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public SeaBassContext getScriptContext() {
		// No context is kept, so callers get null rather than the one passed to create.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Record getRecord() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public MetaColumn getMeta(String model) throws Exception {
		return null;
	}

	/** {@inheritDoc} */
	public Map<String, Object> getMetaByJson(String model) throws Exception {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Long save(String model, boolean sequence, Map<String, Object> args) throws Exception {
		// Returns null rather than a key, so a caller that unboxes this Long gets a
		// NullPointerException.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void update(String model, String where, List<Object> args) throws Exception {
	}

	/** {@inheritDoc} */
	@Override
	public void remove(String model, Map<String, String> srcJoin, String where, List<Object> args) 
		throws Exception {
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void removeData(String model, Map<String, String> srcJoin, Map<String, Object> args)
		throws Exception {
	}

	/** {@inheritDoc} */
	@Override
	public List<Map<String, Object>> find(String model, Map<String, String> join, Map<String, Object> srcJoin, 
			String select, List<Object> args) throws Exception {
		// Returns null, not an empty list, so callers that iterate the result must check for null
		// first.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map<String, Object>> limit(String model, Map<String, String> join, Map<String, Object> srcJoin,
			int offset, int limit, String select, List<Object> args) throws Exception {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public List<Map<String, Object>> first(String model, Map<String, String> join, Map<String, Object> srcJoin, 
		String select,List<Object> args) throws Exception {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public ResultLine readLine(String model, String select, List<Object> args) throws Exception {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public int count(String model, String where, List<Object> args) throws Exception {
		// Returns -1, a value no real row count can have, rather than 0.
		return -1;
	}


	/** {@inheritDoc} */
	@Override
	public List<Map<String, Object>> selectSQL(String sql, List<Object> args, 
		int start, int size) throws Exception {
		// Ignores start and size and returns null, like the other queries.
		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public void optimisticLock(String table, Map<String, Object> params, 
		Map<String, Object> setValue) throws Exception {
	}
}
