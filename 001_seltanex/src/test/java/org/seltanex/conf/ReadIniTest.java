/*
 * Tests the INI reader: a BOM, lines starting with # or ;, blank lines and surrounding spaces are
 * skipped, repeated keys keep each value, and only the first '=' splits key from value.
 * ConvIniParam falls back to zero, false or null for bad input.
 */
package org.seltanex.conf;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadIniTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readConfigFileWithRepeatedKeys() throws Exception {
		File f = new File(tmp.getRoot(), "base.conf");
		FileOutputStream o = new FileOutputStream(f);
		o.write(("\uFEFF# comment\n[server]\n port = 3333 \n; other\n\n"
			+ "[cron-tab]\ncron = 0 * * * * a,b|c\ncron=x=y\n").getBytes("UTF-8"));
		o.close();
		Config c = Config.read(f.getPath());
		assertEquals(3333, c.getInt("server", "port", 0));
		assertEquals(2, c.size("cron-tab", "cron"));
		assertEquals("0 * * * * a,b|c", c.get("cron-tab", "cron", 0));
		assertEquals("x=y", c.get("cron-tab", "cron", 1));
		// Reading a file that does not exist reports false instead of throwing.
		assertFalse(ReadConfigUtil.readConfig(new Config(), new File(tmp.getRoot(), "none").getPath()));

		Config h = new Config();
		// The prefix is added to section names, and a line without '=' adds no key.
		ReadIni.analisys(h, "pre.", new BufferedReader(new StringReader("[s]\nk=v\nnokey\n")));
		assertEquals("v", h.get("pre.s", "k", 0));
		assertEquals(1, h.size("pre.s"));
	}

	@Test
	public void convIniParamGivesZeroForBadValues() {
		assertEquals(12, ConvIniParam.getInt(" 12 "));
		assertEquals(0, ConvIniParam.getInt("1x"));
		assertEquals(0L, ConvIniParam.getLong(null));
		assertEquals(1.5d, ConvIniParam.getDouble("1.5"), 0d);
		assertEquals(0d, ConvIniParam.getDouble(""), 0d);
		assertTrue(ConvIniParam.getBoolean(" TRUE "));
		// Only true, ignoring case and spaces, counts as true; yes does not.
		assertFalse(ConvIniParam.getBoolean("yes"));
		assertEquals("127.0.0.1", ConvIniParam.getInetAddress("127.0.0.1").getHostAddress());
		assertNull(ConvIniParam.getInetAddress(" "));
	}
}
