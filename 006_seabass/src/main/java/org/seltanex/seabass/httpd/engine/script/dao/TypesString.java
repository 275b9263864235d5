/*
 * Turns a java.sql.Types code into its constant name by scanning the public static int fields of
 * that class on each call, e.g. 4 gives "INTEGER". Unmatched codes and reflection failures fall
 * back to the decimal string.
 */
package org.seltanex.seabass.httpd.engine.script.dao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;

/**
 * java.sql.Types の型コードを名前に変換.
 *
 */
public class TypesString {
	private TypesString() {
	}

	/**
	 * 型コードを名前に変換.
	 *
	 * @param type
	 *            java.sql.Types の型コードを設定します.
	 * @return String 型名が返されます. 不明な場合は型コードの文字列が返されます.
	 */
	public static final String convert(int type) {
		try {
			for (Field f : Types.class.getFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class && f.getInt(null) == type) {
					return f.getName();
				}
			}
		} catch (Exception e) {
		}
		return String.valueOf(type);
	}
}
