/*
 * Holds the DBMS-independent test cases; each subclass calls init from its @BeforeClass with its
 * own [dbms] lines. init writes one table-definition file and a dao.conf with max = 4 into a new
 * temporary directory and runs InitDao on it. Before each test the owner, item and tag tables are
 * rebuilt and a session is opened; after each test its record is committed and closed. After the
 * class, the registered factory is cleared and the files are removed.
 */
package org.seltanex.dao;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.seltanex.conf.Config;
import org.seltanex.dao.dbms.OperationTable;
import org.seltanex.dao.dbms.ParseSQL;
import org.seltanex.dao.dbms.RecordFactory;

/**
 * SeltanexDaoの各処理を、サブクラスのDBMSで実行するテスト.
 */
public abstract class DaoTestBase {
	/**
	 * No id column is declared, yet the tests read ids back from save. Later asserts expect
	 * create_time to be filled and optimistic_lock_version to count up. The .type key of [tag] is
	 * a table setting, not a column.
	 */
	static final String TABLES = "[owner]\nname = char\n"
		+ "[item]\nowner_id = long\nname = char, not null\nprice = int\nflag = boolean\nmemo = text\n"
		+ "create_time = timestamp\nupdate_time = timestamp\noptimistic_lock_version = long\n"
		+ "[tag]\n.type = InnoDB\nitem_id = long\nlabel = char\n";
	/**
	 * Set by init and read by the tests and by destroy, so init must run first.
	 */
	static File dir;
	static final SeltanexDao DAO = SeltanexDao.getInstance();
	/**
	 * A typed null passed as find's join argument.
	 */
	static final Map<String, String> NJ = null;
	DaoSession s;

	/** [dbms]を書いた設定ファイルからInitDaoで初期化. */
	static void init(String dbms) throws Exception {
		dir = Files.createTempDirectory("dao").toFile();
		new File(dir, "table").mkdir();
		Files.writeString(new File(dir, "table/shop.conf").toPath(), TABLES);
		// max = 4 comes before the subclass's own lines; poolStatistics checks that value.
		Files.writeString(new File(dir, "dao.conf").toPath(), "[dbms]\nmax = 4\n" + dbms);
		InitDao.init(Config.read(new File(dir, "dao.conf").getPath()));
	}

	@AfterClass
	public static void destroy() throws Exception {
		DaoSessionFactory.getInstance().getRecordFactory().clear();
		// Files are deleted first because File.delete does not remove a directory that still has
		// contents.
		for (File f : new File(dir, "table").listFiles()) {
			f.delete();
		}
		new File(dir, "table").delete();
		new File(dir, "dao.conf").delete();
		dir.delete();
	}

	static RecordFactory factory() {
		return DaoSessionFactory.getInstance().getRecordFactory();
	}

	@Before
	public void create() throws Exception {
		// Rebuilding before every test gives each test empty tables and restarted sequences.
		for (String t : new String[] { "owner", "item", "tag" }) {
			OperationTable.recreateTable(factory(), new File(dir, "table").getPath(), t);
		}
		s = DaoSessionFactory.getInstance().getDaoSession();
	}

