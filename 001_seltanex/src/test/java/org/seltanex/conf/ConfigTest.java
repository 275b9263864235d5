/*
 * Tests Config reading from temporary files: sections and keys in file order, repeated keys kept
 * as a list, typed getters, script values evaluated and cached, and readByCache reusing one
 * instance until the file's modification time changes.
 */
package org.seltanex.conf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into the temporary folder, replacing any earlier file of that name.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void readsIniWithTypedAndScriptValues() throws Exception {
		File f = write("base.conf", "# comment\n[db]\nport = 5432\nflag = true\nrate = 1.5\nhost = 127.0.0.1\n"
				+ "url = a\nurl = b\n[script]\nobj = new java.lang.StringBuilder('x' + 1)\n");
		Config c = Config.read(f.getPath());
		assertArrayEquals(new String[] { "port", "flag", "rate", "host", "url" }, c.getKeys("db"));
		assertArrayEquals(new String[] { "a", "b" }, c.getAll("db", "url"));
		// Section and key are matched after trimming, and the index picks among repeated values;
		// index 2 is past the two url entries, so it gives null.
		assertEquals("b", c.get(" db ", " url ", 1));
		assertNull(c.get("db", "url", 2));
		assertEquals(-1, c.size("db", "none"));
		assertEquals(5432, c.getInt("db", "port", 0));
		assertTrue(c.getBoolean("db", "flag", 0));
		assertEquals(1.5d, c.getDouble("db", "rate", 0), 0d);
		assertEquals("127.0.0.1", c.getInetAddress("db", "host", 0).getHostAddress());
		// A non-numeric value gives null from getIntObject rather than an exception.
		assertNull(c.getIntObject("db", "url", 0));
		Object o = c.getPnuts("script", "obj", 0);
		assertEquals("x1", o.toString());
		// The evaluated object is cached, so a second call returns the same instance; set and put
		// replace it.
		assertSame(o, c.getPnuts("script", "obj", 0));
		c.set("script", "obj", "'y'");
		assertEquals("y", c.getPnuts("script", "obj", 0));
		c.clear();
		c.put("script", "obj", "'z'");
		assertEquals("z", c.getPnuts("script", "obj", 0));
	}

	@Test
	public void readByCacheReloadsOnChange() throws Exception {
		File f = write("a.conf", "[s]\nk = 1\n");
		Config c1 = Config.readByCache(f.getPath());
		assertSame(c1, Config.readByCache(f.getPath()));
		write("a.conf", "[s]\nk = 2\n");
		// The timestamp is pushed forward so the change is seen even if the rewrite fell within
		// the file system's time resolution.
		f.setLastModified(f.lastModified() + 5000L);
		Config c2 = Config.readByCache(f.getPath());
		assertNotSame(c1, c2);
		assertEquals(2, c2.getInt("s", "k", 0));
	}
}
