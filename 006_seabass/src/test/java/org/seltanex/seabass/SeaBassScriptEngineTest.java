/*
 * Exercises the script engine against contexts borrowed from the singleton stack context. The
 * first test runs a function-defining script in one context and hands that context's memory map to
 * a second context, which calls the function. The other tests check how runtime and syntax errors
 * report the script name and lines, and how an ExitSeaBass ends a script early. Each test gives
 * its contexts back to the stack afterwards.
 */
package org.seltanex.seabass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class SeaBassScriptEngineTest {
	private final SeaBassScriptEngine engine = new SeaBassScriptEngine();
	private final SeaBassStackContext stack = SeaBassStackContext.getInstance();
	/**
	 * req stays null unless the first test assigns it, so in the other tests release hands null to
	 * releaseContext.
	 */
	private SeaBassContext api = stack.getContext(null);
	private SeaBassContext req = null;

	@After
	public void release() {
		// Both contexts go back to the stack after every test, including a failed one.
		stack.releaseContext(api);
		stack.releaseContext(req);
	}

	@Test
	public void apiDefinedOnceIsCalledFromAnotherContext() throws Exception {
		api.setName("*api");
		api.put("_$shared", "java");
		engine.eval("var base = 10; function add(x) { return base + x + local + _$shared.length; }", api);
		// The map is taken before recreate. Afterwards api no longer has base, while the kept map
		// still holds base and add, and it has no context entry.
		Map<String, Object> map = api.getMemory().getMap();
		api.getMemory().recreate();
		assertEquals(10, ((Number) map.get("base")).intValue());
		assertTrue(engine.isFunction(map.get("add")));
		assertFalse(map.containsKey("context"));
		assertNull(api.get("base"));

		// A context built on the API map sees its functions and values, and also keeps its own
		// variables such as local.
		req = stack.getContext(map);
		req.setName("/req");
		req.put("local", 5);
		// the API function reads the caller's variable; an assignment shadows the API value
		engine.eval("var r = add(2); base = 1; context.put('k', 'v'); _$global._$exit$to = null; _$global.g = 'a' + r;", req);
		// add(2) is 10 + 2 + local 5 + "java".length 4 = 21, so g becomes "a21".
		assertEquals("a21", req.get("g"));
		assertEquals("v", req.get("k"));
		assertEquals(1, ((Number) req.get("base")).intValue());
		// The assignment changed base only in req; the API map still holds 10.
		assertEquals(10, ((Number) map.get("base")).intValue());
		// While eval runs, the stack's current context is req; once eval returns, no context is
		// current.
		assertSame(req, engine.eval("Packages.org.seltanex.seabass.SeaBassStackContext.getInstance().current()", req));
		assertNull(stack.current());
	}

	@Test
	public void scriptErrorCarriesNameLineAndCause() throws Exception {
		api.setName("err.ms");
		try {
			engine.eval("var a = 1;\nfunction f() {\n  return java.lang.Integer.parseInt('x');\n}\nf();", api);
			fail();
		} catch (SeaBassException e) {
			assertEquals("err.ms", e.getTopScriptName());
			assertEquals(3, e.getTopLine());
			assertEquals(5, e.getLine()[1]);
			assertTrue(e.getException() instanceof NumberFormatException);
			assertFalse(SeaBassException.trimErrorMessage(e.getMessage()).endsWith("#3)"));
		}
		api.setName("syntax.ms");
		try {
			engine.compile("var a = 1;\nvar b = (;", api);
			fail();
		} catch (SeaBassException e) {
			assertEquals("syntax.ms", e.getTopScriptName());
			assertEquals(2, e.getTopLine());
		}
	}

	@Test
	public void exitEndsScriptAndReturnsCode() throws Exception {
		api.setName("exit.ms");
		SeaBassCompile c = engine.compile(
				"var before = 1; throw new Packages.org.seltanex.seabass.ExitSeaBass('error404'); before = 2;", api);
		// Eval returns the ExitSeaBass instead of throwing it, stores it as _$exit$to, and skips
		// the statements after the throw, so before stays 1.
		Object ret = c.eval(api);
		assertEquals("error404", ((ExitSeaBass) ret).getExitCode());
		assertSame(ret, api.get("_$exit$to"));
		assertEquals(1, ((Number) api.get("before")).intValue());
	}
}
