/*
 * Exercises the project's growable primitive and object arrays, a string-keyed map, a queue, a
 * stack, the chaining Plist and Pmap helpers, and the file-backed SerializeRoll. The arrays are
 * built with 2 and then filled with 20 values. Each removal is checked by the element that moves
 * into the freed index. The roll test writes into a temporary folder and destroys the instance. It
 * then reopens the same file to check that the entries survived and come back oldest first.
 */
package org.seltanex.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seltanex.util.java.Plist;
import org.seltanex.util.java.Pmap;

public class CollectionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void arraysGrowAndShiftOnRemove() throws Exception {
		IntArray ia = new IntArray(2);
		LongArray la = new LongArray(2);
		ObjectArray oa = new ObjectArray(2);
		ObjectList ol = new ObjectList(2);
		for (int i = 0; i < 20; i++) {
			ia.add(i);
			la.add(i);
			oa.add("o" + i);
			ol.add("o" + i);
		}
		assertEquals(20, ia.size());
		// remove returns the removed value, and later elements shift left, so index 5 now holds 6.
		// The -1 added next lands at 19 because the size fell from 20 to 19 first.
		assertEquals(5, ia.remove(5));
		assertEquals(6, ia.get(5));
		ia.add(-1);
		assertEquals(19, ia.indexOf(-1));
		assertEquals(6L, la.remove(6));
		assertEquals(7L, la.get(6));
		la.add(-1L);
		assertEquals(19L, la.indexOf(-1L));
		assertEquals("o0", oa.remove(0));
		assertEquals("o1", oa.get(0));
		// After o0 is removed, o3 sits at index 2, past the start of 1, so both searches give the
		// same position.
		assertEquals(oa.indexOf("o3"), oa.indexOf("o3", 1));
		// getObjectArray(n) gives the first n elements. Asking for 100 of a 19-element array
		// yields only 19.
		assertArrayEquals(new Object[] { oa.get(0), oa.get(1) }, oa.getObjectArray(2));
		assertEquals(19, oa.getObjectArray(100).length);
		assertEquals("o19", ol.remove(19));
		assertEquals(19, ol.size());
		// After o19 is removed, 19 elements remain. Fifteen removals at the front leave o15 to
		// o18, that is 19 - 15 = 4 elements.
		for (int i = 0; i < 15; i++) {
			ol.remove(0);
		}
		assertEquals("o15", ol.get(0));
		assertEquals(4, ol.size());
	}

	@Test
	public void mapsQueuesAndStacks() {
		SimpleObjectMap m = new SimpleObjectMap();
		for (int i = 0; i < 100; i++) {
			m.put("k" + i, i);
		}
		// Putting k1 again replaces its value without adding a key, so the size stays 100.
		m.put("k1", "x");
		assertEquals(100, m.size());
		assertEquals("x", m.get("k1"));
		assertEquals(99, m.remove("k99"));
		assertFalse(m.containsKey("k99"));
		assertEquals(99, m.size());

		SimpleQueue<String> q = new SimpleQueue<String>();
		q.add("a");
		// After three adds and one get the size is 1, so the null adds no element to the queue.
		q.add(null);
		q.add("b");
		assertEquals("a", q.get());
		assertEquals(1, q.size());

		StackInfo<String> s = new StackInfo<String>();
		s.push("a");
		s.push("b");
		assertEquals("b", s.pop());
		assertEquals("a", s.peek());
		assertEquals(1, s.size());

		// ad returns the collection itself, so calls chain. In Pmap a second ad with the same key
		// replaces the earlier value.
		assertEquals(2, new Plist<String>().ad("a").ad("b").size());
		assertEquals("2", new Pmap<String, String>().ad("a", "1").ad("a", "2").get("a"));
	}

	@Test
	public void serializeRollIsFifoAndPersisted() throws Exception {
		String file = new File(tmp.getRoot(), "roll").getPath();
		// Built this way, the roll takes two entries. A third put while both are held throws
		// TimeoutException instead of adding.
		SerializeRoll r = new SerializeRoll(file, 2, 16, 0L);
		SerializeRollElement e = new SerializeRollElement();
		long a = r.getId();
		r.put(e, a, "a".getBytes());
		r.put(e, r.getId(), "b".getBytes());
		try {
			r.put(e, r.getId(), "c".getBytes());
			fail();
		} catch (TimeoutException te) {
		}
		// search finds an entry by the id it was put with.
		assertTrue(r.search(e, a));
		r.destroy();

		// Reopening the same file restores both entries. get fills e with the oldest entry's bytes
		// and id.
		r = new SerializeRoll(file, 2, 16, 0L);
		assertEquals(2, r.length());
		assertTrue(r.get(e));
		assertEquals("a", new String(e.getBinary()));
		assertEquals(a, e.getId());
		// After one get, write at index 1 replaces the entry still held, so the next get yields B.
		// A further get returns false once nothing is left.
		assertTrue(r.write(1, a + 1, "B".getBytes()));
		assertTrue(r.get(e));
		assertEquals("B", new String(e.getBinary()));
		assertFalse(r.get(e));
		r.destroy();
		// Once destroyed, the roll can no longer be read, and get throws IOException.
		try {
			r.get(e);
			fail();
		} catch (java.io.IOException ie) {
		}
	}
}
