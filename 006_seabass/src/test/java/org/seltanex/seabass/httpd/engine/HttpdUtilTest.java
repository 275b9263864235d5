/*
 * Checks the request helpers: splitting a query into parameters and percent-decoding it, cutting
 * the query off a path, and deciding from If-Modified-Since whether the client's copy is still
 * current.
 */
package org.seltanex.seabass.httpd.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.seltanex.seabass.net.HttpdHeadersImpl;
import org.seltanex.seabass.net.HttpdParamsImpl;

public class HttpdUtilTest {

	@Test
	public void queryIsSplitAndDecoded() {
		HttpdParamsImpl p = new HttpdParamsImpl();
		// The empty pair and the pair with no name add nothing. c without = gets an empty value
		// and + decodes to a space, which leaves three names: a, b and c.
		HttpdUtil.convertQueryByParams(p, "a=1&a=%E3%81%82&b=x+y&&c&=z", "UTF8");
		assertEquals(2, p.size("a"));
		assertEquals("\u3042", p.getParam("a", 1));
		assertEquals("x y", p.getParam("b"));
		assertEquals("", p.getParam("c"));
		assertEquals(3, p.size());
		assertEquals("/p", HttpdUtil.getReadName("/p?a=1"));
		assertNull(HttpdUtil.getQueryValue("/p"));
	}

	@Test
	public void clientCacheComparesIfModifiedSince() {
		long t = 1700000000000L;
		HttpdHeadersImpl h = new HttpdHeadersImpl();
		assertFalse(HttpdUtil.isClientCache(h, t));
		// The header name matches in either case. t + 999 counts as cached, while t - 1000 and an
		// unparsable date do not.
		h.addHeader("if-modified-since", HttpdTimestamp.getTimestamp(t + 999));
		assertTrue(HttpdUtil.isClientCache(h, t));
		h.setHeader("If-Modified-Since", HttpdTimestamp.getTimestamp(t - 1000));
		assertFalse(HttpdUtil.isClientCache(h, t));
		h.setHeader("If-Modified-Since", "garbage");
		assertFalse(HttpdUtil.isClientCache(h, t));
	}
}
