/*
 * Static converters between script values and JDBC column types. convertByDBObject looks up the
 * column's java.sql.Types code in MetaColumn and coerces an input value to the matching Java type.
 * convertResult lets only known result types through. convertId and the private truncation helper
 * turn numeric text into whole numbers by cutting it at the decimal point.
 */
package org.seltanex.seabass.httpd.engine.script.dao;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.util.Base64;

/**
 * Dao関連からScriptオブジェクトにアクセスする情報のユーティリティ.
 */
public class DaoUtil {

	/**
	 * 日付情報を文字列変更.
	 *
	 * @param date
	 * @return
	 * @throws Exception
	 */
	public static final String convertDateByString(Date date) throws Exception {
		// Gives milliseconds since the epoch as decimal text; date must not be null.
		return String.valueOf(date.getTime());
	}

	/**
	 * DBに付随したObjectを適切な形に変換.
	 * 
	 * @param result    適切な変換が行われたかチェックし、その結果が全て格納される.
	 * @param meta      メタ情報が格納される.
	 * @param model     モデル名.
	 * @param name      カラム名.
	 * @param value     変換する前のオブジェクト.
	 * @throws SeltanexDaoException
	 */
	public static Object convertByDBObject(boolean[] result, MetaColumn meta, String model, String name, Object value)
			throws SeltanexDaoException {
		Object ret = null;
		int no;
		int type = -1;
		// result[0] starts true and is set false only when the column is unknown, so a null value
		// returns null with result still true and callers store it.
		result[0] = true;

		try {
			// 値がnullの場合.
			if (value == null) {
				return null;
			}

			// java向けカラム情報を、DB向けカラム情報に変換して、カラムNoを取得.
			no = meta.getColumnNameByNumber(DbUtil.convertJavaNameByDBName(name));
			if (no == -1) {
				result[0] = false;
				return null;
			}

			// カラムの種別を取得.
			type = meta.getColumnType(no);

			// 指定種別に変換.
			switch (type) {
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.DATALINK:
				if (!(value instanceof String)) {
					ret = String.valueOf(value);
				} else {
					ret = value;
				}
				break;
			// Text is cut at the first point before parsing, so "12.9" gives 12 and "-3.5" gives
			// -3. Empty text gives null. Text such as "1e3" throws NumberFormatException, which is
			// wrapped below.
			case Types.BIGINT:
				if (value instanceof String) {
					if (((String) value).length() <= 0) {
						ret = null;
					} else {
						ret = new Long(convertFloatByInteger((String) value));
					}
				} else if (!(value instanceof Long)) {
					ret = new Long(convertFloatByInteger(String.valueOf(value)));
				} else {
					ret = value;
				}
				break;
			// Other number types go through their text: Long 5 becomes "5" and then Integer 5, and
			// values beyond the int range throw.
			case Types.INTEGER:
			case Types.SMALLINT:
				if (value instanceof String) {
					if (((String) value).length() <= 0) {
						ret = null;
					} else {
						ret = new Integer(convertFloatByInteger((String) value));
					}
				} else if (!(value instanceof Integer)) {
					ret = new Integer(convertFloatByInteger(String.valueOf(value)));
				} else {
					ret = value;
				}
				break;
			case Types.FLOAT:
			case Types.REAL:
				if (value instanceof String) {
					if (((String) value).length() <= 0) {
						ret = null;
					} else {
						ret = new Float((String) value);
					}
				} else if (!(value instanceof Float)) {
					ret = new Float(String.valueOf(value));
				} else {
					ret = value;
				}
				break;
			case Types.DOUBLE:
				if (value instanceof String) {
					if (((String) value).length() <= 0) {
						ret = null;
					} else {
						ret = new Double((String) value);
					}
				} else if (!(value instanceof Double)) {
					ret = new Double(String.valueOf(value));
				} else {
					ret = value;
				}
				break;
			// new Boolean(String) is true only for "true" in any letter case, so "1" or "yes" give
			// false; any value that is neither String nor Boolean, such as Integer 1, gives null.
			case Types.BIT:
			case Types.TINYINT:
			case Types.CHAR:
			case Types.BOOLEAN:
				if (value instanceof String) {
					if (((String) value).length() <= 0) {
						ret = null;
					} else {
						ret = new Boolean((String) value);
					}
				} else if (!(value instanceof Boolean)) {
					ret = null;
				} else {
					ret = value;
				}
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				long time;
				// java.sql.Date, Time and Timestamp all extend java.util.Date, so any date value
				// is rebuilt from its milliseconds as the column's SQL type; other values, such as
				// text, become null.
				if (value instanceof Date) {
					time = ((Date) value).getTime();
					if (type == Types.DATE) {
						ret = new java.sql.Date(time);
					} else if (type == Types.TIME) {
						ret = new Time(time);
					} else if (type == Types.TIMESTAMP) {
						ret = new Timestamp(time);
					} else {
						ret = value;
					}
				} else if ((type == Types.DATE && value instanceof java.sql.Date)
						|| (type == Types.TIME && value instanceof Time)
						|| (type == Types.TIMESTAMP && value instanceof Timestamp)) {
					ret = value;
				} else {
					ret = null;
				}
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				if (value instanceof String) {
					if (((String) value).length() <= 0) {
						ret = null;
					} else {
						// Text is read as Base64 and stored as the decoded bytes.
						ret = Base64.decode((String) value);
					}
				} else if (!(value instanceof byte[])) {
					ret = null;
				} else {
					ret = value;
				}
				break;
			default:
				// Column types with no case here, for example CLOB or NUMERIC, throw with the
				// table and column named.
				throw new SeltanexDaoException(new StringBuilder("テーブル[").append(model).append("]に対するカラム[")
						.append(name).append("/").append(TypesString.convert(type)).append("]の型は不正です").toString());
			}
		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			// Parsing failures from the cases above are wrapped, with the table and column in the
			// message.
			throw new SeltanexDaoException(new StringBuilder("テーブル[").append(model).append("]に対するカラム[").append(name)
					.append("]でエラーが発生しました").toString(), e);
		}
		return ret;
	}

