/*
 * Tests the UserManager singleton's session store. Before each test a fresh BdbManager on a temp
 * folder is injected into BdbService's private field, and init opens the store "um". After each
 * test the manager is destroyed, the injection is cleared and the store is closed.
 */
package org.seltanex.userManager.server;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.bdb.BdbKeyValue;
import org.seltanex.bdb.BdbManager;
import org.seltanex.seabass.dbm.BdbService;
import org.seltanex.util.ConvertParam;

public class UserManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A singleton shared by all tests, so each one re-inits it and destroys it again.
	 */
	private final UserManager um = UserManager.getInstance();
	private final BdbKeyValue kv = new BdbKeyValue();
	private BdbManager man;

	// BdbService opens "dbm/" under the working directory; the test hands it a temp one instead.
	private static void service(BdbManager m) throws Exception {
		// Reflection sets the private field; passing null later makes the service look closed.
		Field f = BdbService.class.getDeclaredField("manager");
		f.setAccessible(true);
		f.set(BdbService.getInstance(), m);
	}

	@Before
	public void open() throws Exception {
		man = new BdbManager(tmp.getRoot().getPath());
		service(man);
		um.init(0, "um");
	}

	@After
	public void close() throws Exception {
		um.destroy();
		// Polls isUse every 10 ms for up to 2 s until the destroy has taken effect.
		for (int i = 0; i < 200 && um.isUse(); i++) {
			Thread.sleep(10);
		}
		service(null);
		man.destroy();
	}

	@Test
	public void sessionIsPutTouchedUpdatedReplacedAndRemoved() throws Exception {
		// Default timeout: 30 min = 1,800,000 ms.
		assertEquals(1800000L, um.getTimeout());
		um.put(kv, "s1", " alice ");
		// Counts as the same user as " alice ", so names are compared trimmed and the count
		// reaches 2.
		um.put(kv, "s1", "alice");
		assertEquals(2L, um.get(kv, "s1").getCount());
		assertFalse(um.update(kv, "s1", "bob"));
		assertFalse(um.update(kv, "s2", "alice"));
		assertTrue(um.update(kv, "s1", "alice"));
		assertEquals(3L, um.get(kv, "s1").getCount());
		// A put with another user replaces the record and resets the count to 1.
		um.put(kv, "s1", "bob");
		UserBean b = um.get(kv, "s1");
		assertEquals("bob", b.getUserName());
		assertEquals(1L, b.getCount());
		assertEquals(1L, um.size());
		Iterator<BdbKeyValue> it = um.iterator(kv);
		assertEquals("s1", new String(it.next().getKey(), "UTF8"));
		assertFalse(it.hasNext());
		um.remove(kv, "s1");
		assertFalse(um.containsKey(kv, "s1"));
		assertNull(um.get(kv, "s1"));
		// a name of 54 bytes, longer than the 47 that a 64-byte record holds.
		String name = "日本語の長いユーザー名前です十六文字";
		um.put(kv, "s3", name);
		um.put(kv, "s3", name);
		assertEquals(name, um.get(kv, "s3").getUserName());
		assertEquals(2L, um.get(kv, "s3").getCount());
	}

	private void putAged(String session, String user, long age) throws Exception {
		// Overwrites the first 8 bytes (a long at offset 0) with a time back-dated by age, then
		// writes the record directly, bypassing put.
		byte[] v = new UserBean(user).toBinary();
		ConvertParam.convertLong(v, 0, System.currentTimeMillis() - age);
		man.get("um").put(kv.create(session.getBytes("UTF8"), v));
	}

	@Test
	public void monitorExpiresSessionsAndReservationAndDestroyCloses() throws Exception {
		// The old session passes the timeout and the reservation ages out at 31 s, while bob at 31
		// s stays; polling lasts up to 5 s.
		putAged("old", "alice", um.getTimeout() + 1000L);
		putAged("rsv", UserManager.RESERVATION_USER_NAME, 31000L);
		putAged("idle", "bob", 31000L);
		for (int i = 0; i < 100 && um.size() > 1L; i++) {
			Thread.sleep(50);
		}
		assertEquals(1L, um.size());
		assertTrue(um.containsKey(kv, "idle"));
		um.destroy();
		for (int i = 0; i < 200 && um.isUse(); i++) {
			Thread.sleep(10);
		}
		try {
			um.put(kv, "s1", "alice");
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void badArgumentsAndClosedServiceFail() throws Exception {
		// An empty or null session and a blank user name are each rejected.
		for (String[] a : new String[][] { { "", "alice" }, { "s1", " " }, { null, "alice" } }) {
			try {
				um.put(kv, a[0], a[1]);
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			um.init(0, " ");
			fail();
		} catch (IllegalArgumentException e) {
		}
		// With no manager in BdbService, init fails with IOException.
		service(null);
		try {
			um.init(0, "um");
			fail();
		} catch (IOException e) {
		}
	}
}
