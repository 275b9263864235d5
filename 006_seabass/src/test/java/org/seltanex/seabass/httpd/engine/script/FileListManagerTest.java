package org.seltanex.seabass.httpd.engine.script;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileListManagerTest {

	// The list comes back newest first; removing a middle name keeps the names on both sides apart.
	@Test
	public void removeListKeepsTheOtherNames() throws Exception {
		File d = Files.createTempDirectory("mlst").toFile();
		FileListManager m = FileListManager.getInstance();
		for (String n : new String[] { "a", "b", "c" }) {
			m.addList(d.getPath(), n);
		}
		m.removeList(d.getPath(), "b");
		assertArrayEquals(new String[] { "c", "a" }, m.getList(d.getPath()));
		new File(d, ".mlst").delete();
		d.delete();
	}
}
