package org.seltanex.dao.dbms;

import java.sql.Connection;
import java.sql.ResultSet;

import org.seltanex.dao.dbms.kind.SupportKind;

/**
 * レコード情報
 */
public interface Record {
	/**
	 * リソースを開放.
	 */
	void close();

	/**
	 * DB接続オブジェクト情報を取得.
	 *
	 * @return Connection DBコネクションオブジェクトが返されます.
	 */
	Connection getConnection();

	/**
	 * コミット実行.
	 *
	 * @return boolean [true]の場合、処理が実行されました.
	 * @throws Exception
	 */
	boolean commit() throws Exception;

	/**
	 * ロールバック実行.
	 *
	 * @return boolean [true]の場合、処理が実行されました.
	 * @throws Exception
	 */
	boolean rollback() throws Exception;

	/**
	 * 複数のexecuteQueryに対するclear.
	 */
	void clearStatements();

	/**
	 * 複数のpreExecuteQueryに対するclear.
	 */
	void clearPreStatements();

	/**
	 * カラム情報を取得.
	 *
	 * @param table
	 *            テーブル名を設定します.
	 * @return MetaColumn カラム情報が返されます.
	 * @throws Exception
	 */
	public MetaColumn getMetaColumn(String table) throws Exception;

	/**
	 * カラム情報をリロードして取得.
	 *
	 * @param reload
	 *            リロードする場合は[true]を設定します.
	 * @param table
	 *            テーブル名を設定します.
	 * @return MetaColumn カラム情報が返されます.
	 * @throws Exception
	 */
	public MetaColumn getMetaColumn(boolean reload, String table) throws Exception;

	/**
	 * 利用可能かチェック.
	 *
	 * @return boolean [true]の場合は利用可能です.
	 */
	boolean isUse();

	/**
	 * クエリ実行.
	 *
	 * @param query
	 *            対象クエリ文を設定します.
	 * @return ResultSet 結果オブジェクトが返されます.
	 * @throws Exception
	 */
	ResultSet executeQuery(String query) throws Exception;

	/**
	 * クエリ実行.
	 *
	 * @param query
	 *            対象クエリ文を設定します.
	 * @return int 結果情報が返されます.
	 * @throws Exception
	 */
	int executeUpdate(String query) throws Exception;

	/**
	 * クエリ実行(プリペアード ステートメント).
	 *
	 * @param isCache
	 *            キャッシュ対象の場合はtrue.
	 * @param query
	 *            対象クエリ文を設定します.
	 * @param params
	 *            当クエリに含まれるパラメータを設定します.
	 * @param fetch
	 *            フェッチレコード数を設定します.
	 * @return
	 * @throws Exception
	 */
	ResultSet executeQuery(boolean isCache, String query, Object[] params, int fetch) throws Exception;

	/**
	 * クエリ実行(プリペアード ステートメント).
	 *
	 * @param query
	 *            対象クエリ文を設定します.
	 * @param params
	 *            当クエリに含まれるパラメータを設定します.
	 * @param fetch
	 *            フェッチレコード数を設定します.
	 * @return
	 * @throws Exception
	 */
	int executeUpdate(String query, Object[] params, int fetch) throws Exception;

	/**
	 * サポートされているDBMSの種類を取得.
	 *
	 * @return SupportKind サポートされているDBMSの種類が返されます.
	 */
	SupportKind getSupportKind();

	/**
	 * コミット設定状態を取得.
	 *
	 * @return boolean [true]の場合、自動コミットです.
	 */
	boolean isAutoCommit();

	/**
	 * IDシーケンスが設定されているか?.
	 *
	 * @return boolean [true]の場合、IDシーケンスです.
	 */
	boolean isSequence();

	/**
	 * debugモードかチェック.
	 *
	 * @return
	 */
	boolean isDebug();

}
