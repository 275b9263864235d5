package org.seltanex.dao.dbms;

import java.io.IOException;
import java.sql.Connection;

import org.seltanex.dao.dbms.kind.SupportKind;
import org.seltanex.dao.dbms.pool.ConnectPoolFactory;
import org.seltanex.dao.dbms.pool.ConnectionPooling;

/**
 * レコードファクトリ.
 *
 */
public class RecordFactory {
	private SupportKind kind = null;
	private ConnectionPooling manager = null;
	private boolean debug = false;

	/**
	 * コンストラクタ.
	 *
	 */
	public RecordFactory() {
	}

	/**
	 * clear() is also called on finalization, so the pool may be destroyed if this factory is
	 * collected while Records obtained from it are still in use.
	 */
	@Override
	protected void finalize() throws Exception {
		this.clear();
	}

	/**
	 * レコードファクトリ作成実行.
	 *
	 * @param kind
	 *            サポート種類を設定します.
	 * @param debug
	 *            [true]の場合、DEBUGモードが設定されます.
	 * @param type
	 *            POOLタイプを設定します.
	 * @param driver
	 *            データベースドライバ名を設定します.
	 * @param url
	 *            データベースURL名を設定します.
	 * @param user
	 *            データベースユーザ名を設定します.
	 * @param passwd
	 *            データベースパスワードを設定します.
	 * @param keepAlive
	 *            [コネクション維持時間]をmill秒単位で指定します.
	 * @param max
	 *            最大のコネクション数を設定します.
	 * @param checkSql
	 *            有効なコネクションかチェックするクエリ情報を設定します.
	 * @param readOnly
	 *            [true]の場合、リードオンリーで作成されます.
	 * @param autoCommit
	 *            [true]の場合、自動commitモードで作成されます.
	 */
	public void create(SupportKind kind, boolean debug, String type, String driver, String url, String user,
			String passwd, long keepAlive, int max, String checkSql, boolean readOnly, boolean autoCommit)
			throws Exception {
		// driver and url are trimmed before they are checked and passed to the pool; user and
		// passwd are passed on unchanged.
		if (driver == null || (driver = driver.trim()).length() <= 0 || url == null
				|| (url = url.trim()).length() <= 0) {
			throw new IllegalArgumentException("必須条件[adapter or driver or url]が設定されていません");
		} else if (kind == null) {
			throw new IllegalArgumentException("非サポートのDBMS種類が設定されています");
		}
		this.kind = kind;
		final ConnectionPooling manager = ConnectPoolFactory.get(type, driver, url, user, passwd, keepAlive, max,
				checkSql, readOnly, autoCommit);
		this.manager = manager;
		this.debug = debug;

		// Metaファクトリを初期化.
		MetaFactory.getInstance().init(this);
	}

	/**
	 * クリア処理.
	 *
	 */
	public void clear() {
		if (manager != null) {
			// destroy() is called on the pool before the references are cleared; debug is left as
			// it is.
			manager.destroy();
		}
		this.kind = null;
		this.manager = null;
	}

	/**
	 * レコードを取得.
	 *
	 * @return Record レコードオブジェクトが返されます.
	 * @throws Exception
	 */
	public Record getRecord() throws Exception {
		// This throws a NullPointerException if create() has not run or clear() has already run,
		// because manager is null then.
		Connection conn = manager.getConnection();
		if (conn == null) {
			throw new IOException("コネクションオブジェクトの取得に失敗しました");
		}
		return new BaseRecord(kind, debug, conn);
	}

	/**
	 * サポートされているDBMSの種類を取得.
	 *
	 * @return SupportKind サポートされているDBMSの種類が返されます.
	 */
	public SupportKind getSupportKind() {
		return kind;
	}

	/**
	 * コネクションマネージャを取得.
	 *
	 * @return
	 */
	public ConnectionPooling getConnectionManager() {
		return manager;
	}
}
