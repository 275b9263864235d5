package org.seltanex.dao.dbms.ctbl;

import java.util.Set;

import org.seltanex.conf.Config;

/**
 * テーブル定義(DBMS毎のDDL生成).
 */
public interface Table {
	/** sequenceモードで自動定義されるため、定義から除外するカラム名. **/
	Set<String> REM_COLUMNS = Set.of("id");

	/** アダプタ情報の取得. **/
	String getAdapter();

	/** 全セクションのcreate table文の作成. **/
	String createTable(Config ini);

	/** 指定セクションのcreate table文の作成. **/
	String createTable(String sect, Config ini);

	/** [boolean]のタイプ情報の取得. **/
	String typeByBoolean();

	/** [int]のタイプ情報の取得. **/
	String typeByInt();

	/** [long]のタイプ情報の取得. **/
	String typeByLong();

	/** [float]のタイプ情報の取得. **/
	String typeByFloat();

	/** [double]のタイプ情報の取得. **/
	String typeByDouble();

	/** [byte[]]のタイプ情報の取得. **/
	String typeByBytes();

	/** [char]のタイプ情報の取得. **/
	String typeByChar();

	/** [text]のタイプ情報の取得. **/
	String typeByText();

	/** [date]のタイプ情報の取得. **/
	String typeByDate();

	/** [time]のタイプ情報の取得. **/
	String typeByTime();

	/** [timestamp]のタイプ情報の取得. **/
	String typeByTimestamp();

	/** primary key指定名の取得. **/
	String primaryKeyName();

	/** index key指定名の取得. **/
	String indexName();

	/** not null指定名の取得. **/
	String notNullName();

	/** unique指定名の取得. **/
	String uniqueName();

	/** drop table文の作成. **/
	String dropTable(String sect);

	/** カラムの追加文の作成. **/
	String addColumn(String sect, String column, Config ini);

	/** カラムの削除文の作成. **/
	String dropColumn(String sect, String column);

	/** プライマリキーの追加文の作成. **/
	String addPrimaryKey(String sect, Config ini);

	/** プライマリキーの削除文の作成. **/
	String dropPrimaryKey(String sect);

	/** Sequenceの削除文の作成. **/
	String dropSequence(String sect);

	/** boolean: true 文字列の取得. **/
	String getBooleanByTrue();

	/** boolean: false 文字列の取得. **/
	String getBooleanByFalse();

	/** UTF8系文字対応のサイズに変換. **/
	int getUTF8CharSize(int size);

	/** SQL文区切り文字. **/
	String getSemicolon();

	/** Insert時にIDも追加可能かチェック. **/
	boolean isInsertId();

	/** 文字列をtypeに応じてInsertまたはUpdate文の値に変換. **/
	String convertTypeToData(String type, String value);
}
