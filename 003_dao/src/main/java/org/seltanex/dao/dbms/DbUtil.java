/*
 * Converts identifiers between Java camelCase and database snake_case, splits delimited lines
 * while keeping quoted fields whole, and pulls the table name out of a SELECT statement.
 * getSelectSqlByModelName passes the name it finds through convertDBNameByJavaName, and other
 * classes in this package use both converters to translate table and column names. All methods are
 * static and keep no state.
 */
package org.seltanex.dao.dbms;

import java.util.ArrayList;
import java.util.List;

import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.util.StringUtil;

/**
 * Dbユーティリティ.
 */
public class DbUtil {

    /**
     * Java変数名から、DBアーキ変数名に変換.
     *
     * @param name
     * @return
     */
    public static final String convertJavaNameByDBName(String name) {
        // Null or blank input yields null, and the trimmed value is used from here on.
        if (name == null || (name = name.trim()).length() <= 0) {
            return null;
        }
        // A name that already holds an underscore is taken as snake_case and is only lowercased
        // when it holds an uppercase letter, so "USER_ID" becomes "user_id" and "user_id" is
        // returned unchanged.
        if (name.indexOf("_") != -1) {
            if (isBigAZ(name, 0)) {
                return name.toLowerCase();
            }
            return name;
        }
        int len = name.length();
        StringBuilder buf = new StringBuilder();
        // The first character never gets an underscore before it, so "UserName" gives "user_name"
        // rather than "_user_name".
        buf.append(name.charAt(0));
        char c;
        for (int i = 1; i < len; i++) {
            c = name.charAt(i);
            // Each ASCII uppercase letter after the first position starts a new word, so
            // "userName" builds "user_Name", which is lowercased below to "user_name". Consecutive
            // capitals are split one by one, so "userID" gives "user_i_d".
            if (c >= 'A' && c <= 'Z') {
                buf.append("_");
            }
            buf.append(c);
        }
        String ret = buf.toString().toLowerCase();
        return ret;
    }

    /**
     * DB変数変換.
     *
     * @param table
     *            trueの場合、 一文字目を大文字で返す.
     * @param name
     * @return
     */
    public static final String convertDBNameByJavaName(boolean table, String name) {
        // Null or blank input yields null.
        if (name == null || (name = name.trim()).length() <= 0) {
            return null;
        }
        int len = name.length();
        StringBuilder buf = new StringBuilder();
        char c;
        buf.append(name.charAt(0));
        for (int i = 1; i < len; i++) {
            c = name.charAt(i);
            // An underscore is always dropped. When a lowercase ASCII letter follows it, that
            // letter is uppercased and consumed, so "user_name" gives "userName". When a digit, an
            // uppercase letter or the end follows, the underscore just disappears, so "a_1" gives
            // "a1".
            if (c == '_') {
                if (i + 1 < len) {
                    char cp = name.charAt(i + 1);
                    if (cp >= 'a' && cp <= 'z') {
                        buf.append((char) ('A' + (cp - 'a')));
                        i++;
                        continue;
                    }
                }
            } else {
                buf.append(c);
            }
        }
        String ret = buf.toString();
        buf = null;
        // For table names the first letter is also capitalized, so "user_info" becomes "UserInfo".
        // A leading character that is not a lowercase letter is left as it is.
        if (table) {
            c = ret.charAt(0);
            if (c >= 'a' && c <= 'z') {
                buf = new StringBuilder();
                buf.append((char) ('A' + (c - 'a'))).append(ret.substring(1, ret.length()));
                ret = buf.toString();
            }
        }
        return ret;
    }

