/*
 * Static helpers that recreate a table, import CSV data into it, and export it as CSV. Recreate
 * and import look up a Table definition in TableMaster by the current database adapter, then hand
 * off to CreateTable or InsertTable. Export reads column metadata from the MetaFactory singleton,
 * which must already be initialized, and streams every row through ExecutionDao into a writer.
 */
package org.seltanex.dao.dbms;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.seltanex.conf.Config;
import org.seltanex.dao.ExecutionDao;
import org.seltanex.dao.dbms.ctbl.CreateTable;
import org.seltanex.dao.dbms.ctbl.InsertTable;
import org.seltanex.dao.dbms.ctbl.Table;
import org.seltanex.dao.dbms.ctbl.TableMaster;
import org.seltanex.dao.dbms.kind.SupportKind;
import org.seltanex.util.Base64;

/**
 * テーブル操作.
 *
 */
public abstract class OperationTable {
    /**
     * Package-private, so only classes in this package can subclass this abstract class.
     */
    OperationTable() {
    }

    /**
     * テーブル再生成.
     *
     * @param factory
     * @param confDir
     * @param model
     * @throws Exception
     */
    public static final void recreateTable(RecordFactory factory, String confDir, String model) throws Exception {
        // A null SupportKind means the configured adapter is not supported, and nothing is done.
        SupportKind dbms = factory.getSupportKind();
        if (dbms == null) {
            throw new IOException("アダプタ名が非サポートのデータベースです.");
        }
        Table table = TableMaster.get(dbms.getAdapter());
        // The Record is obtained here and always closed in the finally block, even when reading
        // the configuration or recreating the table fails.
        Record record = factory.getRecord();
        try {
            Config conf = CreateTable.readTableConfig(true, true, confDir);
            CreateTable.recreateTable(true, model, table, conf, record);
        } finally {
            record.close();
        }
    }

    /**
     * インサート処理.
     *
     * @param factory
     * @param record
     * @param confDir
     * @param model
     * @param reader
     * @return
     * @throws Exception
     */
    public static final int importCsv(RecordFactory factory, Record record, String confDir, String model,
            Reader reader) throws Exception {
        // Unlike recreateTable, this uses the caller's Record and leaves it open. The CSV name is
        // the model name plus ".csv", and the returned int is whatever InsertTable.insertCSV
        // reports.
        if (reader == null) {
            throw new IllegalArgumentException("Reader情報が設定されていません");
        }
        // 現在のデータベースの種類を取得.
        SupportKind dbms = factory.getSupportKind();
        if (dbms == null) {
            throw new IOException("アダプタ名が非サポートのデータベースです.");
        }
        Table table = TableMaster.get(dbms.getAdapter());
        Config conf = CreateTable.readTableConfig(true, true, confDir);
        return InsertTable.insertCSV(true, model + ".csv", table, record, conf, reader);
    }

    /**
     * CSVエクスポート.
     *
     * @param writer
     * @param record
     * @param table
     * @return
     * @throws Exception
     */
    public static final int exportCsv(Writer writer, Record record, String table) throws Exception {
        // テーブルメタ情報を取得.
        table = DbUtil.convertJavaNameByDBName(table);
        // The table name has just been turned into snake_case, so "userInfo" is exported from
        // "user_info". On a cache miss the metadata lookup uses a connection MetaFactory takes for
        // itself, not the given Record.
        MetaColumn meta = MetaFactory.getInstance().getMetaColumn(table);
        Map<String, Object> m = new HashMap<String, Object>();

        // カラム情報を表示.
        int columnLen = meta.size();
        // The formatters are created per call, so concurrent exports never share SimpleDateFormat
        // instances.
        char[] ENTER = "\r\n".toCharArray();
        SimpleDateFormat TIMESTAMP = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        SimpleDateFormat DATE = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss");
        // カラム名情報を登録.
        for (int i = 0; i < columnLen; i++) {
            // The header lists the stored lowercase column names separated by commas, with no line
            // break after it. Each row below writes CRLF first, so the output ends without a
            // trailing newline.
            if (i != 0) {
                writer.write(',');
            }
            writer.write(meta.getColumnName(i).toCharArray());
        }
        int cnt = 0;
        ResultSet rs = null;
        try {
            rs = record.executeQuery("select * from " + table);
            while (rs.next()) {
                writer.write(ENTER);
                // Values are read back under the camelCase form of each column name, so column
                // "user_name" is found under "userName".
                ExecutionDao.convertResultByObject(m, meta, rs, columnLen);
                for (int i = 0; i < columnLen; i++) {
                    if (i != 0) {
                        writer.write(',');
                    }
                    Object o = m.get(meta.getColumnName(true, i));
                    // A null value leaves an empty field between the commas.
                    if (o != null) {
                        if (o instanceof String) {
                            writer.write('"');
                            writer.write(((String) o).toCharArray());
                            writer.write('"');
                        } else if (o instanceof Timestamp) {
                            writer.write('"');
                            writer.write(TIMESTAMP.format((Date) o).toCharArray());
                            writer.write('"');
                        } else if (o instanceof Time) {
                            writer.write('"');
                            writer.write(TIME.format((Date) o).toCharArray());
                            writer.write('"');
                        } else if (o instanceof Date) {
                            writer.write('"');
                            writer.write(DATE.format((Date) o).toCharArray());
                            writer.write('"');
                        } else if (o instanceof byte[]) {
                            writer.write('"');
                            writer.write(Base64.encode((byte[]) o).toCharArray());
                            writer.write('"');
                        } else {
                            writer.write(String.valueOf(o).toCharArray());
                        }
                    }
                }
                // Clearing the map after each row keeps values from one row from being written
                // into the next.
                m.clear();
                cnt++;
            }
            rs.close();
            rs = null;
            // The count covers data rows only, not the header. The writer and the Record stay open
            // for the caller.
            return cnt;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            rs = null;
        }
    }

}
