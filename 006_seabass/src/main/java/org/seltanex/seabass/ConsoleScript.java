/*
 * Runs server-side scripts from the command line, either as one batch built from the files named
 * in the arguments or as an interactive prompt on standard input. execution starts shared
 * services, registers the web application and DAO factories in the global manager, runs the
 * startup classes and registers a shutdown hook, and only then builds the script context with
 * initCtx. Both modes evaluate through the shared script engine against that context and roll the
 * base model back when evaluation throws. Batch mode commits once after the whole run; the prompt
 * commits only on exit or on an end-script result, and readScript rebuilds the context on reload.
 */
package org.seltanex.seabass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.seabass.conf.MinStartupConfig;
import org.seltanex.seabass.down.ShutdownScript;
import org.seltanex.seabass.httpd.HttpdVersionDef;
import org.seltanex.seabass.httpd.engine.script.BaseModel;
import org.seltanex.seabass.httpd.engine.script.BaseModelImpl;
import org.seltanex.seabass.httpd.engine.script.EndScript;
import org.seltanex.seabass.httpd.engine.script.ScriptDef;
import org.seltanex.seabass.httpd.engine.script.cache.ApiManager;
import org.seltanex.seabass.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.seabass.httpd.engine.script.dao.DaoFactory;
import org.seltanex.seabass.httpd.engine.script.js.InitJS;
import org.seltanex.seabass.httpd.engine.script.scripts.ApplicationScriptFactory;
import org.seltanex.seabass.startjava.StartupJavaManager;
import org.seltanex.shutdown.ShutdownHook;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * コンソール.
 */
public class ConsoleScript {
	/**
	 * Shared with the static logout method, which batch scripts reach through their redefined
	 * print functions.
	 */
	private static final Log LOG = LogFactory.getLog(ConsoleScript.class);

	private ConsoleScript() {
	}

	/**
	 * スタート関数.
	 *
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		new ConsoleScript().execution(args);
	}

	// コンテキスト.
	private SeaBassContext ctx = null;

	// WebApplication.
	private ApplicationScriptFactory webApp = null;

	// ベースモデル.
	private BaseModel baseModel = null;

	// パス.
	private String path = null;

	// スクリプトエンジン.
	private SeaBassScriptEngine engine = ApiManager.getInstance().getScriptEngine();

	// 日付フォーマットを設定.
	private final java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
			java.util.Locale.US);

	/**
	 * Command words are matched against the lowercased input; exit works with or without a leading
	 * "!", and the others only after it.
	 */
	private static final String RELOAD = "reload";
	private static final String EXIT = "exit";
	private static final String MEM = "mem";
	private static final String GC = "gc";
	private static final String LIST = "list";
	private static final String VIEW = "view";
	private static final String CLS = "cls";

