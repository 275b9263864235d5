/*
 * Tests more util helpers: EnvName run as a child JVM, a persisted long sequence, a file-backed
 * sequence list, StringUtil's quote- and bracket-aware scanning and splitting, FileUtil path and
 * listing helpers, and URLDecode.
 */
package org.seltanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilHelpersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void envNameMainPrintsVariableOfItsEnvironment() throws Exception {
		// Starts EnvName's main in a fresh JVM with the test classpath so a variable can be put
		// into its environment.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), EnvName.class.getName());
		pb.environment().put("UTIL_ENV_TEST", "hello world");
		pb.redirectErrorStream(true);
		Process p = pb.start();
		try (OutputStream in = p.getOutputStream()) {
			// Each input line is a variable name; the second has extra text after a semicolon and
			// must print null.
			in.write("UTIL_ENV_TEST\nUTIL_ENV_TEST;ls\n".getBytes());
		}
		String out;
		try (InputStream o = p.getInputStream()) {
			out = new String(o.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("[UTIL_ENV_TEST]:hello world"));
		assertTrue(out, out.contains("[UTIL_ENV_TEST;ls]:null"));
	}

	@Test
	public void serializeSeqLongIsPersistedAndReadBack() throws Exception {
		String name = new File(tmp.getRoot(), "seq.ser").getPath();
		SerializeSeqLong seq = new SerializeSeqLong(5L);
		// getId increments before returning, so starting at 5 gives 6, and the loaded copy goes on
		// at 7.
		assertEquals(6L, seq.getId());
		seq.save(name);
		SerializeSeqLong back = SerializeSeqLong.load(name);
		assertTrue(back.getLastSaveTime() > 0L);
		assertEquals(7L, back.getId());
	}

	@Test
	public void sequenceListKeepsIdsAcrossReopenAndGrowth() throws Exception {
		String name = new File(tmp.getRoot(), "jseq.seq").getPath();
		SerializableSequenceList lst = new SerializableSequenceList(2, name);
		assertEquals(1L, lst.getId(1));
		assertEquals(2L, lst.getId(1));
		lst.addSpace(3);
		lst.set(4, 40);
		lst.destroy();
		assertFalse(lst.isUse());
		lst = new SerializableSequenceList(2, name);
		// Reopening the same file keeps the grown length 2 + 3 = 5 and the counters: slot 1 goes
		// on at 3, and slot 4, set to 40, yields 41.
		assertEquals(5, lst.length());
		assertEquals(3L, lst.getId(1));
		assertEquals(41L, lst.getId(4));
		lst.destroy();
	}

	@Test
	public void quoteAwareScanners() {
		// Parentheses and semicolons inside the quoted parts, including after the escaped quote,
		// must be ignored by the scanners.
		String s = "a(\"x)\\\"y\", 'z(') ; b";
		assertEquals(s.indexOf(';'), StringUtil.indexToNotCote(s, ";", 0));
		assertEquals(-1, StringUtil.indexToNotCote("'a;b'", ";", 0));
		assertEquals(s.lastIndexOf(')'), StringUtil.indexParAndCote(s, '(', ')', 0));
		// Nesting counts: the '{' at 1 closes at 7, not at the inner '}' at 5.
		assertEquals(7, StringUtil.indexParAndCote("x{a{b}c}d}", '{', '}', 0));
		assertEquals(-1, StringUtil.indexParAndCote("(a", '(', ')', 0));
		// The '>' inside the parentheses at 7 is skipped, so the match is the final '>' at 11.
		assertEquals(11, StringUtil.indexToNotPar("<$if(a > b)>", ">", '(', ')', 0));
		// The '(' inside quotes is not counted, so those at 0 and 5 give 2.
		assertEquals(2, StringUtil.getCount("(a')'(", '('));
		assertTrue(StringUtil.isCote("\"a\\\"b\""));
		assertFalse(StringUtil.isCote("\"a\" + \"b\""));
		assertEquals("a<b '&lt;'", StringUtil.changeStringByNoCote("a&lt;b '&lt;'", "&lt;", "<"));
		assertEquals("x&lt;'<'", StringUtil.changeStringByNoCote("x<'<'", "<", "&lt;"));
	}

	@Test
	public void cutStringVariants() {
		List<String> l = StringUtil.cutString("1..2", ".");
		assertEquals(Arrays.asList("1", "", "2"), l);
		l.set(0, "x");
		// With quote handling and trimming, runs of delimiters give no empty items and the quoted
		// "a b" stays whole.
		assertEquals(Arrays.asList("@call", "\"a b\"", "c"),
				StringUtil.cutString(true, true, "@call  \"a b\"\tc;", " \u3000\t;"));
		assertEquals(Arrays.asList("\"a", "b\""), StringUtil.cutString(false, false, "\"a b\"", " "));
		List<String> out = new ArrayList<String>(Collections.singletonList("h"));
		StringUtil.cutString(out, "a||b", "|");
		assertEquals(Arrays.asList("h", "a", "b"), out);
		// Two spaces produce an empty middle field, returned as null, and doubled quotes collapse
		// to one.
		assertEquals(Arrays.asList("0", null, "say \"hi\""), StringUtil.getCsv(false, "0  \"say \"\"hi\"\"\"", " "));
		assertNull(StringUtil.getCsv(false, "0 \"open", " "));
		assertEquals("", StringUtil.trim(" \u3000\t"));
	}

	@Test
	public void fileUtilPathsAndListings() throws Exception {
		File root = tmp.getRoot();
		String full = FileUtil.getFullPath(root.getPath() + "/a/../b/./c/");
		assertEquals(new File(root, "b/c").getAbsolutePath(), full);
		assertEquals(new File(".").getAbsoluteFile().getParent(), FileUtil.getFullPath("."));
		assertEquals(-1L, FileUtil.getLastTime(full));
		assertEquals(0, FileUtil.getList(full).length);
		FileUtil.mkdirs(full);
		FileUtil.setFile(full + "/x.ms", "x".getBytes());
		FileUtil.setFile(root + "/y.ms", "y".getBytes());
		List<String> all = FileUtil.getListAll(root.getPath());
		Collections.sort(all);
		String sep = FileUtil.FILE_SPACE;
		// Listed paths are relative to the root and begin with the separator.
		assertEquals(Arrays.asList(sep + "b" + sep + "c" + sep + "x.ms", sep + "y.ms"), all);
		assertTrue(FileUtil.getLastTime(root + "/y.ms") > 0L);
		assertFalse(FileUtil.isFileExists(full));
		assertEquals(1, FileUtil.getListLength(root.getPath(), null, Arrays.asList(".ms"), null));
		assertEquals("up.txt", FileUtil.getFileName("C:\\tmp\\up.txt"));
	}

	@Test
	public void urlDecodeKeepsPlusInPaths() {
		// '+' stays, %20 and the UTF-8 escape decode, and the invalid %zz is kept.
		assertEquals("/a+b c/\u3042%zz", URLDecode.convert("/a+b%20c/%E3%81%82%zz"));
	}
}
