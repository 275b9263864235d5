package org.seltanex.seabass;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SeaBassDocAnalysis.main run as a user does: java ... SeaBassDocAnalysis file.sdoc prints the parsed document.
 */
public class SeaBassDocAnalysisTest {
	/**
	 * The name is relative to the package; run adds the org.seltanex.seabass. prefix.
	 */
	private static final String MAIN = "httpd.engine.script.doc.SeaBassDocAnalysis";
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("sdoc").toFile();
	}

	@After
	public void tearDown() throws Exception {
		ProjectTest.delete(dir);
	}

	// @mode 2 keeps the targets and drops their params; the chained file is read once and listed once.
	@Test
	public void mainPrintsTheDocument() throws Exception {
		write("control.sdoc", "@template doc.mhtml\n@title Control\n@mode 2\n@chain more\n@category Tags\n"
				+ "@target if @info runs its body\n@sample <<$if(a)>>x<<$/if>>\n@param cond @info the condition\n");
		write("more.sdoc", "@template x.mhtml\n@category More\n@target for\n");
		String out = ProjectTest.run(dir, MAIN, "control.sdoc");
		// The chain is printed as the canonical path; "@chain more" resolves to more.sdoc in the
		// same folder.
		String more = new File(dir, "more.sdoc").getCanonicalPath();
		// "<<" and ">>" come out as &lt; and &gt;. The parameter "cond" must not appear at all,
		// because @mode 2 drops params.
		assertTrue(out, out.endsWith("exit=0") && out.contains("title:Control mode:2 chain [" + more + "]")
				&& out.contains("name:More info:null [@target] { name:for")
				&& out.contains("name:if info:runs its body sample:&lt;$if(a)&gt;x&lt;$/if&gt;}") && !out.contains("cond"));
	}

	// A file without @template, and a chain back to a file already read, are errors.
	@Test
	public void errors() throws Exception {
		write("none.sdoc", "@category Tags\n");
		String out = ProjectTest.run(dir, MAIN, "none.sdoc");
		assertTrue(out, out.contains("@template") && !out.endsWith("exit=0"));
		// The file chains to itself, so the second read is the loop error.
		write("loop.sdoc", "@template t.mhtml\n@chain loop\n");
		out = ProjectTest.run(dir, MAIN, "loop.sdoc");
		assertTrue(out, out.contains("@chain") && !out.endsWith("exit=0"));
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
