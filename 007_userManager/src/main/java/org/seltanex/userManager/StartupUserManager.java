/*
 * Plugs the UserManager server into a startup framework: startup reads ./conf/userManager.conf and
 * passes the user-manager section's timeout and bdbName values to the shared UserManager
 * instance's init, and destroy tears down that same instance. getName reports a fixed service name
 * built from the version constant.
 */
package org.seltanex.userManager;

import org.seltanex.conf.Config;
import org.seltanex.seabass.startjava.StartupJava;
import org.seltanex.userManager.server.UserManager;

/**
 * UserManagerの起動処理管理部.
 *
 * UserManagerサーバの起動を行う場合は、このクラスを起動させる.
 *
 */
public class StartupUserManager implements StartupJava {
	/** 現在のバージョン情報. **/
	private static final String VERSION = "1.0.0";

	/** このUserManagerのサービス名. **/
	private static final String SERVICE_NAME = "UserManager(" + VERSION + ")";

	/** user-manager定義セクション名. **/
	private static final String SECTION = "user-manager";

	/** コンストラクタ. **/
	public StartupUserManager() {
	}

	/** 廃棄. **/
	@Override
	protected void finalize() throws Exception {
	}

	/**
	 * サービス名を取得.
	 *
	 * @return String サービス名が返されます.
	 */
	@Override
	public String getName() {
		// Yields "UserManager(1.0.0)", because SERVICE_NAME joins VERSION into the name when the
		// class loads.
		return SERVICE_NAME;
	}

	/**
	 * サービス破棄.
	 */
	@Override
	public void destroy() throws Exception {
		// UserManager破棄.
		UserManager.getInstance().destroy();
	}

	/**
	 * サービス開始.
	 */
	@Override
	public void startup() throws Exception {
		// コンフィグを取得.
		final Config conf = Config.read("./conf/userManager.conf");

		// 設定情報を取得.
		UserManager.getInstance().init(
			conf.getLong(SECTION, "timeout", 0), // タイムアウト
			conf.get(SECTION, "bdbName", 0) // bdbName
		);
	}
}
