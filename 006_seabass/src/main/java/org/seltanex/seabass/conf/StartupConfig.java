/*
 * Builds the server's startup state from a base directory and tears part of it down again. init
 * resolves that directory's conf/ folder and reads base.conf, which names the other config files.
 * It then loads, in order, the DI container, a Seabass32Key, the MIME, mail, packages and merged
 * extended configs, an optional database RecordFactory, cache scripts, file- or database-backed
 * users, an auth manager, the application script factory and an optional startup compile. Each
 * object is stored under a string key in the GlobalManager singleton for later lookup. The order
 * matters: the merged config must exist before the record factory, the record factory before
 * database users, and the users before the auth manager. destroy shuts down the mail queue and
 * clears the pool that init stored under DBMS_POOL.
 */
package org.seltanex.seabass.conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.dao.DaoSessionFactory;
import org.seltanex.dao.InitDao;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.httpd.HttpdMode;
import org.seltanex.seabass.httpd.engine.auth.HttpdAuthManager;
import org.seltanex.seabass.httpd.engine.script.cache.CacheScriptManager;
import org.seltanex.seabass.httpd.engine.script.scripts.ApplicationScriptFactory;
import org.seltanex.seabass.httpd.engine.script.scripts.DirCompile;
import org.seltanex.seabass.service.mail.SendMailQueue;
import org.seltanex.util.FileUtil;

/**
 * 起動設定.
 *
 */
public class StartupConfig {
	private static final Log LOG = LogFactory.getLog(StartupConfig.class);
	private static final String RECORD_SECTION = "dbms";

	private static final String CONF =".conf";

	private StartupConfig() {}

