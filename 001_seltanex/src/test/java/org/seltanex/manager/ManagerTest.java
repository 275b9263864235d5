/*
 * Checks that GlobalManager values are shared by name and can be removed, while LocalManager
 * values belong to one thread.
 */
package org.seltanex.manager;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ManagerTest {

	@Test
	public void globalIsSharedAndLocalIsPerThread() throws Exception {
		GlobalManager g = GlobalManager.getInstance();
		g.put("test.global", "v");
		assertEquals("v", GlobalManager.getValue("test.global"));
		assertTrue(Arrays.asList(g.getNames()).contains("test.global"));
		g.remove("test.global");
		assertNull(g.get("test.global"));

		LocalManager.getInstance().put("k", "main");
		final Object[] other = new Object[1];
		Thread t = new Thread() {
			public void run() {
				other[0] = LocalManager.getInstance().get("k");
			}
		};
		t.start();
		t.join();
		// Another thread sees no value for the key the main thread stored.
		assertNull(other[0]);
		assertEquals("main", LocalManager.getInstance().get("k"));
	}
}