	/**
	 * 指定カラム名の型情報に変換して取得.
	 * 
	 * @param model    モデル名.
	 * @param name     カラム名.
	 * @param data     問い合わせ結果.
	 * @return Object  変換された型が結果として取得されます.
	 * @exception SeltanexDaoException 例外.
	 */
	public static final Object convertResult(String model, String name, Object data) throws SeltanexDaoException {
		// Only null, the SQL date types, byte arrays, Boolean, Integer, Long, Float, Double and
		// String pass; any other class, such as java.util.Date or BigDecimal, throws.
		if (data == null) {
			return data;
		}
		
		if (data instanceof java.sql.Date || data instanceof Time || data instanceof Timestamp) {
			return data;
		} else if (data instanceof byte[]) {
			return data;
		} else if (data instanceof Boolean || data instanceof Integer || data instanceof Long
				|| data instanceof Float || data instanceof Double || data instanceof String) {
			return data;
		}
		
		throw new SeltanexDaoException(new StringBuilder("指定モデル[").append(model).append("]のカラム名[").append(name).append("]型は不正[")
				.append(data.getClass().getName()).append("]です.").toString());
	}

	/**
	 * valueの値からidの値を取得.
	 * 
	 * @param value
	 * @return Long
	 */
	public static final Long convertId(Object value) {
		// "7.9" gives 7; a null value becomes the text "null" and throws NumberFormatException.
		if (value instanceof String) {
			return new Long(convertFloatByInteger((String) value));
		} else if (value instanceof Long) {
			return (Long) value;
		}
		return new Long(convertFloatByInteger(String.valueOf(value)));
	}

	/**
	 * 小数点を除去して整数のみに変換.
	 *
	 * @param value
	 * @return
	 */
	private static final String convertFloatByInteger(String value) {
		// Keeps only the text before the first point, so ".5" becomes empty text, which Long and
		// Integer parsing then reject.
		int p = value.indexOf(".");
		if (p != -1) {
			return value.substring(0, p);
		}
		return value;
	}

}