	/**
	 * 起動初期処理.
	 * @param path
	 * @throws Exception
	 */
	public static final void init(String path) throws Exception {
		// Null or blank input is rejected; the trimmed value is reassigned to path so getPath
		// receives it without surrounding spaces.
		if(path == null || (path = path.trim()).length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}

		// ベースパスを取得.
		final String basePath = getPath(path);
		// 設定ファイルの存在パスを取得.
		path = FileUtil.getFullPath(basePath + "conf/") + FileUtil.FILE_SPACE;
		// baseファイルを取得.
		BaseConfig conf = getBaseConfig(path);
		// GlobalManager.
		GlobalManager nm = GlobalManager.getInstance();

		// diContainerの読み込み.
		LOG.info("@@@ DIContainer ... [START]");
		// The DI container is opened before any other object is created or registered.
		DIConfig.open(path + "di" + CONF);
		LOG.info("@@@ DIContainer ... [END]");

		// Key登録.
		LOG.info("@@@ Seabass32 ... [START]");
		Seabass32Key seabass32 = new Seabass32Key();
		seabass32.open();
		nm.put("MANAGER_BY_SEABASS32", seabass32);
		LOG.info("@@@ Seabass32 ... [END]");

		// MimeTypeを取得.
		LOG.info("@@@ MimeType ... [START]");
		// A file name from base.conf gets ".conf" appended unless it already ends with it, so
		// "mime" and "mime.conf" both open conf/mime.conf; the mail and packages entries follow
		// the same rule.
		String mime = path + conf.getMimes();
		if (!mime.endsWith(CONF)) {
			mime = mime + CONF;
		}
		MimeConfig mimeType = new MimeConfig();
		mimeType.open(mime);
		nm.put("MIME_TYPE", mimeType);
		LOG.info("@@@ MimeType ... [END]");

		// メール設定を取得.
		LOG.info("@@@ Mail-Config ... [START]");
		String mail = path + conf.getMail();
		if (!mail.endsWith(CONF)) {
			mail = mail + CONF;
		}
		MailConfig mailConfig = new MailConfig();
		mailConfig.open(mail);
		nm.put("MAIL_CONFIG", mailConfig);
		LOG.info("@@@ Mail-Config ... [END]");

		// メールキューを初期化.
		LOG.info("@@@ send-mail-queue ... [START]");
		// 送信キューのフラグが有効な場合.
		if ("true".equals(mailConfig.getSendQueue("flag")) ||
			"on".equals(mailConfig.getSendQueue("flag"))) {
			// maxの設定を取得.
			int max = ConvIniParam.getInt(mailConfig.getSendQueue("max"));
			// The queue is built only when the flag is exactly "true" or "on", and that check is
			// case-sensitive; a max of zero or below falls back to the no-argument initSingle.
			if (max > 0) {
				SendMailQueue.initSingle(max);
			} else {
				SendMailQueue.initSingle();
			}
		}
		LOG.info("@@@ send-mail-queue ... [END]");

		// パッケージ情報をロード.
		LOG.info("@@@ packages ... [START]");
		String packages = path + conf.getPackages();
		if (!packages.endsWith(CONF)) {
			packages = packages + CONF;
		}
		PackagesConfig packagesConf = new PackagesConfig();
		packagesConf.open(packages);
		nm.put("PACKAGES_MANAGER", packagesConf);
		LOG.info("@@@ packages ... [END]");

		// Configを読み込み.
		LOG.info("@@@ read-Conf ... [START]");
		// Every config listed in base.conf is merged into one IniFile; getRecordFactory and the
		// compile check below both read from it.
		IniFile config = getEnhancingConfigs(conf, path);

		// コンフィグ.
		nm.put("CONFIG_MANAGER", config);
		LOG.info("@@@ read-Conf ... [END]");

		// Record接続情報を登録.
		LOG.info("@@@ Record ... [START]");
		// Passing true sends the connection details to LOG rather than stdout; a null result means
		// the dbms flag is off, and DBMS_POOL is then never registered.
		RecordFactory recordFactory = getRecordFactory(true, config);
		if(recordFactory != null) {
			nm.put("DBMS_POOL", recordFactory);
		}
		LOG.info("@@@ Record ... [END]");

		// cacheScriptを登録.
		LOG.info("@@@ cacheScript ... [START]");
		CacheScriptManager.init();
		LOG.info("@@@ cacheScript ... [END]");

		// 認証処理を登録.
		LOG.info("@@@ AuthUsers ... [START]");
		// File-based users take precedence, and the database branch is tried only when the users
		// entry is null or blank.
		String auth = conf.getUsers();
		if (auth != null && (auth = auth.trim()).length() > 0) {
			if (!auth.endsWith(CONF)) {
				auth = auth + CONF;
			}
			AuthUsersByConfig authUser = new AuthUsersByConfig();
			authUser.open(path + auth);
			nm.put("USERS_MANAGER", authUser);
			LOG.info("@@@ AuthUsers ... [ByFile]");
		} else if (
			(auth = conf.getDbUsers()) != null &&
			(auth = auth.trim()).length() > 0) {
			if (!auth.endsWith(CONF)) {
				auth = auth + CONF;
			}
			DbAuthUsers dbauth = new DbAuthUsers();
			dbauth.open(path + auth);
			// This uses the recordFactory built above, so database users rely on the dbms section
			// having been read first.
			AuthUserByDatabase authUser = new AuthUserByDatabase(recordFactory,
				dbauth.getTable(), dbauth.getUserColumn(), dbauth.getPasswdColumn(),
				dbauth.getReloadTime()
			);
			nm.put("USERS_MANAGER", authUser);
			LOG.info("@@@ AuthUsers ... [ByDB]");
		}
		// If neither entry is set, no users manager is registered, and that also skips the auth
		// manager below.
		if (nm.get("USERS_MANAGER") == null) {
			LOG.info("@@@ AuthUsers ... [NOT]");
		}
		LOG.info("@@@ AuthUsers ... [END]");

		// 認証情報の管理構築処理を取得.
		LOG.info("@@@ AuthManager ... [START]");
		// The auth manager is built over basePath/application/ only when a users manager exists.
		if (nm.get("USERS_MANAGER") != null) {
			String publicPath = basePath + "application/";
			publicPath = FileUtil.getFullPath(publicPath) + FileUtil.FILE_SPACE;
			HttpdAuthManager authManager = new HttpdAuthManager();
			authManager.create(publicPath);
			nm.put("AUTH_MANAGER", authManager);
			LOG.info("@@@ AuthManager ... [END]");
		} else {
			LOG.info("@@@ AuthManager ... [NOT]");
		}

		// アプリケーションスクリプト生成体を構築.
		LOG.info("@@@ ApplicationScriptFactory .... [START]");
		ApplicationScriptFactory webAppFactory = new ApplicationScriptFactory(basePath);
		nm.put("WEBAPP_FACTORY", webAppFactory);
		LOG.info("@@@ ApplicationScriptFactory .... [END]");

		// 起動時コンパイルを行う条件の場合.
		LOG.info("@@@ Init Compile .... [START]");
		// Compilation runs only when server.compile is true and HttpdMode.noNompileCache is false;
		// the directory is given as the relative "./application/", not built from basePath.
		if(config.getBoolean("server", "compile", 0) &&
			!HttpdMode.noNompileCache) {
			int res = DirCompile.compile(webAppFactory, "./application/");
			LOG.info("@@@ Init Compile .... [END]..." + "error:" + res);
		} else {
			LOG.info("@@@ Init Compile .... [NOT]");
		}
	}

	/**
	 * 終了処理.
	 */
	public static final void destroy() {
		GlobalManager nm = GlobalManager.getInstance();

		LOG.info("@@@ (Destroy) send-mail-queue ... [START]");
		// The mail queue is destroyed without checking whether init ever created it.
		SendMailQueue.destroySingle();
		LOG.info("@@@ (Destroy) send-mail-queue ... [END]");

		// Record接続情報を解除.
		LOG.info("@@@ (Destroy) Record ... [START]");
		// This looks up the pool that init registered; it is absent when the dbms flag was off,
		// and the clear is then skipped.
		RecordFactory recordFactory = (RecordFactory)
			nm.get("DBMS_POOL");
		if(recordFactory != null) {
			try {
				recordFactory.clear();
			} catch(Exception e) {
				// Failures are logged and not rethrown, so destroy always returns normally.
				LOG.error("error", e);
			}
		}
		LOG.info("@@@ (Destroy) Record ... [END]");
	}