	/**
	 * 実行処理.
	 *
	 * @param args
	 * @throws Exception
	 */
	private void execution(String[] args) throws Exception {

		// ベースパスを取得.
		path = FileUtil.getFullPath(".") + FileUtil.FILE_SPACE;

		// Mode設定.
		SeaBassMode.getInstance().complie();

		// With no arguments the prompt follows, so the banner goes to the console; in batch mode
		// the same banner goes to the log.
		if (args == null || args.length <= 0) {
			System.out.println("seabass - console .. ");
			System.out.println("[ver." + HttpdVersionDef.getVersion() + " update."
					+ HttpdVersionDef.getDate() + "]");
			System.out.println();
			System.out.println("scriptVersion:" + SeaBassScriptEngine.getVersion());
			System.out.println();
		} else {
			LOG.info("## seabass - console .. ");
			LOG.info("## [ver." + HttpdVersionDef.getVersion() + " update."
					+ HttpdVersionDef.getDate() + "]");
			LOG.info("##");
			LOG.info("## scriptVersion:" + SeaBassScriptEngine.getVersion());
			LOG.info("##");
		}

		// Serviceの初期化.
		org.seltanex.seabass.dbm.BdbService.getInstance().init();
		MinStartupConfig.init(path);

		// webApplicationFactoryを設定.
		webApp = new ApplicationScriptFactory(path);
		// Stored under fixed keys so that other code can fetch these factories from the global
		// manager.
		org.seltanex.manager.GlobalManager.getInstance().put("WEBAPP_FACTORY", webApp);

		// DaoFactory作成.
		DaoFactory daoFactory = new DaoFactory();
		org.seltanex.manager.GlobalManager.getInstance().put("DAO_FACTORY", daoFactory);

		// STARTUPのマネージャを初期化.
		StartupJavaManager.getInstance().init();
		// STARTUPを行う.
		StartupJavaManager.getInstance().startup();

		// 終了処理を登録.
		ShutdownHook.registHook(new ShutdownScript());

		// コンテキスト作成.
		initCtx();

		// Batch mode: the print definitions, the init script and the text of every named file are
		// joined in argument order into one source, which is evaluated once.
		if (args != null && args.length > 0) {

			StringBuilder buf = new StringBuilder();
			StringBuilder names = new StringBuilder();

			// バッチ用の定義を設定.
			batch(buf);

			// initを登録.
			buf.append(InitJS.getInstance().get());

			final int len = args.length;
			for (int i = 0; i < len; i++) {
				if (i != 0) {
					names.append(",");
				}
				names.append(args[i]);
				// A missing file throws IOException before anything is evaluated, so none of the
				// files run, including those listed before it.
				String str = FileUtil.getFileByString(args[i]);
				if (str == null) {
					throw new IOException("指定ファイル名[" + args[i] + "]は存在しません");
				}
				buf.append(str);
				LOG.info("## readBatch:" + args[i]);
			}
			final String nms = names.toString();
			names = null;
			final String script = buf.toString();
			buf = null;
			try {
				// The context name lists every file, e.g. arguments a.js b.js give
				// "console[a.js,b.js]".
				ctx.setName("console[" + nms + "]");
				engine.eval(
						CacheScriptManager.getInstance().insertPackage(
								script), ctx);
				// The commit happens only if the base model reports isCreate as true.
				if (baseModel.isCreate() == true) {
					baseModel.commit();
				}
			} catch (Exception e) {
				// Script errors are only logged after the base model is rolled back, so main still
				// returns normally.
				try {
					// A failing rollback is swallowed so that the script error is the one that
					// gets logged.
					baseModel.rollback();
				} catch (Exception e2) {
				}
				LOG.error("## error", e);
			}
			// Batch mode ends here without opening the prompt.
			return;
		} else {
			// コンソール起動.
			startConsole();
		}

	}

	/**
	 * バッチ用の設定をセット.
	 *
	 * @param buf
	 */
	private void batch(StringBuilder buf) {
		// Rebinds the common output functions to logout, so that script output in batch mode goes
		// to the log rather than to standard output.
		buf.append("var print = function(info) { pkg(\"org.seltanex.seabass.ConsoleScript\").logout(info); };\n")
				.append("var println = function(info) { pkg(\"org.seltanex.seabass.ConsoleScript\").logout(info); };\n")
				.append("var p = function(info) { pkg(\"org.seltanex.seabass.ConsoleScript\").logout(info); };\n")
				.append("var puts = function(info) { pkg(\"org.seltanex.seabass.ConsoleScript\").logout(info); };\n")
				.append("var alert = function(info) { pkg(\"org.seltanex.seabass.ConsoleScript\").logout(info); };\n");
	}

	/**
	 * ログ出力.
	 *
	 * @param string
	 */
	public static final void logout(String string) {
		// An empty string is dropped; null passes this check and is handed to the logger.
		if (string != null && string.length() <= 0) {
			return;
		} else {
			LOG.info(string);
		}
	}

	/**
	 * 再度スクリプトを読み込む.
	 *
	 * @throws Exception
	 */
	private void readScript() throws Exception {
		// exitScript clears the old context before the reload, and initCtx then replaces both the
		// context and the base model.
		System.out.println("");
		// いったんコンテキスト情報を削除.
		CacheScriptManager.getInstance().exitScript(ctx);
		// コンソールスクリプトを読み込み.
		CacheScriptManager.getInstance().reload();
		// 再度初期化.
		initCtx();
	}

	/**
	 * コンテキストを初期化.
	 *
	 * @throws Exception
	 */
	private void initCtx() throws Exception {
		// BaseModelを設定.
		baseModel = new BaseModelImpl();
		// コンテキストを作成.
		ctx = CacheScriptManager.getInstance().script("console");
		// デフォルトパラメータを読み込み.
		readDefaultParams();
		ScriptDef.setDirectoryByBindings(ctx);
	}

