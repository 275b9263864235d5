/*
 * Checks the DDL that TableMaster generates for Oracle and Firebird, plus one HSQLDB column type,
 * from a table config read by CreateTable, with no database server needed. The config declares a
 * required char column, a boolean and a text column. It is written to a temporary folder, read
 * back, and the folder is removed before the checks.
 */
package org.seltanex.dao.dbms.ctbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.seltanex.conf.Config;

/**
 * サーバの無いDBMS(Oracle, FireBird)等のDDL.
 */
public class TableDdlTest {
	@Test
	public void ddlOfServerlessAdapters() throws Exception {
		File dir = Files.createTempDirectory("ddl").toFile();
		File f = new File(dir, "t.conf");
		Files.writeString(f.toPath(), "[item]\nname = char, not null\nflag = boolean\nmemo = text\n");
		Config conf;
		try {
			// The file and folder are deleted in finally, so they go even if reading the config
			// throws.
			conf = CreateTable.readTableConfig(true, true, dir.getPath());
		} finally {
			f.delete();
			dir.delete();
		}
		// Both adapters add an id primary key column named table_pk and a table_id_seq sequence.
		// char becomes a 255-character string, boolean a one-character column, and text becomes
		// CLOB on Oracle and VARCHAR(32767) on Firebird.
		assertEquals("drop table item; \ncreate table item(id NUMBER(19) NOT NULL,name VARCHAR2(255) NOT NULL,"
			+ "flag char(1),memo CLOB,CONSTRAINT item_pk PRIMARY KEY(id)) ; \n"
			+ "create sequence item_id_seq start with 1 increment by 1 maxvalue 9223372036854775807 ;\n",
			TableMaster.get("oracle").createTable("item", conf));
		assertEquals("drop table item; \ncreate table item(id BIGINT NOT NULL,name VARCHAR(255) NOT NULL,"
			+ "flag CHAR(1),memo VARCHAR(32767),CONSTRAINT item_pk PRIMARY KEY(id)) ; \ncreate sequence item_id_seq; \n",
			TableMaster.get("firebirdsql").createTable("item", conf));
		// Firebird drops a primary key by the name of its constraint.
		assertEquals("alter table item drop constraint item_pk ; \n", TableMaster.get("firebirdsql").dropPrimaryKey("item"));
		assertTrue(TableMaster.get("hsqldb").createTable("item", conf).contains("memo LONGVARCHAR,"));
	}
}
