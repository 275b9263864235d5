/*
 * Reads a script's recorded exit: the ExitSeaBass kept in the context under "_$exit$to" supplies
 * an exit code. A code of the form "error" followed by a number makes executionExitByError write
 * that HTTP error page.
 */
package org.seltanex.seabass.httpd.engine.script;

import org.seltanex.seabass.ExitSeaBass;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.httpd.engine.WriteError;

/**
 * 終了処理.
 */
public class EndScript {
	
	/**
	 * ExitSeaBass例外かチェック.
	 * 
	 * @param obj
	 * @return
	 */
	public static final boolean isEndScript(Object obj) {
		return (obj instanceof ExitSeaBass);
	}
	
	/**
	 * 終了結果を取得.
	 * 
	 * @param ctx
	 * @return
	 */
	public static final String getEndByResult(SeaBassContext ctx) {
		Object code = ctx.get("_$exit$to");
		if(code != null) {
			// Casts without checking, so this key must only ever hold an ExitSeaBass.
			return ((ExitSeaBass)code).getExitCode();
		}
		return null;
	}
	
	/**
	 * 終了結果を取得(エラーコードが存在する場合のみ).
	 * 
	 * @param ctx
	 * @param req
	 * @param res
	 * @return
	 * @exception Exception
	 */
	public static final boolean executionExitByError(
			SeaBassContext ctx, HttpdRequest req, HttpdResponse res)
		throws Exception {
		
		// ストリーム以外の場合のみ実行.
		if(res.isOutputStream()) {
			return false;
		}
		
		boolean ret = false;
		String code = getEndByResult(ctx);
		if(code != null && (code = code.trim().toLowerCase()).length() > 0) {
			if(code.startsWith("error")) {
				
				// エラーコードを取得.
				code = code.substring("error".length());
				int err = -1;
				try {
					err = Integer.parseInt(code);
				} catch(Exception e) {
					err = -1;
				}
				
				if(err != -1) {
					// Failures while writing the page are ignored, and true is still returned.
					try {
						// エラー出力.
						WriteError.output(req, res, null, err, "error");
					} catch(Exception e) {
					}
					ret = true;
				}
			}
		}

		return ret;
	}
}
