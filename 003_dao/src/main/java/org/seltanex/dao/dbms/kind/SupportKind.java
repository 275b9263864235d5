package org.seltanex.dao.dbms.kind;

/**
 * サポートするDBMSの種類.
 */
public interface SupportKind {
	/**
	 * アダプタ名を取得(Table.getAdapter()と同じ名前).
	 *
	 * @return String アダプタ名が返されます.
	 */
	String getAdapter();

	/**
	 * Boolean型をサポートしているかチェック.
	 *
	 * @return boolean [false]の場合、Booleanは"1"/"0"で扱います.
	 */
	boolean isBoolean();

	/**
	 * 次のシーケンスIDを取得するSQLを取得.
	 *
	 * @param table 対象のテーブル名を設定します(シーケンス名は[table]_id_seq).
	 * @return String SQLが返されます. [null]の場合、IDは自動採番(identity)です.
	 */
	String getSequenceId(String table);

	/**
	 * 直前のinsertで自動採番されたIDを取得するSQLを取得.
	 *
	 * @return String SQLが返されます. シーケンス対応DBMSの場合は[null].
	 */
	String getInsertId();

	/**
	 * offset,limitをSQLで指定できるかチェック.
	 *
	 * @return boolean [true]の場合、getLimitの文をSQLの後ろに付加できます.
	 */
	boolean isLimit();

	/**
	 * offset,limit条件文を取得.
	 *
	 * @param mode 予約(未使用).
	 * @param offset 対象のオフセット位置です.
	 * @param limit 対象のリミット数です.
	 * @return String SQLの後ろに付加する条件文が返されます.
	 */
	String getLimit(boolean mode, int offset, int limit);
}
