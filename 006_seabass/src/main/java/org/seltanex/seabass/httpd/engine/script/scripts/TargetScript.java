/*
 * Resolves a request path to an application script through the factory held by GlobalManager, then
 * either writes a cached page straight to the response or runs the script against a context built
 * from the request header, session and query. A script that ends through EndScript can hand back a
 * "@forward" string, which swaps in another script and reruns the loop, or a "@redirect" string,
 * which becomes a 303 response once the model is committed. The BaseModel placed in the context is
 * committed after a normal run and rolled back when an exception is caught. The finally block
 * closes the model and hands the context back through exitScript.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import gnu.trove.THashMap;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.dao.OptimisticLockException;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.SeaBassContext;
import org.seltanex.seabass.SeaBassException;
import org.seltanex.seabass.httpd.HttpdParams;
import org.seltanex.seabass.httpd.HttpdRequest;
import org.seltanex.seabass.httpd.HttpdResponse;
import org.seltanex.seabass.httpd.HttpdStateException;
import org.seltanex.seabass.httpd.engine.script.BaseModel;
import org.seltanex.seabass.httpd.engine.script.BaseModelImpl;
import org.seltanex.seabass.httpd.engine.script.BaseScriptException;
import org.seltanex.seabass.httpd.engine.script.EndScript;
import org.seltanex.seabass.httpd.engine.script.Script;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.SrcScript;
import org.seltanex.seabass.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.seabass.httpd.engine.session.HttpdSession;
import org.seltanex.seabass.net.HttpdResponseImpl;
import org.seltanex.util.FileUtil;

/**
 * スクリプトへのアクセス.
 * <p>
 * リクエストに対応するスクリプトを取得し、 コンテキストを生成してスクリプトを
 * 実行させています.
 * </p>
 */
public class TargetScript {
	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(TargetScript.class);

	/** forward処理に対する翻訳固定文字列. **/
	private static final String FORWARD = "@forward";

	/** redirect処理に対する翻訳固定文字列. **/
	private static final String REDIRECT = "@redirect";