	/**
	 * 引数のパス名を取得(フルパス付き).
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static final String getPath(String path) throws Exception {
		// A trailing "/" is appended so callers can add "conf/" or "application/" directly.
		path = FileUtil.getFullPath(path) + "/";
		return path;
	}

	/**
	 * ベース情報を取得.
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static final BaseConfig getBaseConfig(String path) throws Exception {
		BaseConfig conf = new BaseConfig();
		// base.conf is always read from the directory passed in.
		conf.open(path + "base" + CONF);
		return conf;
	}

	/**
	 * iniファイルを読み込み.
	 * @param out
	 * @param path
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public static final boolean readConfig(
		IniFile out, String path, String name) throws Exception {
		// A null or blank name returns false and reads nothing; otherwise the file, with ".conf"
		// ensured, is added into out and true is returned.
		if(name == null || (name = name.trim()).length() <= 0) {
			return false;
		}
		if (!name.endsWith(CONF)) {
			name = name + CONF;
		}
		out.addOpen(path + name);
		return true;
	}

	/**
	 * 拡張Iniを読み込み.
	 * @param base
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static final IniFile getEnhancingConfigs(
		BaseConfig base, String path) throws Exception {
		// Entries are read by index, and blank ones are skipped before readConfig.
		int i, len = base.size();
		String name;
		IniFile ret = new IniFile();
		for(i = 0; i < len; i ++) {
			name = base.getConfig(i);
			if(name == null || (name = name.trim()).length() <= 0) {
				continue;
			}
			readConfig(ret, path, name);
		}
		return ret;
	}


	/**
	 * Recordを取得.
	 * @param mode
	 * @param config
	 * @return
	 * @throws Exception
	 */
	public static final RecordFactory getRecordFactory(
		boolean mode, final IniFile config) throws Exception {
		// Only index 0 of each dbms key is used, and nothing else is read unless the flag converts
		// to true.
		if(ConvIniParam.getBoolean(config.get(RECORD_SECTION, "flag", 0))) {

			final boolean debug = ConvIniParam.getBoolean(config.get(RECORD_SECTION, "debug", 0));
			final String adapter = config.get(RECORD_SECTION, "adapter", 0);
			final String driver = config.get(RECORD_SECTION, "driver", 0);
			final String url = config.get(RECORD_SECTION, "url", 0);
			final String max = config.get(RECORD_SECTION, "max", 0);
			final String keepAlive = config.get(RECORD_SECTION, "keepAlive", 0);
			final String checksql = config.get(RECORD_SECTION, "checksql", 0);
			final String user = config.get(RECORD_SECTION, "user", 0);
			final String readOnly = config.get(RECORD_SECTION, "readOnly", 0);
			final String autoCommit = config.get(RECORD_SECTION, "autoCommit", 0);
			final String javaSequence = config.get(RECORD_SECTION, "javaSequence", 0);


			// 有効な接続情報が存在する場合.
			if(mode) {
				if (LOG.isInfoEnabled()) {
					LOG.info("*** connect database [START]");
					LOG.info("debug:" + debug);
					LOG.info("adapter:" + adapter);
					LOG.info("driver:" + driver);
					LOG.info("url:" + url);
					LOG.info("keepAlive:" + keepAlive);
					LOG.info("max:" + max);
					LOG.info("checksql:" + checksql);
					// The user is printed only when non-blank.
					if (user != null && user.trim().length() > 0) {
						LOG.info("user:" + user);
					}
					LOG.info("readOnly:" + readOnly);
					LOG.info("autoCommit:" + autoCommit);
					LOG.info("javaSequence:" + javaSequence);
					LOG.info("*** connect database [END]");
				}
			} else {
				System.out.println("*** connect database [START]");
				System.out.println("debug:" + debug);
				System.out.println("adapter:" + adapter);
				System.out.println("driver:" + driver);
				System.out.println("url:" + url);
				System.out.println("keepAlive:" + keepAlive);
				System.out.println("max:" + max);
				System.out.println("checksql:" + checksql);
				if (user != null && user.trim().length() > 0) {
					System.out.println("user:" + user);
				}
				System.out.println("readOnly:" + readOnly);
				System.out.println("autoCommit:" + autoCommit);
				System.out.println("javaSequence:" + javaSequence);
				System.out.println("*** connect database [END]");
			}

			// The DAO layer is initialised from the merged config, and the factory returned below
			// comes from the DaoSessionFactory singleton.
			InitDao.init(config.getConfig());

			// JavaSequenceを作成.
			if (javaSequence != null && "true".equals(javaSequence.trim().toLowerCase())) {
				DaoSessionFactory.getInstance().createJavaSequence();
			}

			return DaoSessionFactory.getInstance().getRecordFactory();
		} else {
			// 有効な接続情報以外の場合.
			if(mode) {
				LOG.info("*** RDBMSコネクションは無効設定です...");
			} else {
				System.out.println("*** RDBMSコネクションは無効設定です...");
			}
		}
		return null;
	}

}