	@After
	public void close() throws Exception {
		s.getRecord().commit();
		s.getRecord().close();
		s.clear();
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Arguments alternate key and value, so map("name", "a", "price", 1) has two entries; an
		// odd count fails on the last key.
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	Long item(String name, int price, Long owner) throws Exception {
		// flag is true only above price 150, so prices 100 and 200 give false and true. The
		// generated id is returned.
		return (Long) DAO.save(s, "Item", true, map("name", name, "price", price, "flag", price > 150,
			"ownerId", owner)).get("id");
	}

	@Test
	public void poolStatistics() throws Exception {
		assertEquals(4, factory().getConnectionManager().max());
		int active = factory().getConnectionManager().active();
		// The asserts expect closing the record to hand its connection back: the active count is
		// unchanged and at least one connection is idle.
		factory().getRecord().close();
		assertEquals(active, factory().getConnectionManager().active());
		assertTrue(factory().getConnectionManager().idle() >= 1);
	}

	@Test
	public void saveWithSequenceAndImportCsv() throws Exception {
		// The CSV uses CRLF line endings and quoted names. Importing ids 1 and 2 must move the
		// next save to 3.
		int n = OperationTable.importCsv(factory(), s.getRecord(), new File(dir, "table").getPath(), "owner",
			new StringReader("id,name\r\n1,\"alice\"\r\n2,\"bob\""));
		assertEquals(2, n);
		Map<String, Object> m = DAO.save(s, "Owner", true, map("name", "carol"));
		assertEquals(Long.valueOf(3L), m.get("id"));
		assertEquals(3, DAO.count(s, "Owner"));
	}

	@Test
	public void findWhereOrderOffsetLimitAndCount() throws Exception {
		for (int i = 1; i <= 5; i++) {
			item("n" + i, i * 100, null);
		}
		// Prices 200 to 500 match, ordered 500, 400, 300, 200. Offset 1 and limit 2 leave 400 (n4)
		// and 300, whose flag is true.
		List<Map<String, Object>> r = DAO.find(s, NJ, null, "Item", "where price >= ? order by price desc",
			1, 2, 200);
		assertEquals(2, r.size());
		assertEquals("n4", r.get(0).get("name"));
		assertEquals(Integer.valueOf(300), r.get(1).get("price"));
		assertEquals(Boolean.TRUE, r.get(1).get("flag"));
		assertNotNull(r.get(0).get("createTime"));
		assertEquals(4, DAO.count(s, "Item", "where price >= ?", 200));
	}

	@Test
	public void updateWithOptimisticLock() throws Exception {
		Long id = item("a", 100, null);
		Map<String, Object> m = DAO.find(s, null, null, "Item", "where id = ?", id).get(0);
		// A new row starts at version 1, and each save of the map raises the version by one.
		assertEquals(Long.valueOf(1L), m.get("optimisticLockVersion"));
		m.put("price", 110);
		DAO.save(s, "Item", true, m);
		Map<String, Object> now = DAO.find(s, null, null, "Item", "where id = ?", id).get(0);
		assertEquals(Integer.valueOf(110), now.get("price"));
		assertEquals(Long.valueOf(2L), now.get("optimisticLockVersion"));
		// Saving with the stale version 1 must raise OptimisticLockException.
		m.put("optimisticLockVersion", 1L);
		try {
			DAO.save(s, "Item", true, m);
			fail();
		} catch (OptimisticLockException e) {
		}
		DAO.update(s, "Item", "price = ? where id = ?", 120, id);
		assertEquals(1, DAO.count(s, "Item", "where price = ?", 120));
	}

	@Test
	public void deleteCascadesBySrcJoin() throws Exception {
		Long a = item("a", 100, null);
		Long b = item("b", 200, null);
		DAO.save(s, "Tag", true, map("itemId", a, "label", "x"));
		DAO.save(s, "Tag", true, map("itemId", b, "label", "y"));
		// Mapping Tag to itemId makes deleting an Item also delete the tags that point at it, both
		// by key map and by where clause.
		Map<String, String> src = new HashMap<String, String>();
		src.put("Tag", "itemId");
		DAO.delete(s, src, "Item", map("id", a));
		assertEquals(1, DAO.count(s, "Item"));
		assertEquals(1, DAO.count(s, "Tag"));
		DAO.delete(s, src, "Item", "where name = ?", "b");
		assertEquals(0, DAO.count(s, "Tag"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void joinAndManyToMany() throws Exception {
		Long o = (Long) DAO.save(s, "Owner", true, map("name", "alice")).get("id");
		Long a = item("a", 100, o);
		item("b", 200, null);
		DAO.save(s, "Tag", true, map("itemId", a, "label", "x"));
		DAO.save(s, "Tag", true, map("itemId", a, "label", "y"));
		Map<String, String> join = new HashMap<String, String>();
		// Mapping ownerId to Owner replaces the id with the owner's row as a map, or with null
		// when no owner is set.
		join.put("ownerId", "Owner");
		List<Map<String, Object>> r = DAO.find(s, join, null, "Item", "order by name", -1, -1);
		assertEquals("alice", ((Map<String, Object>) r.get(0).get("ownerId")).get("name"));
		assertNull(r.get(1).get("ownerId"));
		Map<String, Object> src = new HashMap<String, Object>();
		src.put("Tag", "itemId");
		// With the Tag source each Item carries its tags as a list under "Tag", which is empty
		// rather than null when there are none.
		r = DAO.find(s, NJ, src, "Item", "order by name", -1, -1);
		assertEquals(2, r.size());
		assertEquals(2, ((List<Object>) r.get(0).get("Tag")).size());
		assertEquals(0, ((List<Object>) r.get(1).get("Tag")).size());
		// Offset 0 and limit 1 cut only the Item rows; the row that is kept still has both tags.
		r = DAO.find(s, NJ, src, "Item", "order by name", 0, 1);
		assertEquals(1, r.size());
		assertEquals(2, ((List<Object>) r.get(0).get("Tag")).size());
	}

	@Test
	public void selectSqlWithParseSqlParams() throws Exception {
		item("a", 100, null);
		item("b", 200, null);
		List<String> sql = ParseSQL.addParams(ParseSQL.parse("select name from item where price >= ? order by name"),
			"item");
		assertEquals("[price]", ParseSQL.getValues(sql).toString());
		// -1 and -1 request no offset or limit; with 150, only b (price 200) matches.
		List<Map<String, Object>> r = DAO.selectSQL(s, "Item", ParseSQL.toSQL(sql), -1, -1, 150);
		assertEquals(1, r.size());
		assertEquals("b", r.get(0).get("name"));
	}

	@Test
	public void exportAndImportCsv() throws Exception {
		// The comma inside "a,1" checks that export quotes it and import reads it back as one
		// field.
		item("a,1", 100, null);
		item("b", 200, null);
		s.getRecord().commit();
		StringWriter w = new StringWriter();
		assertEquals(2, OperationTable.exportCsv(w, s.getRecord(), "item"));
		s.getRecord().commit();
		OperationTable.recreateTable(factory(), new File(dir, "table").getPath(), "item");
		assertEquals(2, OperationTable.importCsv(factory(), s.getRecord(), new File(dir, "table").getPath(),
			"item", new StringReader(w.toString())));
		List<Map<String, Object>> r = DAO.find(s, NJ, null, "Item", "order by name", -1, -1);
		assertEquals("a,1", r.get(0).get("name"));
		assertEquals(Boolean.TRUE, r.get(1).get("flag"));
		assertNotNull(r.get(1).get("createTime"));
	}

	@Test
	public void javaSequenceIds() throws Exception {
		// The sequence file is stored under conf in the working directory; conf is deleted
		// afterwards only if this test created it.
		boolean conf = new File("conf").exists();
		DaoSessionFactory f = DaoSessionFactory.getInstance();
		try {
			f.createJavaSequence();
			OperationTable.recreateTable(factory(), new File(dir, "table").getPath(), "owner");
			// With the sequence set to 40, the next two owners get 41 and 42.
			f.getJavaSequence().setId("owner", 40L);
			assertEquals(Long.valueOf(41L), DAO.save(s, "Owner", true, map("name", "a")).get("id"));
			assertEquals(Long.valueOf(42L), DAO.save(s, "Owner", true, map("name", "b")).get("id"));
			assertTrue(new File("conf/jseq/jseq.seq").exists());
		} finally {
			f.deleteJavaSequence();
			new File("conf/jseq/jseq.seq").delete();
			new File("conf/jseq").delete();
			if (!conf) {
				new File("conf").delete();
			}
		}
	}

	@Test
	public void errors() throws Exception {
		try {
			// Saving a new Owner with false as the third argument must fail.
			DAO.save(s, "Owner", false, map("name", "a"));
			fail();
		} catch (SeltanexDaoException e) {
		}
		try {
			// A table with no definition section is rejected.
			OperationTable.recreateTable(factory(), new File(dir, "table").getPath(), "nothing");
			fail();
		} catch (IllegalArgumentException e) {
		}
		File bad = new File(dir, "bad.conf");
		// An adapter name that matches no SupportKind must make InitDao.init fail; the file is
		// removed in finally.
		Files.writeString(bad.toPath(), "[dbms]\nadapter = nosuch\ndriver = x\nurl = y\n");
		try {
			InitDao.init(Config.read(bad.getPath()));
			fail();
		} catch (IllegalArgumentException e) {
		} finally {
			bad.delete();
		}
	}
}
