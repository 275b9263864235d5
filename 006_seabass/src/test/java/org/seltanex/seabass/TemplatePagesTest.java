package org.seltanex.seabass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Templates (.mttml), tag libraries, server-side validation and .sdoc pages, served by one server (sh seabass) of
 * a project that Project made.
 */
public class TemplatePagesTest {
	private static File dir;
	private static Process server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("pages").toFile();
		// project(dir) returns the port the server will use. Every file below is written before
		// startServer, so the server finds them all when it starts.
		port = ProjectTest.project(dir);
		write("application/put.ms", "putTemplate(\"/t/a.mttml\", getRequestParam(\"src\", 0));\nhttpPrint(\"put:done\");\n");
		write("application/tmpl.ms", "exit(\"@forward/t/a.mttml\");\n");
		// $name = 1 and $href = 1 make those attributes the first argument; $etc = 2 passes the
		// undeclared ones as the second, which link joins with blanks. hello has no $etc, so its
		// class="x" is dropped.
		write("taglib/my.conf", "[hello]\nfunction = hello\n$name = 1\n\n[link]\nfunction = link\n$href = 1\n$etc = 2\n");
		write("lib/Tags.ms", "function hello(n) { return \"Hello \" + n; }\n"
				+ "function link(h, etc) { return \"<a href=\\\"\" + h + \"\\\" \" + etc.join(\" \") + \">\"; }\n");
		write("application/tag.mhtml", "<p><$hello name=\"world\" class=\"x\"></p>\n"
				+ "<$link href=\"/x\" class=\"big\" onclick=\"go()\">\n<$switch (2)><$case 2>t<%= 1 + 1 %>o<$/case><$/switch>\n");
		// Case "f1" is the one /check selects with _submit_form_name=f1. An empty name sets the
		// error flag, so validate returns false.
		write("application/form.mhtml", "<% VTag.add('case \"f1\": if (!useString(getRequestParam(\"name\", 0))) "
				+ "{ validate_errorFlag.on(); } break;'); %>\n<form></form>\n");
		write("application/check.ms", "httpPrint(\"valid:\" + validate(\"/form\"));\n");
		write("application/doc.sdoc", "@template view.mhtml\n@title Guide\n@category Tags\n@target hello greets\n"
				+ "@param name @info who\n");
		write("application/view.mhtml", "<h1>${parentMhtml.getTitle()}</h1>\n"
				+ "<% var c = parentMhtml.get(0), t = c.get(0), p = t.get(0); %>\n"
				+ "<p>${c.getName()}/${t.getName()}/${p.getName()}=${p.getInfo()}/${c.size() + 1}</p>\n");
		write("application/bad.sdoc", "@template broken.mhtml\n@category X\n");
		write("application/broken.mhtml", "<% noSuchFunction(); %>\n");
		server = ProjectTest.startServer(dir);
	}

	@AfterClass
	public static void stop() throws Exception {
		// One server serves every test in the class and is stopped once at the end.
		ProjectTest.stopServer(dir, server);
	}

	// putTemplate keeps the source in the seabass@template BDB; a page forwards to it; a new put replaces it.
	@Test(timeout = 60000)
	public void templates() throws Exception {
		assertTrue(get("/put?src=%3Cp%3Et%3D%3C%25%3D+6*7+%25%3E%3C%2Fp%3E").contains("put:done"));
		assertTrue(get("/tmpl").contains("<p>t=42</p>"));
		// A second put to the same path must replace the first, so /tmpl and the template itself
		// both show the new result.
		assertTrue(get("/put?src=%3Cp%3Eu%3D%3C%25%3D+7*7+%25%3E%3C%2Fp%3E").contains("put:done"));
		assertTrue(get("/tmpl").contains("<p>u=49</p>"));
		assertTrue(get("/t/a.mttml").contains("<p>u=49</p>"));
	}

	// Tags defined in taglib/: declared attributes are the arguments, undeclared ones go to $etc (or are dropped).
	@Test(timeout = 60000)
	public void tagLibraries() throws Exception {
		String page = get("/tag");
		assertTrue(page, page.contains("<p>Hello world</p>"));
		// Undeclared attributes reach $etc as class='big' with single quotes, while href keeps the
		// double quotes that link writes.
		assertTrue(page, page.contains("<a href=\"/x\" class='big' onclick=\"go()\">"));
		assertTrue(page, page.contains("t2o"));
	}

	// VTag.add registers the page's cases; validate(name) runs the one that _submit_form_name selects.
	@Test(timeout = 60000)
	public void validation() throws Exception {
		assertTrue(get("/form").contains("<script type=\"text/javascript\" src=\"/@js/validate/form.js\"></script>"));
		assertTrue(get("/check?_submit_form_name=f1&name=x").contains("valid:true"));
		assertTrue(get("/check?_submit_form_name=f1&name=").contains("valid:false"));
		String js = get("/@js/validate/form.js");
		assertTrue(js, js.contains("_validate_by_form") && js.contains("Pragma: no-cache"));
	}

	// A .sdoc is rendered by its @template page, which gets the document as parentMhtml, and is read again when
	// edited; the template's errors list its source.
	@Test(timeout = 60000)
	public void documentPages() throws Exception {
		String page = get("/doc");
		// The last field is c.size() + 1 = 2, so the Tags category holds just the one @target.
		assertTrue(page, page.contains("<h1>Guide</h1>") && page.contains("<p>Tags/hello greets/name=who/2</p>"));
		write("application/doc.sdoc", read("application/doc.sdoc").replace("Guide", "Manual"));
		// Setting the time 2 s ahead makes the edit count as newer even when the rewrite falls in
		// the same timestamp unit as the first read.
		new File(dir, "application/doc.sdoc").setLastModified(System.currentTimeMillis() + 2000);
		assertTrue(get("/doc").contains("<h1>Manual</h1>"));
		page = get("/bad");
		// get returns the raw response, so the first 12 characters are the status line.
		assertEquals("HTTP/1.1 500", page.substring(0, 12));
		assertTrue(page, page.contains("noSuchFunction"));
	}

	private static String get(String path) throws Exception {
		return ProjectTest.get(port, path);
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	private static void write(String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
