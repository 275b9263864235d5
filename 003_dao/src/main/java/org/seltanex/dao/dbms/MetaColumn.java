/*
 * Holds the column names and JDBC type codes of one table, built from the ResultSetMetaData of a
 * query on it. Columns are addressed by 0-based position. A map from lowercased column name back
 * to position serves lookups by name, and DbUtil converts between camelCase and snake_case when a
 * caller asks for it. MetaFactory creates these objects and caches one per table.
 */
package org.seltanex.dao.dbms;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

/**
 * データベースカラム情報を保持.
 */
public class MetaColumn {

    // データベーステーブル名.
    protected String table = null;

    // カラム名情報.
    protected ColumnChild[] columns = null;

    // カラム文字連番変換.
    protected final Map<String, Integer> map = new HashMap<String, Integer>();

    /**
     * コンストラクタ.
     */
    protected MetaColumn() {
    }

    /**
     * コンストラクタ.
     *
     * @param table
     * @param meta
     * @throws Exception
     */
    public MetaColumn(String table, ResultSetMetaData meta) throws Exception {
        // Rejects a blank table name and metadata that reports no columns.
        int len = meta.getColumnCount();
        if (table == null || table.trim().toLowerCase().length() <= 0 || len <= 0) {
            throw new IllegalArgumentException("引数は不正です");
        }
        this.table = table;

        columns = new ColumnChild[len];
        int n;
        for (int i = 0; i < len; i++) {
            // JDBC metadata counts columns from 1 while this class stores them from 0, so array
            // slot i holds JDBC column i + 1.
            n = (i + 1);
            columns[i] = new ColumnChild();
            columns[i].name = meta.getColumnName(n).trim().toLowerCase(); // DBのカラムは自動的に小文字に変換.
            columns[i].type = meta.getColumnType(n);
            // Keys are trimmed and lowercased. If two columns share a name, the later position
            // replaces the earlier one in the map.
            map.put(columns[i].name, i);
        }
    }

    /**
     * テーブル名を取得.
     *
     * @return
     */
    public String getTable() {
        return table;
    }

    /**
     * カラム名を取得.
     *
     * @param no
     * @return
     */
    public String getColumnName(int no) {
        return getColumnName(false, no);
    }

    /**
     * カラム名を取得.
     *
     * @param dbToJava
     *            DB名をJava名に変換する場合はtrue.
     * @param no
     * @return
     */
    public String getColumnName(boolean dbToJava, int no) {
        // A position out of range, or an instance made with the empty constructor, gives null.
        if (columns == null || no < 0 || no >= columns.length) {
            return null;
        }
        if (dbToJava) {
            // With dbToJava the stored snake_case name is returned in camelCase, so "user_name"
            // comes back as "userName".
            return DbUtil.convertDBNameByJavaName(false, columns[no].name);
        }
        return columns[no].name;
    }

    /**
     * カラムの型を取得.
     *
     * @param no
     * @return
     */
    public int getColumnType(int no) {
        if (columns == null || no < 0 || no >= columns.length) {
            // -1 marks an unknown position. Valid results are java.sql.Types codes.
            return -1;
        }
        return columns[no].type;
    }

    /**
     * カラム番号を取得.
     *
     * @param column
     *            DBのカラム名を設定すること
     * @return
     */
    public int getColumnNameByNumber(String column) {
        return getColumnNameByNumber(false, column);
    }

    /**
     * カラム番号を取得.
     *
     * @param javaToDb
     *            Java名からDB名に変更する場合.
     * @param column
     * @return
     */
    public int getColumnNameByNumber(boolean javaToDb, String column) {
        // A null or blank name gives -1. Without javaToDb the name must match the stored lowercase
        // form exactly. With javaToDb, "userName" is first turned into "user_name".
        if (columns == null || column == null || (column = column.trim()).length() <= 0) {
            return -1;
        } else if (javaToDb) {
            column = DbUtil.convertJavaNameByDBName(column);
        }
        Integer ret = map.get(column);
        return ret == null ? -1 : ret.intValue();
    }

    /**
     * カラム情報サイズ.
     *
     * @return
     */
    public int size() {
        if (columns == null) {
            return 0;
        }
        return columns.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if (columns == null) {
            return "null";
        }
        StringBuilder buf = new StringBuilder();
        buf.append("table:").append(table);
        int len = columns.length;
        buf.append(" {");
        for (int i = 0; i < len; i++) {
            // Positions are printed 1-based, matching JDBC numbering.
            buf.append(" [").append((i + 1)).append("]");
            buf.append(" name:").append(columns[i].name);
            buf.append(" type:").append(columns[i].type);
        }
        buf.append(" }");
        return buf.toString();
    }

}
