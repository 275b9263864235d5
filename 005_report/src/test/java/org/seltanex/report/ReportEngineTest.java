/*
 * Tests a template-filling report engine. Each test writes small .xls templates and ini-style
 * config files into a JUnit temporary folder, drives the engine with putValue and nextList, and
 * reads the written workbook back to check cells. fillReportFromTemplate traces one full fill,
 * including a repeated list row and a static list. errorPaths checks which constructor inputs and
 * calls are rejected, and with which exception type.
 */
package org.seltanex.report;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportEngineTest {
	/**
	 * The rule makes a fresh folder for each test and deletes it afterwards, so templates, configs
	 * and output files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Writes an .xls template with the given cells ({row, col, text}, 0-based) on Sheet1.
	private File template(final String name, final String[][] cells) throws Exception {
		final HSSFWorkbook b = new HSSFWorkbook();
		final HSSFSheet s = b.createSheet("Sheet1");
		final HSSFCellStyle wrap = b.createCellStyle();
		wrap.setWrapText(true);
		for (String[] c : cells) {
			HSSFRow r = s.getRow(Integer.parseInt(c[0]));
			if (r == null) {
				r = s.createRow(Integer.parseInt(c[0]));
			}
			r.createCell(Integer.parseInt(c[1])).setCellValue(c[2]);
			if ("${item}".equals(c[2])) {
				// The wrap style goes on column 1 of the row, which in these templates is the
				// ${item} cell itself; the first test later expects that style on B5, a row the
				// engine produced from the template row.
				r.getCell(1).setCellStyle(wrap);
			}
		}
		final File f = new File(tmp.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.write(out);
		}
		b.close();
		return f;
	}

	private String conf(final String name, final String text) throws Exception {
		final File f = new File(tmp.getRoot(), name);
		// Writes the config text as UTF-8 and returns its path, the form the one-argument
		// constructor takes.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void fillReportFromTemplate() throws Exception {
		template("rep.xls", new String[][] { { "0", "0", "Title: ${title}" }, { "2", "0", "${seq:list}" },
			{ "2", "1", "${item}" }, { "2", "2", "${price}" }, { "3", "0", "Total ${total} rows" },
			{ "5", "0", "${code}" } });
		final File out = new File(tmp.getRoot(), "out.xls");
		// Per the assertions below, template row 3 with ${seq:list} becomes three rows numbered
		// 1.0 to 3.0. That pushes the total line from A4 to A6 and the ${code} line from A6 to A8,
		// where code1 to code3 fill A8 to A10.
		final ReportEngine e = new ReportEngine(conf("rep.conf", "[excel]\nsheet = Sheet1\noutName = "
			+ out.getPath() + "\n[cellStyle]\nlist = A,3,3,1\n[staticList-Sheet1]\ncodes = 6,3,A,A\n"));
		e.putValue("title", "Report");
		e.putValue("item", "apple");
		e.putValue("price", 100);
		// Each nextList starts a new list row: row one gets item and price, row two only item so
		// C4 stays empty, and row three only price so B5 stays empty.
		e.nextList();
		e.putValue("item", "pear");
		e.nextList();
		e.putValue("price", 5);
		e.putValue("total", 3);
		e.putValue("code1", "X");
		e.putValue("code3", "Z");
		// The static list expands ${code} into numbered names, so code2 is known while the bare
		// code is not; code2 is never set and is expected to keep its ${code2} text.
		assertTrue(e.containsKey("code2"));
		assertFalse(e.containsKey("code"));
		e.output();
		e.destroy();
		final ReadExcelSheet r = ReadExcelSheet.read(out.getPath(), "Sheet1");
		assertEquals("Title: Report", r.getCell("A", 1));
		assertEquals(1.0, r.getCell("A", 3));
		assertEquals("apple", r.getCell("B", 3));
		// The integer price is expected back as the text 100, while the sequence column is read
		// back as numbers.
		assertEquals("100", r.getCell("C", 3));
		assertEquals(2.0, r.getCell("A", 4));
		assertEquals("pear", r.getCell("B", 4));
		assertNull(r.getCell("C", 4));
		assertEquals(3.0, r.getCell("A", 5));
		assertNull(r.getCell("B", 5));
		assertEquals("5", r.getCell("C", 5));
		assertTrue(r.getCellStyle("B", 5).getWrapText());
		assertEquals("Total 3 rows", r.getCell("A", 6));
		assertEquals("X", r.getCell("A", 8));
		assertEquals("${code2}", r.getCell("A", 9));
		assertEquals("Z", r.getCell("A", 10));
		r.close();
	}

	@Test
	public void errorPaths() throws Exception {
		try {
			// A config without a template name must fail with IOException.
			new ReportEngine(conf("none.conf", "[excel]\nsheet = Sheet1\n"));
			fail("missing template");
		} catch (IOException ex) {
		}
		try {
			new ReportEngine(conf("nosheet.conf", "[excel]\nname = x.xls\n"));
			fail("no sheet");
		} catch (IOException ex) {
		}
		final String plain = template("plain.xls", new String[][] { { "0", "0", "no variable" } }).getPath();
		try {
			new ReportEngine(plain, "Sheet1", "o.xls");
			fail("no variables");
		} catch (IOException ex) {
		}
		final String t = template("t.xls", new String[][] { { "0", "0", "${a}" } }).getPath();
		final ReportEngine e = new ReportEngine(t, "Sheet1", "o.xls");
		try {
			e.putValue("b", "x");
			fail("unknown name");
		} catch (IllegalArgumentException ex) {
		}
		// A seq: name is accepted without error although this template has no such list, and a
		// null value is expected to leave an empty string in A1.
		e.putValue("seq:a", "ignored");
		e.putValue("a", null);
		assertEquals("", e.getElement().getCell("A", 1));
		e.destroy();
		// After destroy the engine rejects further values with IOException rather than
		// IllegalArgumentException.
		try {
			e.putValue("a", "x");
			fail("destroyed");
		} catch (IOException ex) {
		}
	}
}