	/**
	 * デフォルトリードパラメータを読み込み.
	 *
	 * @throws Exception
	 */
	private void readDefaultParams() throws Exception {
		// コンテキストに情報を設定.
		ctx.put("_$current$name", "console");
		// Fixed keys mark this context as a console script; scripts reach the base model under
		// _$script$base_model and share this class's logger as log.
		ctx.put("__$type$script", "console");
		ctx.put("__$detail$script", "console");
		ctx.put("_$script$base_model", baseModel);
		ctx.put("log", LOG);
		// The date is taken when the context is built, so it changes only on startup or after a
		// reload.
		ctx.put("_$script$date", new java.util.Date());
	}

	/**
	 * 標準入出力.
	 *
	 * @throws Exception
	 */
	private void startConsole() throws Exception {
		// buf collects backslash-continued lines across loop passes and is null while no
		// continuation is pending.
		StringBuilder buf = null;
		java.lang.Object obj;
		String one;
		String ck;

		System.out.println();

		final BufferedReader bo = new BufferedReader(
				new InputStreamReader(System.in));

		while (true) {
			System.out.print("$>");
			// End of input ends the console without a commit.
			if ((one = bo.readLine()) == null) {
				return;
			} else if ((one = one.trim()).length() <= 0) {
				continue;
			}
			one = one.trim();
			// ck is lowercased for command matching, while one keeps its original case because it
			// is what gets evaluated.
			ck = one.toLowerCase();
			if (EXIT.equals(ck)) {
				if (baseModel.isCreate() == true) {
					baseModel.commit();
				}
				System.out.println(" ... success " + EXIT);
				return;
			}
			if (ck.startsWith("!")) {
				ck = ck.substring("!".length(), ck.length());
				if (RELOAD.equals(ck)) {
					// スクリプトのリロード.
					readScript();
					System.out.println(" ... success " + RELOAD);
					continue;
				} else if (EXIT.equals(ck)) {
					if (baseModel.isCreate() == true) {
						baseModel.commit();
					}
					System.out.println(" ... success " + EXIT);
					return;
				} else if (MEM.equals(ck)) {
					// メモリ情報を出力.
					System.out.println(
							"+-------------------------------------------");
					// !mem prints every name the cache manager reports for the context together
					// with its value, then the JVM heap figures in bytes.
					String[] objs = CacheScriptManager.getInstance().
							getNames(ctx);
					for (int i = 0; i < objs.length; i++) {
						System.out.println(objs[i] + " : " + ctx.get(objs[i]));
					}
					System.out
							.println("+-------------------------------------------");
					System.out.println("total:" + Runtime.getRuntime().totalMemory());
					System.out.println("max  :" + Runtime.getRuntime().maxMemory());
					System.out.println("free :" + Runtime.getRuntime().freeMemory());
					continue;
				} else if (LIST.equals(ck)) {
					// メソッド一覧を作成.
					String[] objs = CacheScriptManager.getInstance().
							getNames(ctx);
					// !list keeps only the names whose values the engine reports as functions.
					if (objs != null) {
						ArrayList<String> lst = new ArrayList<String>();
						for (int i = 0; i < objs.length; i++) {
							obj = ctx.get(objs[i]);
							if (obj != null &&
									engine.isFunction(obj)) {
								lst.add(objs[i]);
							}
						}
						String[] strs = sort(lst);
						lst = null;
						outputView(strs);
					}
					continue;
				} else if (VIEW.equals(ck)) {
					// 変数一覧を作成.
					final String[] objs = CacheScriptManager.getInstance().
							getNames(ctx);
					if (objs != null) {
						ArrayList<String> lst = new ArrayList<String>();
						for (int i = 0; i < objs.length; i++) {
							obj = ctx.get(objs[i]);
							// !view keeps non-function values whose names contain neither "_" nor
							// "$", which hides internal keys such as _$script$date.
							if (obj != null &&
									objs[i].indexOf("_") == -1 &&
									objs[i].indexOf("$") == -1 &&
									!(engine.isFunction(obj))) {
								lst.add(objs[i]);
							}
						}
						final String[] strs = sort(lst);
						lst = null;
						outputView(strs);
					}
					continue;
				} else if (GC.equals(ck)) {
					// GC処理実行.
					Runtime.getRuntime().gc();
					continue;
				} else if (CLS.equals(ck)) {
					// Clears the screen by printing 120 blank lines rather than by sending a
					// terminal control code.
					for (int i = 0; i < 120; i++)
						System.out.println();
					continue;
				} else {
					// A lone "!" shows help, but "!" followed by an unknown word falls through and
					// the whole line, "!" included, is evaluated as script.
					if (one.length() == 1) {
						viewHelp();
						continue;
					}
				}
			} else if (ck.startsWith("?")) {
				// Any line starting with "?" shows help, whatever follows it.
				viewHelp();
				continue;
			}
			one = one.trim();
			// A trailing backslash defers evaluation: "var a = 1 \" then "a + 1" evaluate as "var
			// a = 1 \na + 1\n". Command lines are checked before this point, so "!exit" still
			// exits even in the middle of a continuation.
			if (one.endsWith("\\")) {
				if (buf == null) {
					buf = new StringBuilder();
				}
				buf.append(one.substring(0, one.length() - 1)).append("\n");
			} else {
				if (buf != null) {
					buf.append(one).append("\n");
					one = buf.toString();
				}
				buf = null;
				System.out.println(">>" + one);
				try {
					// The name is reset on each pass, so it stays "console" in interactive mode.
					ctx.setName("console");
					obj = engine.eval(
							CacheScriptManager.getInstance().insertPackage(
									one), ctx);
					if (obj != null) {
						// An end-script result acts like exit: it commits if isCreate is true and
						// leaves the loop.
						if (EndScript.isEndScript(obj)) {
							if (baseModel.isCreate() == true) {
								baseModel.commit();
							}
							System.out.println("... exit");
							break;
						} else if (obj instanceof java.util.Date) {
							System.out.println(fmt
									.format((java.util.Date) obj));
						} else {
							System.out.println(obj);
						}
					} else {
						System.out.println();
					}
				} catch (Exception e) {
					try {
						// A rollback failure is ignored so that the stack trace of the script
						// error still prints and the prompt continues.
						baseModel.rollback();
					} catch (Exception e2) {
					}
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * ソート処理.
	 *
	 * @param lst
	 * @return
	 */
	private static final String[] sort(ArrayList<String> lst) {
		// An empty list yields null, for which outputView prints only a blank line.
		String[] strs = (String[]) null;
		final int len = lst.size();
		if (len > 0) {
			strs = new String[len];
			for (int i = 0; i < len; i++)
				strs[i] = lst.get(i);
			java.util.Arrays.sort(strs);
			return strs;
		}
		return strs;
	}

	/**
	 * 出力表示.
	 *
	 * @param strs
	 */
	private static final void outputView(String[] strs) {
		int cnt = 0;
		if (strs != null) {
			String view;
			int viewLen;
			for (int i = 0; i < strs.length; i++) {
				view = strs[i];
				viewLen = view.length();
				// A cell is "[name] " plus padding, so names of up to 16 characters fill 19
				// columns and longer ones fill 38, e.g. "abc" gives 6 characters plus 13 spaces.
				if (viewLen <= 16) {
					view = "[" + view + "] "
							+ StringUtil.createString(' ', 16 - viewLen);
				} else {
					view = "[" + view + "] "
							+ StringUtil.createString(' ', 38 - (viewLen + 3));
				}
				System.out.print(view);
				cnt += view.length();
				// A line break follows once the running width reaches 75, e.g. four 19-column
				// cells make 76.
				if (cnt >= 75) {
					System.out.println();
					cnt = 0;
				}
			}
			System.out.println();
		}
		System.out.println();
	}

	/**
	 * ヘルプの表示.
	 */
	private static final void viewHelp() {
		// The help lists only the "!" commands; exit also works without the prefix.
		System.out.println("** help ************************************");
		System.out.println("!" + RELOAD + " : ライブラリを再読み込み.");
		System.out.println("!" + EXIT + "   : スクリプトを終了.");
		System.out.println("!" + MEM + "    : メモリ情報を出力.");
		System.out.println("!" + GC + "     : ガページコレクターを実行.");
		System.out.println("!" + LIST + "   : 有効メソッド一覧.");
		System.out.println("!" + VIEW + "   : 有効変数一覧.");
		System.out.println("!" + CLS + "    : 画面クリア.");
		System.out.println("** help ************************************");
		System.out.println();
	}
}
