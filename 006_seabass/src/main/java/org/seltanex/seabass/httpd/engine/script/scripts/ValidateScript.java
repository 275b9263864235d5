/*
 * Holds one named validation script made of switch case bodies. The constructor wraps the same
 * script text twice. The server version sets an error flag when the request has no parameters and
 * otherwise switches on the _submit_form_name parameter; it is compiled into an
 * ExecutionScriptImpl. The client version is a JavaScript function, _validate_by_form, that clears
 * all messages and switches on its name argument; it is kept as UTF-8 bytes. The getters expose
 * these results, and clear drops them all.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.httpd.engine.script.ExecutionScript;
import org.seltanex.seabass.httpd.engine.script.SrcScript;

/**
 * ValidateScriptを管理.
 */
public class ValidateScript {

	// logger.
	private static final Log LOG = LogFactory.getLog(ValidateScript.class);

	/** スクリプト名. **/
	private String name = null;

	/** ソーススクリプト. **/
	private SrcScript srcScript = null;

	/** 実行用スクリプト. **/
	private ExecutionScript executionScript = null;

	/** クライアント側、javascriptスクリプト. **/
	private byte[] toJavascript = null;

	/** 作成時間. **/
	private long createTime = -1L;

	/**
	 * コンストラクタ.
	 *
	 * @param name
	 * @param script
	 * @throws Exception
	 */
	public ValidateScript(String name, String script) throws Exception {
		// The name is trimmed before use, and a null or blank name fails with status 500 before
		// anything is built.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new HttpdStateException(500, "スクリプト名は不正です");
		} else if (script == null || script.length() <= 0) {
			// An empty script is turned into an empty string, so the switch bodies stay empty.
			script = "";
		}

		this.name = name;
		// The script is placed between the switch braces, so it must consist of case labels with
		// their bodies, e.g. case "login": ... break;, valid both in the server language and in
		// JavaScript.
		String serverScript = convertServerScript(script);
		srcScript = new SrcScript(serverScript);

		try {
			// If compiling fails, the generated wrapper rather than the raw script is logged
			// before the exception is rethrown, and the client script is never built.
			executionScript = new ExecutionScriptImpl(99, this.name, serverScript);
		} catch (Exception e) {
			LOG.error("errorValidate[" + name + "]:script:\n" + serverScript);
			throw e;
		}
		convertClientScript(script);

		// createTime is set only after both scripts exist, so getCreateTime returns -1 only after
		// clear.
		createTime = System.currentTimeMillis();
	}

	/**
	 * 内部情報をクリア.
	 */
	protected void clear() {
		name = null;
		srcScript = null;
		executionScript = null;
		toJavascript = null;
		createTime = -1L;
	}

	/**
	 * スクリプト情報を取得.
	 *
	 * @return
	 */
	public ExecutionScript getScript() throws Exception {
		return executionScript;
	}

	/**
	 * スクリプト名を取得.
	 *
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * ソーススクリプト情報を取得.
	 *
	 * @return
	 */
	public SrcScript getSrcScript() {
		return this.srcScript;
	}

	/**
	 * スクリプト存在確認.
	 *
	 * @return
	 */
	public boolean isScript() {
		// Returns false only after clear, because a successfully constructed instance always holds
		// a compiled script.
		return executionScript != null;
	}

	/**
	 * Javascriptを取得.
	 *
	 * @return
	 */
	public byte[] toJavascript() {
		return toJavascript;
	}

	/**
	 * 作成時間を取得.
	 *
	 * @return
	 */
	public long getCreateTime() {
		return createTime;
	}

	/**
	 * サーバ側スクリプトの作成.
	 *
	 * そのバリデートのスクリプト.
	 * switchのネームで区別.
	 *
	 * @param script
	 * @return
	 */
	private String convertServerScript(String script) {
		// パラメータが無い場合は、エラーフラグをONにする.
		return new StringBuilder()
			.append("if( params.size() <= 0 ) { validate_errorFlag.on(); }\n")
			.append("else if( useString( getRequestParam( \"_submit_form_name\",0 ) ) ) { \n")
			.append("switch( getRequestParam( \"_submit_form_name\",0 ) ) { \n")
			// スクリプト展開.
			.append(script)
			.append("\n")
			.append("}}\n")
			.toString();
	}

	/**
	 * クライアント側スクリプトの作成.
	 *
	 * @param script
	 */
	private void convertClientScript(String script) throws Exception {
		// そのバリデートのスクリプト.
		// switchのネームで区別.
		toJavascript = new StringBuilder()
			.append("function _validate_by_form( name ) {\n")
			.append("validate_clear_all_message() ;\n")
			.append("if( $base.useString( name ) ) { \n")
			.append("switch( name ) { \n")
			// スクリプト展開.
			.append(script)
			.append("\n")
			.append("}}}\n")
			.toString().getBytes("UTF8");
	}
}
