package org.seltanex.seabass;

import org.mozilla.javascript.Script;

/**
 * コンパイル済みスクリプト.
 */
public class SeaBassCompile {

	/** コンパイル済みスクリプト. **/
	private final Script script;

	/**
	 * コンストラクタ.
	 *
	 * @param script
	 *            コンパイル済みスクリプトを設定します.
	 */
	SeaBassCompile(Script script) {
		this.script = script;
	}

	/**
	 * スクリプトを実行.
	 *
	 * @param ctx
	 *            コンテキストを設定します.
	 * @return Object 実行結果が返されます. exitされた場合は ExitSeaBass が返されます.
	 * @exception Exception
	 *                例外.
	 */
	public Object eval(SeaBassContext ctx) throws Exception {
		// The source is null because the compiled script is used; nothing here ties it to one
		// context, so it can run against several.
		return SeaBassScriptEngine.execution(null, script, ctx);
	}
}
