package org.seltanex.seabass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One project served by sh seabass: Excel reports (.xrpt and *Report), MSystem and State in pages, and ConnectView
 * against it.
 */
public class ReportServerTest {
	/**
	 * Static fields: every test in this class shares one project and one running server.
	 */
	private static File dir;
	private static Process server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("report").toFile();
		port = ProjectTest.project(dir);
		try (HSSFWorkbook w = new HSSFWorkbook();
				FileOutputStream o = new FileOutputStream(new File(dir, "report/list.xls"))) {
			// The cell holds the ${title} placeholder, which putValue("title", ...) fills.
			w.createSheet("Sheet1").createRow(0).createCell(0).setCellValue("${title}");
			w.write(o);
		}
		write("report/list.conf", "[excel]\nsheet = Sheet1\n");
		// Shared by both report pages: the title is "T:" plus parameter t, so ?t=a gives "T:a".
		String fill = "var e = $r.open(\"report/list.conf\");\ne.putValue(\"title\", \"T:\" + getRequestParam(\"t\", 0));\n";
		write("application/listReport.ms", "var $r = $report;\n" + fill);
		// Opens a conf that does not exist, so the answer must be 500 and name report/none.conf.
		write("application/badReport.ms", "$report.open(\"report/none.conf\");\n");
		write("application/list.xrpt", "var $r = new Report();\n" + fill + "$r.flush();\n$r.destroy();\n");
		// Pages under /~seabass/ are still served in PLAN_STOP; state(1) brings the server back to
		// the state that sys.ms prints when serving normally.
		write("application/~seabass/up.ms", "Packages.org.seltanex.seabass.State.getInstance().state(1);\n");
		// The stop is set after httpPrint, so the request that asks for it still answers 200.
		write("application/sys.ms", "var S = Packages.org.seltanex.seabass.State.getInstance(), "
				+ "M = Packages.org.seltanex.seabass.MSystem;\n"
				+ "httpPrint(\"state:\" + S + \" db:\" + M.getDbMax() + \" net:\" + (M.getNetUsePooling() >= 1));\n"
				+ "if (getRequestParam(\"stop\", 0) == \"1\") {\n\tS.state(S.PLAN_STOP);\n}\n");
		// Every file is written before the server starts.
		server = ProjectTest.startServer(dir);
	}

	@AfterClass
	public static void stop() throws Exception {
		ProjectTest.stopServer(dir, server);
	}

	// application/listReport.ms ($report made and flushed by ReportScript) and list.xrpt (new Report() in the page)
	// both answer with the filled workbook; a failing report answers 500 with the error.
	@Test
	public void reports() throws Exception {
		for (String url : new String[] { "/listReport?t=a", "/list.xrpt?t=a" }) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + url).openConnection();
			assertEquals(url, 200, c.getResponseCode());
			assertEquals("application/vnd.ms-excel", c.getContentType());
			try (InputStream in = c.getInputStream(); HSSFWorkbook w = new HSSFWorkbook(in)) {
				assertEquals("T:a", w.getSheet("Sheet1").getRow(0).getCell(0).getStringCellValue());
			}
		}
		String r = get("/badReport");
		assertTrue(r, r.startsWith("HTTP/1.1 500") && r.contains("report/none.conf"));
	}

	// A page reads MSystem and State; PLAN_STOP (maintenance) answers 503 but still serves /~seabass/.
	@Test
	public void stateAndMSystem() throws Exception {
		// This answer still prints the state from before the stop; only the next request gets 503.
		String r = get("/sys.ms?stop=1");
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("state:正常起動 db:0 net:true"));
		assertTrue(get("/sys.ms").startsWith("HTTP/1.1 503"));
		// This puts the shared server back in its normal state, so the other tests in this class
		// are not answered 503.
		r = get("/~seabass/up.ms");
		assertTrue(r, r.startsWith("HTTP/1.1 200") && get("/sys.ms").contains("state:正常起動"));
	}

	// ConnectView's main (run as a user does) prints the server's answer to a GET as a hex dump.
	@Test
	public void connectView() throws Exception {
		// Option values follow their flags without a space: -ip, -port, -url.
		String s = ProjectTest.run(dir, "net.nio.ConnectView", "-ip127.0.0.1", "-port" + port, "-url/index.html");
		// "HTTP/1.1 200"
		assertTrue(s, s.contains("port:[" + port + "]") && s.contains("48 54 54 50 2f 31 2e 31 20 32 30 30"));
	}

	private static String get(String path) throws Exception {
		return ProjectTest.get(port, path);
	}

	private static void write(String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
