/*
 * Spells out an ASCII string as half-width katakana readings: letters and digits map through three
 * lookup tables, uppercase readings come bracketed, other characters become an asterisk, and a
 * middle dot joins them.
 */
package org.seltanex.util;

/**
 * 文字列の「アスキーコード」を「半角カナ」に変換する.
 *
 */
public class EStoKana {

    // 英小文字の読み.
    private static final String[] DEST_HA = { "ｴｰ", "ﾋﾞｰ", "ｼｰ", "ﾃﾞｨｰ", "ｲｰ", "ｴﾌ", "ｼﾞｲｰ", "ｴｲﾁ", "ｱｲ", "ｼﾞｪｲ",
            "ｹｲ", "ｴﾙ", "ｴﾑ", "ｴﾇ", "ｵｰ", "ﾋﾟｰ", "ｷｭｳｰ", "ｱｰﾙ", "ｴｽ", "ﾃｨｰ", "ﾕｰ", "ﾌﾞｲ", "ﾀﾞﾌﾞﾙ",
            "ｴｯｸｽ", "ﾜｲ", "ｾﾞｯﾄ" };
    // 英大文字の読み.
    private static final String[] DEST_ZA = { "[ｴｰ]", "[ﾋﾞｰ]", "[ｼｰ]", "[ﾃﾞｨｰ]", "[ｲｰ]", "[ｴﾌ]", "[ｼﾞｲｰ]",
            "[ｴｲﾁ]", "[ｱｲ]", "[ｼﾞｪｲ]", "[ｹｲ]", "[ｴﾙ]", "[ｴﾑ]", "[ｴﾇ]", "[ｵｰ]", "[ﾋﾟｰ]", "[ｷｭｳｰ]", "[ｱｰﾙ]",
            "[ｴｽ]", "[ﾃｨｰ]", "[ﾕｰ]", "[ﾌﾞｲ]", "[ﾀﾞﾌﾞﾙ]", "[ｴｯｸｽ]", "[ﾜｲ]", "[ｾﾞｯﾄ]" };
    // 数字の読み.
    private static final String[] DEST_N = { "ｾﾞﾛ", "ｲﾁ", "ﾆ", "ｻﾝ", "ﾖﾝ", "ｺﾞ", "ﾛｸ", "ﾅﾅ", "ﾊﾁ", "ｷｭｳ" };

    // 該当しない文字を「*」にする.
    private static final String NOT = "*";
    // 区切り文字.
    private static final String NEXT = "･";

    /**
     * 文字列を半角カナの読みへ変換.
     *
     * @param string
     *            変換対称の文字列を設定します.
     * @return String 変換された状態の文字が取得されます.
     *         英数字以外の文字は「*」に変換されます.
     */
    public final static String convert(final String string) {
        String str;
        // Input is trimmed first, so null, empty and all-whitespace strings give an empty result
        // rather than separators.
        if (string == null || (str = string.trim()).length() <= 0) {
            return "";
        }
        int len = str.length();
        StringBuilder buf = new StringBuilder();
        char c;
        for (int i = 0; i < len; i++) {
            // The separator precedes every character but the first, so "ab" yields two readings
            // with one dot between.
            if (i != 0) {
                buf.append(NEXT);
            }
            c = str.charAt(i);
            // Ranges are checked before indexing, so c minus the range start always falls in 0..25
            // or 0..9.
            if (c >= 'a' && c <= 'z') {
                buf.append(DEST_HA[c - 'a']);
            } else if (c >= 'A' && c <= 'Z') {
                buf.append(DEST_ZA[c - 'A']);
            } else if (c >= '0' && c <= '9') {
                buf.append(DEST_N[c - '0']);
            } else {
                buf.append(NOT);
            }
        }
        return buf.toString();
    }
}
