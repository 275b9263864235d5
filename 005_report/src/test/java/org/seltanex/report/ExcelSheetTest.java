/*
 * Builds a small .xls file in a temporary folder and checks reading, writing, re-reading and
 * failure handling through ReadExcelSheet and WriteExcelSheet. In these tests their cell
 * coordinates start at 1, so A1 is (1, 1).
 */
package org.seltanex.report;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelSheetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// A1="name", B1=12.5, C1=true, D1=date, A2="x".
	private File book() throws Exception {
		final HSSFWorkbook b = new HSSFWorkbook();
		// Data is the second sheet, so opening with a null sheet name lands on the empty Other
		// sheet.
		b.createSheet("Other");
		final HSSFSheet s = b.createSheet("Data");
		final HSSFRow r = s.createRow(0);
		r.createCell(0).setCellValue("name");
		r.createCell(1).setCellValue(12.5);
		r.createCell(2).setCellValue(true);
		final HSSFCellStyle ds = b.createCellStyle();
		// This style's format makes D1 read back as a date rather than a number.
		ds.setDataFormat((short) 14);
		r.createCell(3).setCellValue(new Date(0L));
		r.getCell(3).setCellStyle(ds);
		s.createRow(1).createCell(0).setCellValue("x");
		final File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.write(out);
		}
		b.close();
		return f;
	}

	@Test
	public void readCells() throws Exception {
		final ReadExcelSheet r = ReadExcelSheet.read(book().getPath(), "Data");
		assertEquals("name", r.getCell(1, 1));
		assertEquals(12.5, r.getCell("b", 1));
		assertEquals(Boolean.TRUE, r.getCell(3, 1));
		assertEquals(new Date(0L), r.getCell("D", 1));
		assertNull(r.getCell(2, 2));
		assertEquals(ReadExcelSheet.CELL_STRING, r.getCellType("A", 1));
		assertEquals(ReadExcelSheet.CELL_NUMBER, r.getCellType(2, 1));
		assertEquals(ReadExcelSheet.CELL_BOOLEAN, r.getCellType(3, 1));
		assertEquals(ReadExcelSheet.CELL_DATE, r.getCellType(4, 1));
		assertEquals(ReadExcelSheet.CELL_BLANK, r.getCellType(9, 9));
		assertTrue(r.isCellLock(1, 1));
		assertFalse(r.isLock());
		r.close();
		assertEquals(-1, r.getCellType(1, 1));
		try {
			r.getCell(1, 1);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void writeAndReread() throws Exception {
		final String in = book().getPath();
		final WriteExcelSheet w = WriteExcelSheet.read(in, null);
		assertNull(w.getCell(1, 1));
		w.open(in, "Data");
		// Two empty rows go in at row 2, pushing x from row 2 down to row 4, as the file check
		// below expects.
		w.pushRow(2, 2);
		w.setCell("A", 2, "new");
		w.setCell(2, 3, 7);
		w.setCell(3, 3, null);
		// This deletes B1, which held 12.5, so it reads back as null.
		w.removeCell(2, 1);
		final HSSFCellStyle st = w.createCellStyle();
		st.setWrapText(true);
		w.setCellStyle(st, "A", 2);
		w.cellLock(false, 1, 1);
		w.setLock("pw");
		final File out = new File(tmp.getRoot(), "out.xls");
		w.output(out.getPath());
		// The row is removed after the file was written, so the file keeps x at row 4, while in
		// the bytes read below x sits at row 3 and the 7 has moved up to row 2.
		w.removeRow(2);
		final ReadExcelSheet r = ReadExcelSheet.readBinary(w.getBytes(), "Data");
		w.close();
		assertEquals("x", r.getCell(1, 3));
		assertNull(r.getCell(2, 1));
		assertEquals(7.0, r.getCell(2, 2));
		assertTrue(r.isLock());
		assertFalse(r.isCellLock(1, 1));
		assertTrue(r.isCellLock(1, 2));
		r.close();
		final ReadExcelSheet f = ReadExcelSheet.readStream(new java.io.FileInputStream(out), "Data");
		assertEquals("new", f.getCell(1, 2));
		assertTrue(f.getCellStyle(1, 2).getWrapText());
		assertEquals("x", f.getCell(1, 4));
		f.close();
	}

	@Test
	public void errorPaths() throws Exception {
		// WriteExcelSheet.read returns null for a missing file, unreadable bytes or an unknown
		// sheet, while ReadExcelSheet.read throws IOException.
		assertNull(WriteExcelSheet.read(new File(tmp.getRoot(), "none.xls").getPath(), null));
		assertNull(WriteExcelSheet.readBinary(new byte[] { 1, 2, 3 }, null));
		final String in = book().getPath();
		assertNull(WriteExcelSheet.read(in, "NoSheet"));
		try {
			ReadExcelSheet.read(new File(tmp.getRoot(), "none.xls").getPath(), null);
			fail();
		} catch (IOException e) {
		}
		final ReadExcelSheet r = ReadExcelSheet.read(in, "Data");
		// None of these is a column name made only of letters, so each is rejected with
		// IllegalArgumentException.
		for (String bad : new String[] { "A1", "", "1" }) {
			try {
				r.getCell(bad, 1);
				fail(bad);
			} catch (IllegalArgumentException e) {
			}
		}
		assertEquals(0, ExcelUtil.getPosAz("a"));
		assertEquals(27, ExcelUtil.getPosAz("AB"));
		r.close();
	}
}
