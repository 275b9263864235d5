/*
 * Runs JavaScript on Rhino for SeaBassContext objects. Every Rhino context comes from one factory
 * that turns on dynamic scope and Java Map access, sets ES6 and stops wrapping Java primitives;
 * each enter applies the current SeaBassMode optimization level. Scripts run in the context's
 * scope, whose chain ends in one lazily built shared top-level scope. execution marks the context
 * as current on the thread for the run and converts the result to plain Java. It returns an
 * ExitSeaBass thrown by the script instead of failing, and turns other engine errors into
 * SeaBassException.
 */
package org.seltanex.seabass;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/**
 * スクリプトエンジン(JavaScript).
 * <p>
 * 全てのコンテキストは1つの共有スコープを持ち、動的スコープにより
 * API関数は呼び出し元コンテキストの変数を参照します.
 * </p>
 */
public class SeaBassScriptEngine {

	/** 終了情報の名前. **/
	private static final String EXIT_TO = "_$exit$to";

	/** コンテキストファクトリ. **/
	private static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected boolean hasFeature(Context cx, int featureIndex) {
			// Dynamic scope lets functions that getMap moved onto the shared scope see the
			// variables of the context that calls them.
			if (featureIndex == Context.FEATURE_DYNAMIC_SCOPE || featureIndex == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS) {
				return true;
			}
			return super.hasFeature(cx, featureIndex);
		}

		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setLanguageVersion(Context.VERSION_ES6);
			WrapFactory wf = new WrapFactory();
			// With primitive wrapping off, Java strings, numbers and booleans returned from Java
			// calls reach scripts as JS values rather than wrapper objects.
			wf.setJavaPrimitiveWrap(false);
			cx.setWrapFactory(wf);
			return cx;
		}
	};

	/** 共有スコープ. **/
	private static Scriptable shared = null;

	/**
	 * コンストラクタ.
	 */
	public SeaBassScriptEngine() {
	}

	/**
	 * スクリプトエンジンのバージョンを取得.
	 *
	 * @return String バージョンが返されます.
	 */
	public static String getVersion() {
		Context cx = enter();
		try {
			return cx.getImplementationVersion();
		} finally {
			Context.exit();
		}
	}

	/**
	 * スクリプトを評価.
	 *
	 * @param script
	 *            スクリプトを設定します.
	 * @param ctx
	 *            コンテキストを設定します. スクリプト名はコンテキスト名になります.
	 * @return Object 評価結果が返されます. exitされた場合は ExitSeaBass が返されます.
	 * @exception SeaBassException
	 *                スクリプト例外.
	 */
	public Object eval(String script, SeaBassContext ctx) throws SeaBassException {
		return execution(script, null, ctx);
	}

	/**
	 * スクリプトをコンパイル.
	 *
	 * @param script
	 *            スクリプトを設定します.
	 * @param ctx
	 *            コンテキストを設定します. スクリプト名はコンテキスト名になります.
	 * @return SeaBassCompile コンパイル済みスクリプトが返されます.
	 * @exception SeaBassException
	 *                スクリプト例外.
	 */
	public SeaBassCompile compile(String script, SeaBassContext ctx) throws SeaBassException {
		Context cx = enter();
		try {
			// Line numbering starts at 1, and the context name becomes the source name used in
			// error positions.
			return new SeaBassCompile(cx.compileString(script, ctx.getName(), 1, null));
		} catch (RhinoException e) {
			throw new SeaBassException(e, null);
		} finally {
			Context.exit();
		}
	}

	/**
	 * 関数かチェック.
	 *
	 * @param obj
	 *            対象のオブジェクトを設定します.
	 * @return boolean [true]の場合、スクリプト関数です.
	 */
	public boolean isFunction(Object obj) {
		return obj instanceof Function;
	}

	/**
	 * 共有スコープを取得.
	 *
	 * @return Scriptable 共有スコープが返されます.
	 */
	static synchronized Scriptable sharedScope() {
		// The method is synchronized, so concurrent first calls still build a single
		// ImporterTopLevel.
		if (shared == null) {
			Context cx = enter();
			try {
				shared = new ImporterTopLevel(cx);
			} finally {
				Context.exit();
			}
		}
		return shared;
	}

	/**
	 * スクリプトを実行.
	 *
	 * @param source
	 *            スクリプトを設定します(compiledがnullの場合).
	 * @param compiled
	 *            コンパイル済みスクリプトを設定します.
	 * @param ctx
	 *            コンテキストを設定します.
	 * @return Object 評価結果が返されます.
	 * @exception SeaBassException
	 *                スクリプト例外.
	 */
	static Object execution(String source, Script compiled, SeaBassContext ctx) throws SeaBassException {
		Context cx = enter();
		// The previous current context is saved so that a nested run on the same thread restores
		// it in finally.
		SeaBassContext before = SeaBassStackContext.enter(ctx);
		try {
			if (compiled == null) {
				compiled = cx.compileString(source, ctx.getName(), 1, null);
			}
			Object ret = compiled.exec(cx, ctx.getScope());
			if (ret instanceof Wrapper) {
				ret = ((Wrapper) ret).unwrap();
			} else if (ret instanceof CharSequence) {
				ret = ret.toString();
			}
			// An Undefined result, such as from a script ending in a declaration, comes back as
			// null.
			return ret == Undefined.instance ? null : ret;
		} catch (RhinoException e) {
			Throwable t = null;
			// An exception raised inside called Java code arrives wrapped; a value thrown with a
			// script throw arrives as JavaScriptException and counts only if it is a Throwable.
			if (e instanceof WrappedException) {
				t = ((WrappedException) e).getWrappedException();
			} else if (e instanceof JavaScriptException) {
				Object v = ((JavaScriptException) e).getValue();
				if (v instanceof Wrapper) {
					v = ((Wrapper) v).unwrap();
				}
				if (v instanceof Throwable) {
					t = (Throwable) v;
				}
			}
			// exitされた場合は終了情報を設定して返す.
			if (t instanceof ExitSeaBass) {
				// The exit is stored in the context memory under EXIT_TO and returned, so callers
				// get an ExitSeaBass result rather than an exception.
				ctx.put(EXIT_TO, t);
				return t;
			}
			throw new SeaBassException(e, t);
		} finally {
			// The thread's current context is restored before Context.exit, and both run on
			// success and on failure.
			SeaBassStackContext.exit(before);
			Context.exit();
		}
	}

	// コンテキストを開始.
	static final Context enter() {
		Context cx = FACTORY.enterContext();
		// The level is read on every enter, so a SeaBassMode switch affects the next run: 9 in
		// optimize mode, 0 otherwise. Each caller must pair this with Context.exit on the same
		// thread.
		cx.setOptimizationLevel(SeaBassMode.getInstance().isOptimize() ? 9 : 0);
		return cx;
	}
}
