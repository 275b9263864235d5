/*
 * Sends a stop request to a running SeaBass server and exits the JVM with 0 on acknowledgment or
 * -1 otherwise. The port comes from the server/shutdown-port entry in the project configuration,
 * the same key Startup reads for its listener, unless a valid port is given as the first argument.
 */
package org.seltanex.seabass;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.seabass.conf.BaseConfig;
import org.seltanex.seabass.conf.IniFile;
import org.seltanex.seabass.conf.StartupConfig;
import org.seltanex.shutdown.SendShutdown;
import org.seltanex.util.FileUtil;

/**
 * 外部からダウン処理を送信するクラス.
 */
public class Shutdown {
	
	/** ロガー. **/
	private static final Log LOG = LogFactory.getLog(Shutdown.class);
	
	/** 送信用のタイムアウト. **/
	private static final int TIMEOUT = 5000;
	
	/** リトライカウンタ.  **/
	private static final int RETRY = 12;
	
	/** メイン処理. **/
	public static final void main(String[] args) throws Exception {
		new Shutdown().execution(args);
	}
	
	/** 実行処理. **/
	private void execution(String[] args)
		throws Exception {
		// The configuration is read even when a port argument is given, and a failure here escapes
		// main instead of yielding exit code -1.
		int port = getPort();
		if(args != null && args.length >= 1) {
			int argsPort = -1;
			try {
				argsPort = Integer.parseInt(args[0]);
			}catch(Exception e) {
				argsPort = -1;
			}
			// Only values 1 to 65535 override; "abc" parses to -1 and "70000" is out of range, so
			// both keep the configured port.
			if(argsPort > 0 && argsPort <= 65535) {
				port = argsPort;
			}
		}
		
		if(LOG.isDebugEnabled()) {
			LOG.debug("# シャットダウン処理を実施:" + port);
		}
		
		int exitCode = 0;
		boolean retry = false;
		try {
			// Up to 12 attempts with a 5000 ms timeout each; retry turns true on the first
			// acknowledged send.
			for(int i = 0; i < RETRY; i ++) {
				if(new SendShutdown().send(port, TIMEOUT)) {
					if(LOG.isDebugEnabled()) {
						LOG.debug("# シャットダウン処理終了");
					}
					retry = true;
					break;
				}
			}
			if(!retry) {
				if(LOG.isDebugEnabled()) {
					LOG.debug("# シャットダウン終了通知がありません");
				}
				exitCode = -1;
			}
		}catch(Exception e) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("# シャットダウン処理でエラー", e);
			}
			exitCode = -1;
		}
		System.exit(exitCode);
	}
	
	/** ポート情報を取得. **/
	private static final int getPort()
		throws Exception {
		String path = StartupConfig.getPath(".");
		String confPath = path + SeaBassDef.DIRECTORY_CONFIG;
		confPath = FileUtil.getFullPath(confPath) + FileUtil.FILE_SPACE;
		BaseConfig conf = StartupConfig.getBaseConfig(confPath);
		int len = conf.size();
		
		IniFile config = new IniFile();
		
		// Each non-blank config name listed by the base config is merged into one IniFile in
		// listed order.
		for(int i = 0; i < len; i ++) {
			String name = conf.getConfig(i);
			if(name != null && (name = name.trim()).length() > 0) {
				StartupConfig.readConfig(config, confPath, name);
			}
		}
		
		return ConvIniParam.getInt(config.get("server", "shutdown-port", 0));
	}

}
