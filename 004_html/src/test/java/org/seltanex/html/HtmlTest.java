/*
 * Exercises the parser on one small page: element counts and positions, lookup by id and by tag,
 * attribute editing, inner HTML replacement and the three printers. It also checks inputs the
 * parser rejects with IOException, and a lone < kept as text.
 */
package org.seltanex.html;

import static org.junit.Assert.*;

import org.junit.Test;

public class HtmlTest {

	private static final String PAGE = "<!DOCTYPE html>\n<html><body class=\"main\">\n"
		+ "<!--note--><div id=\"box\" ID2='b\"x'>It's <b>bold</b></div>\n"
		+ "<input type=text checked id=in1 />\n<% x %><$abc>\n"
		+ "<pre>a\n  b</pre><script><!--\n// js\n--></script></body></html>";

	@Test
	public void parseIntoElements() throws Exception {
		final Html h = new Html(PAGE);
		assertEquals(21, h.size());
		assertEquals("<!DOCTYPE html>", h.get(0).toString());
		assertEquals("note", ((HtmlComment) h.get(3)).get());
		assertEquals("It's", h.get(5).toString());
		assertEquals("<% x %>", h.get(11).toString());
		assertEquals("<$ abc >", h.get(12).toString());
		final HtmlTag in = h.getElementById("in1");
		assertTrue(in.isStartEnd());
		assertEquals(HtmlTagElement.SIMBOL, in.get("checked").getType());
		assertEquals("text", ((HtmlTagKeyValue) in.get("TYPE")).getValue());
		assertEquals("[box, in1]", h.getIds().toString());
		// Constructed with true, the same page yields no ids at all.
		assertTrue(new Html(true, PAGE).getIds().isEmpty());
		assertEquals("<p a=\"b\">", HtmlTag.convert("<p a= b>").toString());
	}

	@Test
	public void findAndChange() throws Exception {
		final Html h = new Html(PAGE);
		final HtmlTag div = h.getElementById("box");
		assertEquals("/html/body/div", div.getPath());
		assertEquals("It's<b>bold</b>", div.innerHTML());
		assertEquals(4, h.searchId("box"));
		assertEquals(9, h.searchEndTag(4));
		assertEquals("b", h.getElementsByTagName("B").getName());
		// Adding style twice in different case joins the values with ';', while adding id replaces
		// the old value, as the expected string shows.
		div.add("style", "color:red");
		div.add("STYLE", "top:0");
		div.add("id", "box2");
		assertEquals("<div id=\"box2\" id2='b\"x' style=\"color:red;top:0\">", div.toString());
		div.innerHTML("<i>new</i>");
		assertEquals("<i>new</i>", div.innerHTML());
		div.addHTML("end");
		assertEquals("<i>new</i>end", div.innerHTML());
		h.set(h.searchId("in1"), HtmlTag.convert("<input id=\"in1\" />"));
		assertNotNull(h.getElementById("in1"));
		// The expected output keeps the body tags but none of their content.
		h.remove(h.getElementsByTagName("body"));
		assertEquals("<!DOCTYPE html>\n<html>\n<body class=\"main\">\n</body>\n</html>", h.toString());
	}

	@Test
	public void printAsIsTidyAndSmart() throws Exception {
		final Html h = new Html("<div><p>a\n   b</p><!-- c --><br/></div>"
			+ "<script>\n<!--\n// x\n-->\n</script>");
		// toString puts each element on its own line and toTidy also indents nested content by
		// four spaces. toSmart joins everything, collapsing the break and spaces inside p to one
		// space and dropping the comment outside script, while the script comment keeps its line
		// breaks.
		assertEquals("<div>\n<p>\na\n   b\n</p>\n<!-- c -->\n<br / >\n</div>\n"
			+ "<script>\n<!-- // x -->\n</script>", h.toString());
		assertEquals("<div>\n    <p>\n        a\n           b\n    </p>\n    <!-- c -->\n"
			+ "    <br / >\n</div>\n<script>\n    <!-- // x -->\n</script>", h.toTidy());
		assertEquals("<div><p>a b</p><br / ></div><script><!--\n// x\n--></script>", h.toSmart());
	}

	@Test
	public void parseErrors() throws Exception {
		try {
			new Html("<p a==b>");
			fail();
		} catch (java.io.IOException e) {
		}
		try {
			new Html("</p/>");
			fail();
		} catch (java.io.IOException e) {
		}
		// A < followed by a space is not taken as a tag and comes back unchanged.
		assertEquals("a < b", new Html("a < b").toString());
	}
}
