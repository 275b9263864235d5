/*
 * Boots a SeaBass server and then blocks until an external shutdown request arrives. execution
 * records the START_UP state and selects the run mode. It then initializes the BDB service,
 * startup configuration, HTTP engine, startup scripts and startup Java managers in that order, all
 * against the working directory. Only after all of them succeed does it set SUCCESS, register a
 * shutdown hook and open a WaitShutdown on the port that shutdownPort reads from the config
 * registered in GlobalManager.
 */
package org.seltanex.seabass;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.IniFile;
import org.seltanex.seabass.conf.StartupConfig;
import org.seltanex.seabass.dbm.BdbService;
import org.seltanex.seabass.down.ShutdownServer;
import org.seltanex.seabass.httpd.HttpdVersionDef;
import org.seltanex.seabass.httpd.engine.StartupHttpdEngine;
import org.seltanex.seabass.httpd.engine.script.ExecutionStartup;
import org.seltanex.seabass.startjava.StartupJavaManager;
import org.seltanex.shutdown.ShutdownHook;
import org.seltanex.shutdown.WaitShutdown;

/**
 * Seabassのスタートアップを実行.
 */
public class Startup {
	
	/** Log. **/
	private static final Log LOG = LogFactory.getLog(Startup.class);

	/** プライベートコンストラクタ. **/
	private Startup() {}

	/** main処理. **/
	public static final void main(String[] args) throws Exception {
		new Startup().execution(args);
	}

	/** 実行処理. **/
	private void execution(String[] args)
		throws Exception {
		String path = ".";
		long tm = System.currentTimeMillis();

		try {
			State.getInstance().state(State.START_UP);

			// 初期ポイント.
			LOG.info("*** seabass - webapps .. ");
			LOG.info("*** [ver." + HttpdVersionDef.getVersion() +
				" update." + HttpdVersionDef.getDate() + "]");
			LOG.info("***");

			// 実行モードの設定.
			if(args != null && args.length > 0) {
				String md = args[0];
				// Any first argument starting with o or O selects optimize; every other value, and
				// no argument, selects compile.
				if(md != null && (md.startsWith("o") || md.startsWith("O"))) {
					LOG.info("*** mode - optimize");
					SeaBassMode.getInstance().optimize();
				}else {
					LOG.info("*** mode - compile");
					SeaBassMode.getInstance().complie();
				}
			}else{
				LOG.info("*** mode - compile");
				SeaBassMode.getInstance().complie();
			}

			// ScriptEngineのバージョン情報を取得.
			LOG.info("*** scriptVersion:" + SeaBassScriptEngine.getVersion());
			LOG.info("***");

			// BDBサービスの初期化.
			LOG.info("*** BdbService .... [START]");
			// Initialization is skipped when the BDB service already reports it is in use.
			if(!BdbService.getInstance().isUse()) {
				BdbService.getInstance().init();
			}
			LOG.info("*** BdbService .... [END]");

			// 起動設定の初期化.
			LOG.info("*** startupConfig....[START]");
			StartupConfig.init(path);
			LOG.info("*** startupConfig....[END]");

			// Httpdエンジンの起動.
			LOG.info("*** startupHttpd.....[START]");
			StartupHttpdEngine.init(path);
			LOG.info("*** startupHttpd.....[END]");

			// 起動スクリプト処理.
			LOG.info("*** startupScript....[START]");
			ExecutionStartup.init();
			LOG.info("*** startupScript....[END]");
			
			// 起動JavaManagerの実行.
			LOG.info("*** startupJavaManager....[START]");
			StartupJavaManager.getInstance().init();
			StartupJavaManager.getInstance().startup();
			LOG.info("*** startupJavaManager....[END]");

			LOG.info("### startup....[END:" + (System.currentTimeMillis() - tm) + "ms]");
			
			// 起動完了ステイタス.
			State.getInstance().state(State.SUCCESS);

			// シャットダウンの事前準備.
			ShutdownHook.registHook(new ShutdownServer());
			// 外部シャットダウンの事前準備.
			WaitShutdown waitDown = new WaitShutdown(shutdownPort());
			
			// 外部シャットダウンが来るまで待機.
			do {
				// Polls every 500 ms; the main thread does nothing else while it waits.
				Thread.sleep(500L);
			} while(!waitDown.isShutdown());
			
			LOG.info("*** seabass - start shutdown ");
			waitDown.exitShutdown();
			LOG.info("*** seabass - shutdown ..... end ");

		} catch (Exception e) {
			// Any failure during startup or waiting is only logged and execution returns, leaving
			// the state at START_UP if it occurred before SUCCESS was set.
			LOG.error("### error", e);
		}
	}
	
	/** shutdown 待機しているポートを取得. **/
	private static final int shutdownPort() {
		// Returns -1 when no config is registered, the value is null, or it is not a String
		// holding an integer, since both cast and parse errors are caught.
		int ret = -1;
		GlobalManager nm = GlobalManager.getInstance();
		IniFile conf = (IniFile)nm.get(
			ServiceDef.MANAGER_BY_CONFIG);
		if(conf != null) {
			Object o = conf.get("server", "shutdown-port", 0);
			if(o != null) {
				try {
					ret = Integer.parseInt((String)o);
				}catch(Exception e) {
					ret = -1;
				}
			}
		}
		return ret;
	}

}
