/*
 * Keeps one process-wide cache of MetaColumn objects keyed by table name. On a miss it runs a
 * "select * from" query on the table and reads the result metadata to fill the cache. init must
 * supply a RecordFactory before getMetaColumn or isCache is called, or both throw
 * SeltanexDaoException. A lookup either uses the connection of a caller's Record, which stays
 * open, or takes its own connection from the factory's connection manager and closes it afterward.
 * clear empties the cache, so later lookups read the metadata again.
 */
package org.seltanex.dao.dbms;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.seltanex.dao.SeltanexDaoException;

/**
 * MetaColumnを作成するファクトリー.
 *
 * meta情報を取得し、meta情報をキャッシュする.
 */
public class MetaFactory {

    // シングル.
    private static final MetaFactory SNGL = new MetaFactory();

    /**
     * データベースファクトリー.
     */
    private RecordFactory recordFactory = null;

    // テーブル名毎のMetaColumnキャッシュ.
    private Map<String, MetaColumn> map = null;

    /**
     * シングルクラスを取得.
     *
     * @return
     */
    public static final MetaFactory getInstance() {
        return SNGL;
    }

    /**
     * コンストラクタ.
     */
    private MetaFactory() {
        // A ConcurrentHashMap lets threads share the cache without extra locking.
        map = new ConcurrentHashMap<String, MetaColumn>();
    }

    /**
     * 初期処理.
     *
     * @param recordFactory
     */
    public void init(RecordFactory recordFactory) {
        // isUse returns false until this is called. Calling it again replaces the factory but
        // keeps the entries already cached.
        this.recordFactory = recordFactory;
    }

    /**
     * MetaColumnを生成.
     *
     * @param table
     * @param record
     * @return
     * @throws Exception
     */
    protected MetaColumn createMetaColumn(String table, Record record) throws Exception {
        Connection conn = null;
        ResultSet r = null;
        try {
            // コネクションオブジェクトを取得.
            if (record == null) {
                // With no Record, a fresh connection is taken and this method owns it. With a
                // Record, the connection belongs to the caller and is never closed here.
                conn = recordFactory.getConnectionManager().getConnection();
            } else {
                conn = record.getConnection();
            }
            if (conn == null) {
                throw new IOException("コネクションオブジェクトの取得に失敗しました");
            }

            // Metaデータ情報を取得.
            r = conn.createStatement().executeQuery("select * from " + table);
            // Only the column metadata of the query is used; its rows are not read.
            ResultSetMetaData meta = r.getMetaData();
            MetaColumn ret = new MetaColumn(table, meta);

            // 取得情報をクローズ.
            r.close();
            r = null;
            // レコードがnullの場合(自分で取得したコネクションの場合)はコネクションをクローズ.
            if (record == null) {
                // Closing on the success path and then nulling the reference keeps the finally
                // block from closing the connection a second time.
                conn.close();
                conn = null;
            }
            return ret;
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception e) {
                }
            }
            r = null;
            if (record == null && conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
            conn = null;
        }
    }

    /**
     * このオブジェクトが使用可能かチェック.
     *
     * @return
     */
    public boolean isUse() {
        if (recordFactory != null) {
            return true;
        }
        return false;
    }

    /**
     * キャッシュ情報を初期化.
     */
    public void clear() {
        map.clear();
    }

    /**
     * カラム情報などを取得.
     *
     * @param table
     * @return
     * @throws Exception
     */
    public MetaColumn getMetaColumn(String table) throws Exception {
        return getMetaColumn(false, table);
    }

    /**
     * カラム情報などを取得.
     *
     * @param javaToDb
     * @param table
     * @return
     * @throws Exception
     */
    public MetaColumn getMetaColumn(boolean javaToDb, String table) throws Exception {
        return getMetaColumn(javaToDb, table, null);
    }

    /**
     * カラム情報などを取得. recordが設定されている場合は、そのコネクション接続を使用.
     *
     * @param javaToDb
     * @param table
     * @param record
     * @return
     * @throws Exception
     */
    public MetaColumn getMetaColumn(boolean javaToDb, String table, Record record) throws Exception {
        if (!isUse()) {
            throw new SeltanexDaoException("オブジェクトの初期化が行われていません");
        }
        MetaColumn ret = null;
        // With javaToDb, "userInfo" is looked up as "user_info". Otherwise the key is the name as
        // given, so "USER_INFO" and "user_info" are cached as separate entries.
        if (javaToDb) {
            table = DbUtil.convertJavaNameByDBName(table);
        }
        // On a miss the metadata is read once and stored. Later calls with the same key return the
        // same MetaColumn without touching the database.
        if ((ret = map.get(table)) == null) {
            ret = createMetaColumn(table, record);
            if (ret == null) {
                throw new SeltanexDaoException("指定テーブル名[" + table + "]は存在しません");
            }
            map.put(table, ret);
        }
        return ret;
    }

    /**
     * キャッシュされているかチェック.
     *
     * @param table
     * @return
     * @throws Exception
     */
    public boolean isCache(String table) throws Exception {
        return isCache(false, table);
    }

    /**
     * キャッシュされているかチェック.
     *
     * @param javaToDb
     * @param table
     * @return
     * @throws Exception
     */
    public boolean isCache(boolean javaToDb, String table) throws Exception {
        if (!isUse()) {
            throw new SeltanexDaoException("オブジェクトの初期化が行われていません");
        }
        if (javaToDb) {
            table = DbUtil.convertJavaNameByDBName(table);
        }
        // Only inspects the cache and loads nothing.
        if (map.get(table) != null) {
            return true;
        }
        return false;
    }

}
