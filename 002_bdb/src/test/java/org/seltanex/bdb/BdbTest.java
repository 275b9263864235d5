/*
 * Each test opens a BdbManager in a fresh temporary folder and destroys it afterwards. The tests
 * store UTF-8 byte keys and values through Bdb, the typed helpers of AccessBdb, the persistent
 * BQueue and the buffered TransactionBdb and TransactionQueue. They check what survives destroying
 * and reopening the manager in the same folder, what commit and rollback keep, and that calls on a
 * closed manager, queue or transaction throw IOException.
 */
package org.seltanex.bdb;

import static org.junit.Assert.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BdbTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;
	private BdbManager man;

	@Before
	public void open() throws Exception {
		dir = tmp.getRoot().getPath();
		man = new BdbManager(dir);
	}

	@After
	public void close() {
		man.destroy();
	}

	private static byte[] b(String s) throws Exception {
		return s.getBytes("UTF8");
	}

	private static String s(byte[] b) throws Exception {
		return b == null ? null : new String(b, "UTF8");
	}

	@Test
	public void managerNamesDatabasesAndFailsWhenClosed() throws Exception {
		// The name is trimmed, so " a " and "a" give the same Bdb instance.
		Bdb a = man.get(" a ");
		assertSame(a, man.get("a"));
		assertEquals("a", a.getName());
		assertEquals(dir, man.getDirectory());
		a.put(BdbManager.getBdbKeyValue().create(b("k"), b("v")));
		man.destroy();
		assertTrue(man.isDestroy());
		assertTrue(a.isClose());
		try {
			man.get("a");
			fail();
		} catch (IOException e) {
		}
		try {
			man.flush();
			fail();
		} catch (IOException e) {
		}
		// 再オープンで内容が残っている.
		man = new BdbManager(dir);
		BdbKeyValue kv = new BdbKeyValue();
		assertTrue(man.get("a").get(kv.setKey(b("k"))));
		assertEquals("v", s(kv.getValue()));
	}

	@Test
	public void bdbPutGetRemoveIterate() throws Exception {
		Bdb bdb = man.get("kv");
		BdbKeyValue kv = new BdbKeyValue();
		bdb.put(kv.create(b("k1"), b("value1")));
		bdb.put(kv.create(b("k2"), b("value2")));
		assertEquals(2L, bdb.size());
		assertTrue(bdb.get(kv.create(b("k1"), null)));
		assertEquals("value1", s(kv.getValue()));
		// Reads 3 bytes starting at byte 2 of "value2", which is "lue".
		assertTrue(bdb.get(kv.setKey(b("k2")), 2, 3));
		assertEquals("lue", s(kv.getValue()));
		assertTrue(bdb.containsKey(kv.setKey(b("k2"))));

		List<String> keys = new ArrayList<String>();
		// hasNext is called twice per step to show that repeating it does not skip entries.
		for (Iterator<byte[]> it = bdb.keys(); it.hasNext() && it.hasNext();) {
			keys.add(s(it.next()));
		}
		assertEquals(Arrays.asList("k1", "k2"), keys);
		List<String> values = new ArrayList<String>();
		for (Iterator<BdbKeyValue> it = bdb.keyValues(); it.hasNext() && it.hasNext();) {
			BdbKeyValue e = it.next();
			values.add(s(e.getKey()) + "=" + s(e.getValue()));
		}
		assertEquals(Arrays.asList("k1=value1", "k2=value2"), values);

		// getToRemove fills kv with the stored value and deletes the record, so the following get
		// and remove of k1 both find nothing.
		assertTrue(bdb.getToRemove(kv.setKey(b("k1"))));
		assertEquals("value1", s(kv.getValue()));
		assertFalse(bdb.get(kv.setKey(b("k1"))));
		assertFalse(bdb.remove(kv.setKey(b("k1"))));
		assertTrue(bdb.remove(kv.setKey(b("k2"))));
		assertEquals(0L, bdb.size());
	}

	@Test
	public void accessBdbTypedAndSerializedValues() throws Exception {
		Bdb bdb = man.get("typed");
		// Keys and values of different Java types go in with a null second argument; each value is
		// read back with the TYPE_ constant matching its stored type.
		AccessBdb.put(bdb, null, "int", 12345);
		AccessBdb.put(bdb, null, (short) 7, 99L);
		AccessBdb.put(bdb, null, 8, new BigDecimal("-12.5"));
		AccessBdb.put(bdb, null, "dbl", 1.0E10);
		AccessBdb.put(bdb, null, b("str"), "日本語");
		AccessBdb.put(bdb, null, "obj", new ArrayList<String>(Arrays.asList("x", "y")));
		assertEquals(12345, AccessBdb.get(bdb, null, AccessBdb.TYPE_INT, "int"));
		assertEquals(99L, AccessBdb.get(bdb, null, AccessBdb.TYPE_LONG, (short) 7));
		assertEquals(new BigDecimal("-12.5"), AccessBdb.get(bdb, null, AccessBdb.TYPE_DECIMAL, 8));
		assertEquals(1.0E10, AccessBdb.get(bdb, null, AccessBdb.TYPE_DOUBLE, "dbl"));
		assertEquals("日本語", AccessBdb.get(bdb, null, AccessBdb.TYPE_STRING, b("str")));
		assertEquals(Arrays.asList("x", "y"), AccessBdb.get(bdb, null, AccessBdb.TYPE_OBJECT, "obj"));
		assertNull(AccessBdb.get(bdb, null, AccessBdb.TYPE_INT, "none"));
		assertTrue(AccessBdb.remove(bdb, null, "int"));
		assertNull(AccessBdb.get(bdb, null, AccessBdb.TYPE_INT, "int"));
		// A Boolean value is not among the supported types and is refused with IOException.
		try {
			AccessBdb.put(bdb, null, "bool", Boolean.TRUE);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void bqueuePersistsAcrossReopen() throws Exception {
		BdbKeyValue kv = new BdbKeyValue();
		BQueue q = man.getQueue("q");
		assertSame(q, man.getQueue("q"));
		q.offer(kv, b("a"));
		q.offer(kv, b("b"));
		q.offer(kv, b("c"));
		// One of three entries is polled before destroy, so two remain after reopening.
		assertEquals("a", s(q.poll(kv)));
		man.destroy();
		assertTrue(q.isClose());

		man = new BdbManager(dir);
		q = man.getQueue("q", 128L, 0.25d);
		assertEquals(2L, q.length());
		assertEquals("b", s(q.peek(kv)));
		List<String> all = new ArrayList<String>();
		for (Iterator<byte[]> it = q.iterator(); it.hasNext();) {
			all.add(s(it.next()));
		}
		assertEquals(Arrays.asList("b", "c"), all);
		assertEquals("b", s(q.poll(kv)));
		assertEquals("c", s(q.poll(kv)));
		assertNull(q.poll(kv));
		assertEquals(0L, q.length());
		q.close();
		try {
			q.offer(kv, b("d"));
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void transactionBdbCommitAndRollback() throws Exception {
		Bdb bdb = man.get("trans");
		bdb.put(new BdbKeyValue().create(b("old"), b("1")));
		TransactionBdb t = new TransactionBdb(bdb);
		t.put(b("new"), b("2"));
		// Inside the transaction the removed key reads as null and the new key as "2", while bdb
		// still holds only "old" because nothing is written to it until commit.
		assertEquals("1", s(t.remove(b("old"))));
		assertEquals("2", s(t.get(b("new"))));
		assertNull(t.get(b("old")));
		assertEquals(1L, t.size());
		assertEquals(1L, bdb.size());
		// rollback drops both pending operations, so reads fall back to what bdb holds.
		t.rollback();
		assertNull(t.get(b("new")));
		assertEquals("1", s(t.get(b("old"))));

		t.put(b("new"), b("2"));
		t.remove(b("old"));
		t.commit();
		BdbKeyValue kv = new BdbKeyValue();
		assertTrue(bdb.get(kv.setKey(b("new"))));
		assertFalse(bdb.containsKey(kv.setKey(b("old"))));
		t.close();
		try {
			t.commit();
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void transactionBdbKeepsKeysWithSameHashApart() throws Exception {
		// 2つのキーはハッシュ値が同じで長さが違う.
		byte[] k1 = { 98 };
		byte[] k2 = { 98, -76, 12, 34, 74 };
		// The transaction must tell the two keys apart by content, since their hashCode values are
		// equal.
		assertEquals(new KeyBinary(k1).hashCode(), new KeyBinary(k2).hashCode());
		TransactionBdb t = new TransactionBdb(man.get("hash"));
		t.put(k1, b("one"));
		t.put(k2, b("two"));
		assertEquals("one", s(t.get(k1)));
		assertEquals("two", s(t.get(k2)));
		assertEquals(2L, t.size());
	}

	@Test
	public void transactionQueue() throws Exception {
		Bdb bdb = man.get("tq");
		TransactionQueue q = new TransactionQueue(null, bdb, 128L, 0.5d);
		q.offer(b("a"));
		q.offer(b("b"));
		q.commit();
		assertEquals(2L, q.length());
		// The polled "a" is uncommitted, so rollback puts it back at the head.
		assertEquals("a", s(q.poll()));
		q.rollback();
		assertEquals("a", s(q.poll()));
		// This commit makes the second poll of "a" permanent, leaving only "b" after reopening.
		q.commit();
		q.close();

		q = new TransactionQueue(null, bdb, 128L, 0.5d);
		assertEquals(1L, q.length());
		Iterator<byte[]> it = q.iterator();
		assertEquals("b", s(it.next()));
		assertFalse(it.hasNext());
		// 1 remaining entry plus 127 offers makes 128, equal to the 128L passed in; at that count
		// isWarning holds and one more offer throws.
		for (int i = 1; i < 128; i++) {
			q.offer(b("x" + i));
		}
		assertTrue(q.isWarning());
		try {
			q.offer(b("full"));
			fail();
		} catch (IOException e) {
		}
		// The 127 offers were never committed, so rollback leaves "b" at the head again.
		q.rollback();
		assertEquals("b", s(q.peek()));
		q.close();
	}
}