	/**
	 * スクリプトの実行.
	 * <p>
	 * HTTPリクエストに対応したスクリプト処理を行います。 このリクエストに対応するスクリプトが存在しない場合は、 Exceptionが発生します.
	 * </p>
	 * 
	 * @param path   実行対象パス(ページs/index.msなど).
	 * @param request リクエストクラス.
	 * @param params 実行対象のパラメータ.
	 * @return Object 実行結果が返されます.
	 * @throws Exception スクリプト実行時例外.
	 */
	public static final Object executionScript(String path, HttpdRequest request, Map<String, Object> params)
			throws Exception {
		// A missing request is rejected with status 400 before the path is touched.
		if (request == null) {
			throw new HttpdStateException(400, "不正なリクエストを受信しました");
		}
		// デバッグ用のログ時間の取得.
		long allTime = -1L;
		if (LOG.isDebugEnabled()) {
			allTime = System.currentTimeMillis();
		}

		// ファクトリー定義の設定.
		ApplicationScriptFactory factory = getFactory();

		// ここで実行対象のパスから、対応する.msのスクリプトが正しく出ているかを調べます.
		// とりあえず、パスの最後が.msの場合は、それを外します.
		path = path.trim();
		// The path is split into directory and file name, and the name loses its ".ms" suffix; if
		// the file name of "/pages/index.ms" is "index.ms", path becomes "/pages/" and name
		// becomes "/pages/index" below.
		String name = FileUtil.getFileName(path);
		path = path.substring(0, path.length() - name.length());
		if (name.endsWith(".ms")) {
			name = name.substring(0, name.length() - ".ms".length());
		}
		// 実際のアクセスパスを抽出.
		name = path + name;
		// 最終的なフルパスが存在するかどうかを調べます.
		Script script = factory.getApplication(name);
		// An unknown path fails with 500 before any context or model is created.
		if (script == null) {
			throw new HttpdStateException(500, "対象パス[" + name + "]スクリプトの読み込みに失敗しました");
		}

		// スクリプト割当に対して時間測定.
		long time = -1L;

		// ページキャッシュが存在する場合は、即時参照して返却.
		String cache = PageCache.getInstance().get(name);
		// A cache hit returns "exit-script" without building a context, so on this path params
		// must already hold the response under "_$script$response".
		if (cache != null) {
			HttpdResponse res = (HttpdResponse) params.get("_$script$response");
			res.getHeader().setHeader("Content-Type", "text/html; charset=utf-8");
			res.getPrint().print(cache);
			return "exit-script";
		}

		// 最終的に処理されたresultが返されます.
		Object ret = null;

		// GC対象外のコンテキスト.
		SeaBassContext context = null;
		// GC対象外のBaseModelクラス.
		BaseModel baseModel = new BaseModelImpl();

		// A null params is replaced with an empty map so that the marker put below and the script
		// call always get a map.
		if (params == null) {
			params = new THashMap();
		}

		// httpdのscriptへのアクセス設定のポイントは以下.
		params.put("__$type$script", "script");

		// Set in every catch, so the finally block knows whether to roll back instead of just
		// closing.
		boolean errorFlag = false;

		try {
			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis();
			}

			// コンテキストを生成.
			context = CacheScriptManager.getInstance().script("");
			// The model is stored in the context before any script runs, so scripts and the commit
			// below share the same instance.
			createContext(path, request, context, baseModel);

			// bindingsにディレクトリ情報を設定.
			ScriptDef.setDirectoryByBindings(context);

			if (LOG.isDebugEnabled()) {
				time = System.currentTimeMillis() - time;
				LOG.debug("## init(" + name + ") = " + time + "msec");
				time = System.currentTimeMillis();
			}

			// forward or redirect用に必要.
			String redirectURL = null;

			// Runs once in the normal case; only a forward result goes around again with the new
			// script.
			for (;;) {
				// スクリプト処理を行います.
				ret = script.getScript().execution(context, params);

				// forward=endScriptが遷移してきたら、再度実行.
				if (EndScript.isEndScript(ret)) {
					// An end result is read back from the context instead of from the return
					// value.
					ret = EndScript.getEndByResult(context);
					if (LOG.isDebugEnabled()) {
						time = System.currentTimeMillis() - time;
						LOG.debug("## script(e)(" + name + ") = " + time + "msec");
						time = System.currentTimeMillis();
					}
					// 処理がStringの場合のみ対象.
					if (!(ret instanceof String)) {
						// OutputStreamの場合はflush処理.
						HttpdResponse res = (HttpdResponse) params.get("_$script$response");
						// A non-string end result ends the loop, and a response in output-stream
						// mode is flushed first.
						if (res.isOutputStream()) {
							res.flush();
						}
						break;
					}
					String result = (String) ret;
					// For example, "@forward/pages/next" sets name to "/pages/next" and runs that
					// script with the same context and params.
					if (result.startsWith(FORWARD) == true) { // forward判定移行で、判定すること.
						// パス切り変え.
						name = result.substring(FORWARD.length());

						// 次の実行対象のスクリプトを取得.
						script = factory.getApplication(name);

						// forward部分を書き換え.
						ret = FORWARD;

						// 再度forwardpathを読み込ませる.
						continue;
					}
					// The redirect URL is kept and the response is only written after the commit,
					// so a failed commit sends no redirect.
					if (result.startsWith(REDIRECT) == true) {
						// url部分を取得.
						redirectURL = result.substring(REDIRECT.length());
						ret = REDIRECT;
					}
				} else {
					if (LOG.isDebugEnabled()) {
						time = System.currentTimeMillis() - time;
						LOG.debug("## script(" + name + ") = " + time + "msec");
						time = System.currentTimeMillis();
					}
				}
				break;
			}

			// コミット処理.
			if (baseModel.isCreate()) {
				// After commit the record is closed and the model nulled, which stops the finally
				// block from rolling back or closing it again.
				baseModel.commit();
				baseModel.getRecord().close();
				baseModel = null;
				if (LOG.isDebugEnabled()) {
					time = System.currentTimeMillis() - time;
					LOG.debug("## commit(" + name + ") = " + time + "msec");
				}
			}

			// URLを格納する場合.
			if (redirectURL != null) {
				// レスポンスデータの生成.
				HttpdResponseImpl response = (HttpdResponseImpl) context.get("_$script$response");

				// レスポンスを出力.
				response.setState(303);
				// The redirect has status 303, a Location header and a zero Content-Length with an
				// empty body.
				response.getHeader().setHeader("Location", redirectURL);
				response.getHeader().setHeader("Content-Length", "0");

				// データ部分は、出力なし.
				response.getOutput();
			}

			// コミット後の問題なので問題ない.
			return ret;

		} catch (BaseScriptException be) {
			// Script errors that are already wrapped are rethrown unchanged and only trigger the
			// rollback.
			errorFlag = true;
			throw be;
		} catch (SeaBassException sb) {
			errorFlag = true;

			// 例外処理を取得し、指定例外が処理されている場合は、
			// 透過させます.
			Throwable t = sb.getException();
			// getException is already the unwrapped cause; an optimistic lock failure is rethrown
			// unchanged for the caller to handle.
			if (t instanceof OptimisticLockException) {
				throw (OptimisticLockException) t;
			}

			// 例外出力対象で出力して、処理を終了します.
			// この処理では直前の実行スクリプトに対する例外内容はなく、
			// 最終的に例外実行したスクリプトに対する処理になります.

			// 例外が発生したTopスクリプト名を取得して、そのスクリプトに対する
			// 例外エラーを表示します.
			String errName = sb.getTopScriptName();
			// The error report targets the top script named by the exception; when its source is
			// not cached, the source is fetched from the factory's script, and nothing is printed
			// if neither lookup finds it.
			SrcScript currentSrcScript = CacheScriptManager.getInstance().getSrcScript(errName);

			// 存在しない場合は、取得できるところまで取得する.
			if (currentSrcScript == null) {
				// Scriptそのものを取得.
				script = factory.getApplication(errName);
				if (script != null) {
					currentSrcScript = script.getSrcScript();
				}
			}

			if (currentSrcScript != null) {
				CacheScriptManager.viewParseException(LOG, sb, currentSrcScript);
			}

			// An exception thrown inside a catch leaves the try statement, so the Exception clause
			// below does not see it.
			throw new BaseScriptException(sb);

		} catch (Exception e) {
			// Any other exception is rethrown as it is after being flagged for rollback.
			errorFlag = true;
			throw e;
		} finally {
			// GC対象になっていない場合のみ.
			if (baseModel != null && baseModel.isCreate()) {
				// エラーが発生している場合は、生成済み(=コミット実行されていない場合)は、ロールバック実行.
				if (errorFlag == true) {
					// 正常処理のみ、コミット対象なので、ロールバック処理.
					try {
						// Rollback and close errors are swallowed so the exception already in
						// flight is the one that propagates.
						baseModel.rollback();
						baseModel.getRecord().close();
						baseModel = null;
					} catch (Exception e) {
					}
				}
				// baseModelを閉じる
				// クローズ処理が未実行の場合は、ここでクローズ処理.
				if (baseModel != null) {
					try {
						// Closes the record when the model was never committed and no error was
						// flagged.
						baseModel.getRecord().close();
					} catch (Exception e) {
					}
				}
			}
			baseModel = null;

			// Runs on every path past the cache check, including failures, to release the context
			// taken from CacheScriptManager.
			CacheScriptManager.getInstance().exitScript(context);

			// デバッグ用のログ時間の取得.
			if (LOG.isDebugEnabled()) {
				// Total time is measured from allTime, which is set only when debug logging is
				// enabled.
				LOG.debug("... (end)readScript:" + name + " - [" + (System.currentTimeMillis() - allTime) + "ms]");
			}
		}
	}

	/**
	 * コンテキストを生成.
	 * 
	 * @param path      RequestURLパス.
	 * @param req       リクエスト.
	 * @param ctx       解析されたSeaBassContextを設定.
	 * @param baseModel baseModelを格納.
	 */
	private static void createContext(String path, HttpdRequest req, SeaBassContext ctx, BaseModel baseModel)
			throws Exception {
		// baseModelを格納.
		ctx.put("_$script$base_model", baseModel);

		// http関連の設定.
		// httpのリクエストデータは１リスエストで処理されるので、そのまま格納する.
		ctx.put("_$script$header", req.getHeader());

		// httpdSessionが存在する場合は設定.
		HttpdSession session = req.getSession();
		// The session entry is set only when the request has one.
		if (session != null) {
			ctx.put("_$script$session", session);
		}

		// リクエストのパラメータを格納.
		pushRequestParams(ctx, req.getQuery());
	}

	/** 現在のファクトリー状態を取得. **/
	private static final ApplicationScriptFactory getFactory() {
		// The factory is looked up on each call under the key "WEBAPP_FACTORY".
		return (ApplicationScriptFactory) GlobalManager.getValue("WEBAPP_FACTORY");
	}

	/**
	 * queryの内容を設定.
	 */
	private static final void pushRequestParams(SeaBassContext context, HttpdParams params) {
		// The query is converted by ScriptDef.getQuery and stored under "_$script$query" for
		// scripts to read.
		context.put("_$script$query", ScriptDef.getQuery(params));
	}

}
