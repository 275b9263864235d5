/*
 * Wraps a Rhino exception as a checked exception that carries the script stack as two parallel
 * arrays, line numbers and script names, top frame first. When the Java cause is itself a
 * SeaBassException, its frames are placed in front of this one's and its underlying exception is
 * taken over. Nested script calls thus end up as one flat trace with the innermost failure first.
 */
package org.seltanex.seabass;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;

/**
 * スクリプト例外.
 * <p>
 * 行番号・スクリプト名は例外が発生した位置(Top)から呼び出し元の順に格納されます.
 * </p>
 */
public class SeaBassException extends Exception {
	private static final long serialVersionUID = 1L;

	/** 行番号一覧. **/
	private final int[] line;

	/** スクリプト名一覧. **/
	private final String[] scriptName;

	/** 発生元の例外. **/
	private final Throwable exception;

	/**
	 * コンストラクタ.
	 *
	 * @param e
	 *            スクリプトエンジンの例外を設定します.
	 * @param cause
	 *            スクリプトから呼ばれたJava側の例外を設定します(無い場合はnull).
	 */
	SeaBassException(RhinoException e, Throwable cause) {
		super(message(e, cause), cause == null ? e : cause);
		ScriptStackElement[] stack = e.getScriptStack();
		int[] ln;
		String[] nm;
		// Without a script stack, the exception's own line and source give a one-element trace, so
		// both arrays always have at least one element and getTopLine can read index 0.
		if (stack == null || stack.length <= 0) {
			ln = new int[] { e.lineNumber() };
			nm = new String[] { e.sourceName() };
		} else {
			ln = new int[stack.length];
			nm = new String[stack.length];
			for (int i = 0; i < stack.length; i++) {
				ln[i] = stack[i].lineNumber;
				nm[i] = stack[i].fileName;
			}
		}
		// 内部スクリプトの例外の場合は、その位置を先頭に連結.
		if (cause instanceof SeaBassException) {
			// Example: inner lines {5} and outer lines {12, 3} join to {5, 12, 3}, with the names
			// copied in the same order.
			SeaBassException in = (SeaBassException) cause;
			int[] l = new int[in.line.length + ln.length];
			String[] n = new String[l.length];
			System.arraycopy(in.line, 0, l, 0, in.line.length);
			System.arraycopy(ln, 0, l, in.line.length, ln.length);
			System.arraycopy(in.scriptName, 0, n, 0, in.line.length);
			System.arraycopy(nm, 0, n, in.line.length, ln.length);
			ln = l;
			nm = n;
			// getCause still returns the inner SeaBassException passed to super, while
			// getException returns the inner one's underlying exception.
			cause = in.exception;
		}
		this.line = ln;
		this.scriptName = nm;
		this.exception = cause == null ? e : cause;
	}

	// メッセージを取得.
	private static final String message(RhinoException e, Throwable cause) {
		// The inner message is kept, so the text describes the innermost failure.
		if (cause instanceof SeaBassException) {
			return cause.getMessage();
		}
		return e.getMessage();
	}

	/**
	 * 例外発生行を取得.
	 *
	 * @return int 行番号が返されます.
	 */
	public int getTopLine() {
		return line[0];
	}

	/**
	 * 例外発生スクリプト名を取得.
	 *
	 * @return String スクリプト名が返されます.
	 */
	public String getTopScriptName() {
		return scriptName[0];
	}

	/**
	 * 行番号一覧を取得.
	 *
	 * @return int[] 行番号一覧が返されます.
	 */
	public int[] getLine() {
		return line;
	}

	/**
	 * スクリプト名一覧を取得.
	 *
	 * @return String[] スクリプト名一覧が返されます.
	 */
	public String[] getScriptName() {
		return scriptName;
	}

	/**
	 * 発生元の例外を取得.
	 *
	 * @return Throwable Java側の例外、またはスクリプトエンジンの例外が返されます.
	 */
	public Throwable getException() {
		return exception;
	}

	/**
	 * エラーメッセージからスクリプト位置情報[ (name#line)]を除去.
	 *
	 * @param message
	 *            対象のメッセージを設定します.
	 * @return String 除去されたメッセージが返されます.
	 */
	public static final String trimErrorMessage(String message) {
		if (message == null) {
			return null;
		}
		// Only one trailing group with no nested parentheses, a hash and digits is removed; for
		// example "x is not defined (a.js#3)" becomes "x is not defined".
		return message.replaceFirst("\\s*\\([^()]*#\\d+\\)\\s*$", "");
	}
}