    /**
     * カット文字はカンマ文対応.
     *
     * @param cote
     *            'で囲っていれば"で"囲む場合はtrue.
     * @param line
     * @param cutCode
     * @return
     * @throws Exception
     */
    public static final ArrayList<String> cutCsv(boolean cote, String line, String cutCode) throws Exception {
        // Null or empty input gives an empty list, and a missing delimiter falls back to a comma.
        if (line == null || line.length() <= 0) {
            return new ArrayList<String>();
        }
        if (cutCode == null || cutCode.length() <= 0) {
            cutCode = ",";
        }
        ArrayList<String> tmp = new ArrayList<String>();
        int p = -1;
        int b = 0;
        int cutLen = cutCode.length();
        char c;
        while (true) {
            // When no further delimiter exists, the rest of the line becomes the last field. A
            // line ending in the delimiter therefore produces no trailing empty field.
            if ((p = line.indexOf(cutCode, b)) <= -1) {
                if (b == 0) {
                    tmp.add(line);
                } else if (line.length() > b) {
                    // 残りの文字があった場合.
                    tmp.add(line.substring(b));
                }
                break;
            }
            // Here b always points at the start of a field and p >= b, so the charAt call stays in
            // range.
            c = line.charAt(b);
            if (c != '\'' && c != '"') {
                tmp.add(line.substring(b, p));
                b = (p + cutLen);
            } else {
                int x = line.indexOf(c, b + 1);
                if (x <= -1) {
                    // An unterminated quoted field takes the rest of the line and gets the
                    // matching closing quote appended.
                    tmp.add(line.substring(b) + c);
                    break;
                }
                tmp.add(line.substring(b, (x + 1)));
                b = (x + 1 + cutLen);
            }
        }
        // 囲み文字をcoteに合わせて変換.
        ArrayList<String> ret = new ArrayList<String>();
        int len = tmp.size();
        String x;
        for (int i = 0; i < len; i++) {
            x = tmp.get(i);
            // '--'を"--"に変換.
            if (cote && x.startsWith("'") && x.endsWith("'")) {
                ret.add("\"" + x.substring(1, x.length() - 1) + "\"");
            } // "--"を'--'に変換.
            else if (!cote && x.startsWith("\"") && x.endsWith("\"")) {
                ret.add("'" + x.substring(1, x.length() - 1) + "'");
            } // その他の文字.
            else {
                ret.add(x);
            }
        }
        tmp.clear();
        tmp = null;
        return ret;
    }

    /**
     * select文のselect文からモデル名を取得.
     *
     * @param sql
     * @return
     * @exception Exception
     *                例外.
     */
    public static final String getSelectSqlByModelName(String sql) throws Exception {
        String modelName = null;
        // The delimiter set passed here holds a space, a full-width space, a tab and a newline.
        List<String> lst = StringUtil.cutString(true, true, sql, " 　\t\n");
        if (lst == null || lst.size() <= 0) {
            throw new SeltanexDaoException("Select文ではないSQL文は実行できません:" + sql);
        }
        // モデル名を取得.
        int pos = 0;
        // The first token must be "select" in any letter case. The token after the first "from" is
        // taken as the table name. If that token holds any character other than an ASCII letter,
        // digit or underscore, the outer loop resumes at that token and uses the token after the
        // next "from". Running out of tokens first throws SeltanexDaoException.
        for (;;) {
            int i;
            for (i = pos; i < lst.size(); i++) {
                if (i == 0 && !"select".equals(lst.get(i).toLowerCase())) {
                    throw new SeltanexDaoException("Select文ではないSQL文は実行できません:" + sql);
                }
                if ("from".equals(lst.get(i).toLowerCase())) {
                    if (i + 1 >= lst.size()) {
                        throw new SeltanexDaoException("Select文ではないSQL文は実行できません:" + sql);
                    }
                    modelName = lst.get(i + 1);
                    pos = i + 1;
                    break;
                } else if (i + 1 >= lst.size()) {
                    throw new SeltanexDaoException("Select文ではないSQL文は実行できません:" + sql);
                }
            }
            int modelNameLen = modelName.length();
            boolean notFlag = false;
            for (int j = 0; j < modelNameLen; j++) {
                char c = modelName.charAt(j);
                if (c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                    continue;
                }
                notFlag = true;
                break;
            }
            if (!notFlag) {
                break;
            }
        }
        // The name is returned in table form, so "select * from user_info" gives "UserInfo".
        return convertDBNameByJavaName(true, modelName);
    }

    // 文字列に大文字が含まれているかチェック.
    private static final boolean isBigAZ(String string, int pos) {
        int len = string.length();
        char c;
        for (int i = pos; i < len; i++) {
            c = string.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                return true;
            }
        }
        return false;
    }

}
