/*
 * Defines the trigger script type, type 0. Its header is the InitJS library text. Its footer calls
 * the trigger access function, sets the content type to text/javascript and sets Content-Length to
 * 0.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.seabass.httpd.engine.script.js.InitJS;

/**
 * トリガースクリプト.
 */
public class TriggerScript extends AbstractScript {
	private TriggerScript() {
	}

	/** trigger生成. **/
	public TriggerScript(final String path, final String currentDirectory) throws Exception {
		create("Trigger", "application/", path, currentDirectory);
	}

	@Override
	public int getScriptType() {
		return 0;
	}

	// 最初に呼び出されるJS.
	@Override
	protected String addHeaderScript() throws Exception {
		StringBuilder in=new StringBuilder();

		// 初期ライブラリ.
		in.append(InitJS.getInstance().get());

		return in.toString();
	}

	@Override
	protected String addFooterScript() throws Exception {
		// The footer statements are separated by newlines, so each call stands on its own line
		// after the template body.
		StringBuilder fooder = new StringBuilder();

		// トリガー処理呼び出し.
		fooder.append("\n _$function$callTriggerAccessMethod() ;\n");
		// Content Type.
		fooder.append("setContentType( \"text/javascript\" ) ;\n");

		// Content-Lengthを0に設定.
		fooder.append("setResponseHeader( \"Content-Length\",\"0\" ) ;\n");

		return fooder.toString();
	}
}
