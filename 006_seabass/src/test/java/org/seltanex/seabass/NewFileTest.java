package org.seltanex.seabass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * NewFile run as users run it, in its own process in a project folder.
 */
public class NewFileTest {

	// An empty file by default, a folder with "dir"; an existing file is left as it is.
	@Test(timeout = 60000)
	public void fileAndFolder() throws Exception {
		File dir = Files.createTempDirectory("newfile").toFile();
		try {
			assertTrue(ProjectTest.run(dir, "NewFile", "a.ms").endsWith("exit=0"));
			assertTrue(ProjectTest.run(dir, "NewFile", "views", "Dir").endsWith("exit=0"));
			// Length 0 confirms the default is an empty file.
			assertEquals(0, new File(dir, "a.ms").length());
			assertTrue(new File(dir, "views").isDirectory());
			Files.write(new File(dir, "a.ms").toPath(), "kept".getBytes("UTF8"));
			// The result is not asserted here. Only the kept content is checked.
			ProjectTest.run(dir, "NewFile", "a.ms", "file");
			assertEquals("kept", new String(Files.readAllBytes(new File(dir, "a.ms").toPath()), "UTF8"));
		} finally {
			ProjectTest.delete(dir);
		}
	}
}
