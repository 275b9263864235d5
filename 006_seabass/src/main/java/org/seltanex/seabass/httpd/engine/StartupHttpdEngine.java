/*
 * Brings the HTTP engine's services up in a fixed order and shuts them down again, sharing them
 * through the GlobalManager singleton under string keys. init reads settings from the IniFile
 * registered as "CONFIG_MANAGER", which must be present beforehand, creates each service and
 * stores it; destroy later fetches the engine, filter manager and cron thread by the same keys.
 * The small helpers read one typed value from a section key, using [server] when no section is
 * given.
 */
package org.seltanex.seabass.httpd.engine;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seltanex.conf.ConvIniParam;
import org.seltanex.manager.GlobalManager;
import org.seltanex.seabass.conf.IniFile;
import org.seltanex.seabass.conf.StartupConfig;
import org.seltanex.seabass.dbm.BdbService;
import org.seltanex.seabass.httpd.engine.comet.CometManager;
import org.seltanex.seabass.httpd.engine.errors.HttpdErrorPageManager;
import org.seltanex.seabass.httpd.engine.filter.HttpdIOFilterManager;
import org.seltanex.seabass.httpd.engine.filter.InitIOFilter;
import org.seltanex.seabass.httpd.engine.script.cron.CronTiemrThread;
import org.seltanex.seabass.httpd.engine.script.dao.DaoFactory;
import org.seltanex.seabass.httpd.engine.session.HttpdSessionManager;
import org.seltanex.seabass.httpd.engine.session.SessionService;
import org.seltanex.seabass.net.ssl.SslOption;
import org.seltanex.util.FileUtil;

/**
 * HTTPDエンジン起動.
 */
public class StartupHttpdEngine {
    /**
     * Messages are logged under the logger of StartupConfig, not of this class.
     */
    private static final Log LOG = LogFactory.getLog(StartupConfig.class);

    /** 設定情報([server])セクション. **/
    private static final String BASE_SECTION = "server";

    /** 設定情報([net])セクション. **/
    private static final String NET_SECTION = "net";

    /**
     * Static-only class; the private constructor blocks instances.
     */
    private StartupHttpdEngine() {
    }

