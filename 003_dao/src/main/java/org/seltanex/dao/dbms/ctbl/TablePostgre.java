package org.seltanex.dao.dbms.ctbl;

/**
 * create table(PostgreSQL).
 * TableH2はPostgreSQL互換の定義のため、型名の違いのみ変更.
 */
public class TablePostgre extends TableH2 {
	/**
	 * アダプタ情報の取得.
	 *
	 * @return String アダプタ情報が返されます.
	 */
	@Override
	public String getAdapter() {
		// Same adapter name as KindPostgre. Everything not overridden here comes from TableH2.
		return "postgresql";
	}

	/**
	 * [double]のタイプ情報の取得.
	 *
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByDouble() {
		return "DOUBLE PRECISION";
	}

	/**
	 * [text]のタイプ情報の取得.
	 *
	 * @return String マッピングされたタイプ情報が返されます.
	 */
	@Override
	public String typeByText() {
		return "TEXT";
	}
}
