/*
 * Starts a minimal runtime and registers its parts in the GlobalManager singleton under fixed
 * names. init resolves the base path and the conf directory, reads the base config, loads the DI,
 * key, MIME and mail configs, merges the listed config files into one IniFile, checks the database
 * adapter and loads the package list. Order matters: setConfig must put CONFIG_MANAGER in place
 * before getRecordFactory reads it back, and PACKAGES_MANAGER and DBMS_POOL are stored only after
 * their checks pass. Any failure is thrown to the caller, and entries registered before it stay in
 * GlobalManager.
 */
package org.seltanex.seabass.conf;

import org.seltanex.conf.ConvIniParam;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.seabass.service.mail.SendMailQueue;
import org.seltanex.util.FileUtil;

/**
 * 最小構成での初期化.
 */
public class MinStartupConfig {
	/** コンフィグ. **/
	private static final String CONF = ".conf";
	
	/**
	 * 初期化.
	 * @param path
	 * @throws Exception
	 */
	public static final void init(String path)
		throws Exception {
		// "conf/" is appended straight onto the returned path, so that path is used as a directory
		// prefix.
		path = StartupConfig.getPath(path);

		String confPath = path+"conf/";

		// confディレクトリの設定.
		confPath = FileUtil.getFullPath(confPath) + FileUtil.FILE_SPACE;

		// ベースとなるコンフィグ.
		BaseConfig baseConfig = getBaseConfig(confPath);
		
		// 最小限の設定を読み込み.
		readMinConfig(baseConfig);
		
		// 設定を保持.
		setConfig(confPath, baseConfig);
		
		// データベース定義情報.
		RecordFactory factory = getRecordFactory();
		// A null factory skips both the check and the DBMS_POOL registration; a non-null one whose
		// getSupportKind is null stops startup.
		if (factory != null) {
			if(factory.getSupportKind() == null) {
				// サポートされていないデータベースの為.
				throw new IllegalArgumentException(
					"アダプタ名が非サポートデータベースです");
			}
		}
		
		// パッケージコンフィグを読み込み.
		PackagesConfig pconf = getPackagesConfig(confPath, baseConfig);
		if(pconf == null) {
			throw new IllegalArgumentException(
				"パッケージコンフィグの読み込みに失敗しました");
		}
		
		// グローバルマネージャに設定します.
		GlobalManager.getInstance()
			.put("PACKAGES_MANAGER", pconf);
		
		if(factory != null) {
			GlobalManager.getInstance()
				.put("DBMS_POOL", factory);
		}
		
		// キャッシュスクリプト管理.
		createCacheScriptManager();
	}
	
	/**
	 * 設定を保持.
	 * @param path
	 * @param bconf
	 * @throws Exception
	 */
	private static void setConfig(final String path, final BaseConfig bconf)
		throws Exception {
		// Each non-blank name from the base config, trimmed, is read into the same IniFile; null
		// or blank entries are skipped.
		int i, len = bconf.size();
		IniFile config = new IniFile();
		String name;
		for (i = 0; i < len; i++) {
			name = bconf.getConfig(i);
			if (name != null && (name=name.trim()).length()>0) {
				StartupConfig.readConfig(config, path, name);
			}
		}
		// グローバルマネージャに設定します.
		GlobalManager nm = GlobalManager.getInstance();
		// getRecordFactory reads the config back under this name, so this must run first.
		nm.put("CONFIG_MANAGER", config);
	}
	
	/**
	 * 記録ファクトリを取得.
	 * 
	 * @return RecordFactory 記録ファクトリが返されます.
	 * @throws Exception
	 *             例外.
	 */
	private static RecordFactory getRecordFactory() throws Exception {
		GlobalManager nm = GlobalManager.getInstance();
		IniFile config = (IniFile)nm.get("CONFIG_MANAGER");
		return StartupConfig.getRecordFactory(false, config);
	}
	
	/**
	 * パッケージコンフィグの読み込み.
	 * 
	 * @param path
	 *            root定義パス値が設定されます.
	 * @param bconf
	 *            ベースコンフィグ情報を設定します.
	 * @return PackagesConfig パッケージコンフィグが返されます.
	 * @throws Exception
	 *             例外.
	 */
	private static final PackagesConfig getPackagesConfig(String path,
		BaseConfig bconf) throws Exception {

		// The name from the base config is relative to the conf directory, and ".conf" is added if
		// missing, e.g. "packages" becomes "<conf>/packages.conf".
		String packages = path + bconf.getPackages();
		if (!packages.endsWith(CONF)) {
			packages += CONF;
		}
		
		PackagesConfig packagesConf = new PackagesConfig();
		// open throws if reading fails, so a returned object has been loaded.
		packagesConf.open(packages);
		
		return packagesConf;
	}
	
	/**
	 * ベースとなるコンフィグの読み込み.
	 * 
	 * @param path
	 *            ベースパスが設定されます.
	 * @return BaseConfig コンフィグが返されます.
	 * @throws Exception
	 */
	private static final BaseConfig getBaseConfig(String path) throws Exception {
		return StartupConfig.getBaseConfig(path);
	}
	
	/**
	 * 最小限の設定を読み込み.
	 * 
	 * @param conf
	 *            コンフィグを設定します.
	 * @throws Exception
	 */
	private static final void readMinConfig(final BaseConfig conf)
		throws Exception {
		// confディレクトリのパス.
		String path = "./conf/";

		// 絶対パスに変換.
		path = FileUtil.getFullPath(path) + FileUtil.FILE_SPACE;

		// This method resolves "./conf/" against the working directory rather than using the
		// confPath built in init.
		GlobalManager nm = GlobalManager.getInstance();

		// DI機能を初期化.
		DIConfig.open(path + "di" + CONF);

		// MIME.CONF
		String mime = path + conf.getMimes();
		// Same suffix rule as packages: a bare name gains ".conf".
		if (!mime.endsWith(CONF)) {
			mime += CONF;
		}
		// 32byteキーをグローバルマネージャに登録.
		Seabass32Key seabass32 = new Seabass32Key();
		// The key reads its own default file path, not a name from the base config.
		seabass32.open();
		nm.put("MANAGER_BY_SEABASS32", seabass32);

		// MIMEコンフィグ.
		MimeConfig mimeType = new MimeConfig();
		// Registered only after open succeeds, so a failed MIME load leaves MIME_TYPE unset.
		mimeType.open(mime);
		nm.put("MIME_TYPE", mimeType);

		// メール設定を追加.
		String mail = path + conf.getMail();
		if (!mail.endsWith(CONF)) {
			mail += CONF;
		}
		MailConfig mailConfig = new MailConfig();
		mailConfig.open(mail);
		nm.put("MAIL_CONFIG", mailConfig);

		// メール送信キューが有効な場合.
		if("true".equals(mailConfig.getSendQueue("flag")) || 
			"on".equals(mailConfig.getSendQueue("flag"))) {
			int max = ConvIniParam.getInt(mailConfig.getSendQueue("max"));
			// A positive max sizes the queue; zero or a negative value falls back to the
			// no-argument initSingle.
			if(max > 0) {
				SendMailQueue.initSingle(max);
			} else {
				SendMailQueue.initSingle();
			}
		}
	}
	
	/**
	 * キャッシュスクリプトマネージャを生成.
	 * 
	 * @throws Exception 例外.
	 */
	private static void createCacheScriptManager()
		throws Exception {
		// Runs last, after every config above is registered.
		CacheScriptManager.init();
	}

}