    /**
     * エンジン初期化.
     *
     * @param path
     *            WEB-APPのルートパスを設定して下さい.
     * @throws Exception
     */
    public static final void init(String path) throws Exception {
        // The path is trimmed before the length check, so a blank string is rejected as well as
        // null.
        if (path == null || ((path = path.trim()).length() <= 0)) {
            throw new IllegalArgumentException("引数は不正です");
        }
        // full pathを取得.
        path = FileUtil.getFullPath(path);

        // 管理マネージャ.
        GlobalManager globalManager = GlobalManager.getInstance();

        // conf管理.
        IniFile conf = (IniFile) globalManager.get("CONFIG_MANAGER");

        // データアクセスオブジェクト管理.
        LOG.info("$$$ DaoFactory .... [START]");
        // Services are registered in the order built; if a step throws, init stops with earlier
        // entries registered and later ones absent.
        DaoFactory daoFactory = new DaoFactory();
        globalManager.put("DAO_FACTORY", daoFactory);
        LOG.info("$$$ DaoFactory .... [END]");

        // 共通エラーページ管理.
        LOG.info("$$$ ErrorManager .... [START]");
        // Only the error page manager receives the resolved web-app root path.
        HttpdErrorPageManager errors = new HttpdErrorPageManager(path);
        globalManager.put("ERROR_PAGE_MANAGER", errors);
        LOG.info("$$$ ErrorManager .... [END]");

        // セッション管理.
        LOG.info("$$$ SessionManager .... [START]");
        HttpdSessionManager sessions = null;
        // SessionService supplies the session manager here and is shut down through
        // SessionService.destroy in destroy.
        sessions = SessionService.init();
        globalManager.put("SESSION_MANAGER", sessions);
        LOG.info("$$$ SessionManager .... [END]");

        // コメット管理.
        LOG.info("$$$ CometManager .... [START]");
        CometManager comet;
        // comet-pool is read from the [server] section; zero or a negative value selects
        // CometManager's no-argument constructor, whose pool size is then logged.
        int length = getNumber(conf, "comet-pool");
        if (length <= 0) {
            comet = new CometManager();
        } else {
            comet = new CometManager(length);
        }
        globalManager.put("COMET_MANAGER", comet);
        LOG.info("$$$ CometManager .... [poolSize:" + comet.getPoolSize() + "]");
        LOG.info("$$$ CometManager .... [END]");

        // パブリック管理.
        LOG.info("$$$ PublicManager .... [START]");
        HttpdPublicManager pubMan = new HttpdPublicManager();
        globalManager.put("PUBLIC_PAGE_MANAGER", pubMan);
        LOG.info("$$$ PublicManager .... [END]");

        // スクリプト管理.
        LOG.info("$$$ ScriptManager .... [START]");
        HttpdScriptManager scripts = new HttpdScriptManager();
        globalManager.put("APPLICATION_PAGE_MANAGER", scripts);
        LOG.info("$$$ ScriptManager .... [END]");

        // HTTPDエンジン.
        LOG.info("$$$ HttpdEngine(NET) .... [START]");
        // 最大接続数.
        int max = getNumber(conf, NET_SECTION, "max-connect");
        // プールサイズ.
        int poolLen = getNumber(conf, NET_SECTION, "max-pool");
        // サーバーポート.
        int port = getNumber(conf, NET_SECTION, "server-port");
        // サーバーアドレス.
        InetAddress addr = getInetAddress(conf,
                NET_SECTION, "server-address");

        // Zero or negative values fall back to 15 connections, a pool of 500 and port 3333; the
        // address is passed on as read.
        if (max <= 0) {
            max = 15;
        }
        if (poolLen <= 0) {
            poolLen = 500;
        }
        if (port <= 0) {
            port = 3333;
        }
        // SSLオプション.
        SslOption sslOpt = SslOption.create(conf.getConfig());

        LOG.info("$$$ HttpdEngine(NET) .... [max:" + max + " pool:" + poolLen + " port:"
                + port + " addr:" + addr + "]");

        // A null SslOption means SSL is off, and the engine is then created with a null option.
        if (sslOpt == null) {
            LOG.info("$$$ HttpdEngine(NET) .... SSLは無効.");
        } else {
            LOG.info("$$$ HttpdEngine(NET) .... [SSL={" + sslOpt.toString() + "}]");
        }
        HttpdEngine engine = new HttpdEngine(sslOpt, max, poolLen, port, addr);
        // "HTTPD" is the key destroy uses to find the engine.
        globalManager.put("HTTPD", engine);
        LOG.info("$$$ HttpdEngine(NET) .... [END]");

        // IOフィルタ.
        LOG.info("$$$ IOFilter .... [START]");
        // No filter manager is registered in this method, yet destroy reads one under
        // "IO_FILTER_MANAGER" without a null check.
        InitIOFilter.init();
        LOG.info("$$$ IOFilter .... [END]");

        // CRON管理.
        LOG.info("$$$ Cron .... [START]");
        CronTiemrThread cron = new CronTiemrThread();
        // The key is spelled "CRON_TAB_MANAGR" both here and in destroy; the two must stay
        // identical.
        globalManager.put("CRON_TAB_MANAGR", cron);
        LOG.info("$$$ Cron .... [END]");
    }

