/*
 * Checks how ScriptManager picks a script class for a request path under an application directory,
 * by the suffix of the name or by its extension, and how it normalises a script path. setUp writes
 * one small file of each kind under application/a of a temporary directory, and tearDown removes
 * the whole tree.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScriptManagerTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("app").toFile();
		for (String n : new String[] { "a/listAjax.ms", "a/inFilter.ms", "a/goTrigger.ms", "a/sumReport.ms",
				"a/userController.ms", "a/plain.ms", "a/page.mhtml", "a/book.xrpt" }) {
			File f = new File(dir, "application/" + n);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), "1;\n".getBytes("UTF8"));
		}
	}

	@After
	public void tearDown() throws Exception {
		// Reverse order puts children before their parents, so each directory is already empty
		// when it is deleted.
		Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
				.forEach(File::delete);
	}

	// 拡張子・接尾辞によるスクリプト種別の判別.
	@Test
	public void dispatch() throws Exception {
		String cur = dir.getAbsolutePath();
		assertTrue(ScriptManager.getScript("/a/listAjax", cur) instanceof AjaxScript);
		assertTrue(ScriptManager.getScript("/a/inFilter.ms", cur) instanceof FilterScript);
		assertTrue(ScriptManager.getScript("/a/goTrigger", cur) instanceof TriggerScript);
		assertTrue(ScriptManager.getScript("/a/sumReport", cur) instanceof ReportScript);
		// A name ending in Controller and a name with no known suffix both give EtcScript.
		assertTrue(ScriptManager.getScript("/a/userController", cur) instanceof EtcScript);
		assertTrue(ScriptManager.getScript("/a/plain", cur) instanceof EtcScript);
		assertTrue(ScriptManager.getScript("a/page.mhtml", cur) instanceof MhtmlScript);
		assertTrue(ScriptManager.getScript("/a/book.xrpt", cur) instanceof XReportScript);
		// Trimming drops the surrounding spaces, the query and the .mhtml extension, and adds a
		// leading slash. A .mttml path keeps its extension.
		assertEquals("/a/page", ScriptManager.trimScriptPath(" a/page.mhtml?x=1 "));
		assertEquals("/t/x.mttml", ScriptManager.trimScriptPath("/t/x.mttml"));
	}
}