    /**
     * エンジン終了.
     */
    public static final void destroy() {
        // Shutdown runs in this order: engine, sessions, IO filters, cron, then the BDB store.
        GlobalManager globalManager = GlobalManager.getInstance();
        LOG.info("$$$ (Destroy) HttpdEngine .... [START]");
        HttpdEngine engine = (HttpdEngine) globalManager.get("HTTPD");
        if (engine != null) {
            // Any exception from the engine's destroy is dropped without logging, and shutdown
            // continues.
            try {
                engine.destroy();
            } catch (Exception e) {
            }
        }
        LOG.info("$$$ (Destroy) HttpdEngine .... [END]");
        LOG.info("$$$ (Destroy) SessionManager .... [START]");
        try {
            // A failure here is logged and the remaining steps still run.
            SessionService.destroy();
        } catch (Exception e) {
            LOG.error(">>>> SessionManager[error]", e);
        }
        LOG.info("$$$ (Destroy) SessionManager .... [END]");
        LOG.info("$$$ (Destroy) IOFilter .... [START]");
        HttpdIOFilterManager filterManager = (HttpdIOFilterManager) globalManager.get(
                "IO_FILTER_MANAGER");
        // Neither guarded nor caught: a missing entry or an exception from destroyAll stops
        // destroy before the cron and BDB steps.
        filterManager.destroyAll();
        LOG.info("$$$ (Destroy) IOFilter .... [END]");
        LOG.info("$$$ (Destroy) Cron .... [START]");
        CronTiemrThread cron = (CronTiemrThread) globalManager.get("CRON_TAB_MANAGR");
        if (cron != null) {
            cron.destroy();
        }
        LOG.info("$$$ (Destroy) Cron .... [END]");
        LOG.info("$$$ (Destroy) BdbService .... [START]");
        // The BDB store is destroyed only when BdbService reports it in use; its failure is
        // logged.
        if (BdbService.getInstance().isUse()) {
            try {
                BdbService.getInstance().destroy();
            } catch (Exception e) {
                LOG.error(">>>> BdbService[error]", e);
            }
        }
        LOG.info("$$$ (Destroy) BdbService .... [END]");
    }

    // サーチプロパティ[server][key]からlong値を取得.
    protected static final long getTime(IniFile conf, String key) {
        // Reads the [server] value through conf.get and converts it with ConvIniParam.getLong;
        // absent or malformed values are handled by ConvIniParam.
        return ConvIniParam.getLong(conf.get(BASE_SECTION, key, 0));
    }

    // サーチプロパティ[section][key]からlong値を取得.
    protected static final long getTime(IniFile conf, String section, String key) {
        return ConvIniParam.getLong(conf.get(section, key, 0));
    }

    // サーチプロパティ[server][key]からboolean値を取得.
    protected static final boolean getBoolean(IniFile conf, String key) {
        return ConvIniParam.getBoolean(conf.get(BASE_SECTION, key, 0));
    }

    // サーチプロパティ[section][key]からboolean値を取得.
    protected static final boolean getBoolean(IniFile conf, String section, String key) {
        return ConvIniParam.getBoolean(conf.get(section, key, 0));
    }

    // サーチプロパティ[server][key]からnumber値を取得.
    protected static final int getNumber(IniFile conf, String key) {
        // init uses this for comet-pool and treats zero or less as unset.
        return ConvIniParam.getInt(conf.get(BASE_SECTION, key, 0));
    }

    // サーチプロパティ[section][key]からnumber値を取得.
    protected static final int getNumber(IniFile conf, String section, String key) {
        // init uses this for the [net] max-connect, max-pool and server-port values.
        return ConvIniParam.getInt(conf.get(section, key, 0));
    }

    // サーチプロパティ[server][key]からinetAddress値を取得.
    protected static final InetAddress getInetAddress(IniFile conf, String key) {
        return ConvIniParam.getInetAddress(conf.get(BASE_SECTION, key, 0));
    }

    // サーチプロパティ[section][key]からinetAddress値を取得.
    protected static final InetAddress getInetAddress(IniFile conf, String section,
            String key) {
        // init passes this result unchanged to HttpdEngine as the server address.
        return ConvIniParam.getInetAddress(conf.get(section, key, 0));
    }
}
