/*
 * Static helpers rewrite Japanese text between full-width and half-width forms, one input char at
 * a time. convertHankaku walks the string and sends each char to convertZenToHan, which maps
 * full-width digits, letters, symbols, katakana, the full-width space, some punctuation and some
 * quote chars to half-width text, with optional HTML entities for a few. convertKanaHan does the
 * same walk over convertKZH, which handles katakana and the long-vowel mark only. convertKanaZen
 * goes the other way through convertKHZ, which may fold a following half-width sound mark into one
 * full-width kana and reports how many extra chars it consumed so the loop can skip them. Every
 * method is static and shares no state between calls.
 */
package org.seltanex.util;

/**
 * 全角から半角変換.
 */
public class ZenToHan {

	/**
	 * 半角変換.
	 * 
	 * @param string
	 *            変換対象の文字列を設定します.
	 * @return String 変換された文字列が返されます.
	 */
	public static final String convertHankaku(final String string) {
		// Defaults escape to true, so the full-width '>', '<', the full-width space and the quote
		// char that maps to a double quote come back as HTML entities rather than plain chars.
		return convertHankaku(true, string);
	}

	/**
	 * 半角変換.
	 * 
	 * @param escape
	 *            特殊文字列を変換する場合は true を設定します.
	 * @param string
	 *            変換対象の文字列を設定します.
	 * @return String 変換された文字列が返されます.
	 */
	public static final String convertHankaku(final boolean escape, final String string) {
		// Null and empty input both yield an empty string, never null, so callers can append the
		// result without a check.
		if (string == null || string.length() <= 0) {
			return "";
		}
		// The builder grows as needed because one input char can produce several output chars: a
		// voiced katakana gives a base kana plus a separate mark, and the full-width space with
		// escape set gives the six chars of '&nbsp;'.
		final StringBuilder buf = new StringBuilder();
		final int len = string.length();
		// Each UTF-16 unit is handled alone; a char with no case in convertZenToHan, including
		// each half of a surrogate pair, is copied through unchanged and in order.
		for (int i = 0; i < len; i++) {
			buf.append(convertZenToHan(escape, string.charAt(i)));
		}
		return buf.toString();
	}

	/**
	 * 全角カナから半角カナに変換.
	 * 
	 * @param str
	 *            対象の文字列を設定します.
	 * @return String 変換された文字列が返されます.
	 */
	public static final String convertKanaHan(final String str) {
		// Same rule as convertHankaku: null or empty input gives an empty string.
		if (str == null || str.length() <= 0) {
			return "";
		}
		final StringBuilder buf = new StringBuilder();
		final int len = str.length();
		for (int i = 0; i < len; i++) {
			// convertKZH gets the whole string and the index rather than the char so that an
			// unmatched char can be returned as a substring of the input.
			buf.append(convertKZH(str, i));
		}
		return buf.toString();
	}

	/**
	 * 半角カナから全角カナに変換.
	 * 
	 * @param str
	 *            対象の文字列を設定します.
	 * @return String 変換された文字列が返されます.
	 */
	public static final String convertKanaZen(final String str) {
		// Null or empty input gives an empty string here too.
		if (str == null || str.length() <= 0) {
			return "";
		}
		final StringBuilder buf = new StringBuilder();
		final int len = str.length();
		// The one-slot array is an output parameter: convertKHZ writes the converted char into
		// o[0] and uses its return value for the number of extra input chars consumed. Reusing it
		// across steps works because convertKHZ assigns o[0] on every path before it returns.
		char[] o = new char[1];
		for (int i = 0; i < len; i++) {
			// 濁点・半濁点を取り込んだ場合は、その分を読み飛ばす.
			i += convertKHZ(o, str, i);
			// Exactly one char is appended per step, whether it came from one input char or from a
			// kana plus its sound mark. Example: 'ﾊﾟ' at i = 0 yields one full-width char,
			// convertKHZ returns 1, so i becomes 1 and the loop's i++ moves on to 2, past the
			// mark.
			buf.append(o[0]);
		}
		return buf.toString();
	}

	// 直接文字変換.
	private static final String convertZenToHan(final boolean escape, final char code) {
		// Pure lookup from one char to its replacement; a String is returned rather than a char
		// because voiced kana expand to two chars and escaped symbols expand to entities. The
		// order of cases has no effect since each label matches exactly one value.
		switch (code) {
		// 全角英数.
		case (char) 0xff10:
			// Full-width digits and Latin letters map one for one to the matching ASCII char.
			return "0";
		case (char) 0xff11:
			return "1";
		case (char) 0xff12:
			return "2";
		case (char) 0xff13:
			return "3";
		case (char) 0xff14:
			return "4";
		case (char) 0xff15:
			return "5";
		case (char) 0xff16:
			return "6";
		case (char) 0xff17:
			return "7";
		case (char) 0xff18:
			return "8";
		case (char) 0xff19:
			return "9";
		case (char) 0xff41:
			return "a";
		case (char) 0xff42:
			return "b";
		case (char) 0xff43:
			return "c";
		case (char) 0xff44:
			return "d";
		case (char) 0xff45:
			return "e";
		case (char) 0xff46:
			return "f";
		case (char) 0xff47:
			return "g";
		case (char) 0xff48:
			return "h";
		case (char) 0xff49:
			return "i";
		case (char) 0xff4a:
			return "j";
		case (char) 0xff4b:
			return "k";
		case (char) 0xff4c:
			return "l";
		case (char) 0xff4d:
			return "m";
		case (char) 0xff4e:
			return "n";
		case (char) 0xff4f:
			return "o";
		case (char) 0xff50:
			return "p";
		case (char) 0xff51:
			return "q";
		case (char) 0xff52:
			return "r";
		case (char) 0xff53:
			return "s";
		case (char) 0xff54:
			return "t";
		case (char) 0xff55:
			return "u";
		case (char) 0xff56:
			return "v";
		case (char) 0xff57:
			return "w";
		case (char) 0xff58:
			return "x";
		case (char) 0xff59:
			return "y";
		case (char) 0xff5a:
			return "z";
		case (char) 0xff21:
			return "A";
		case (char) 0xff22:
			return "B";
		case (char) 0xff23:
			return "C";
		case (char) 0xff24:
			return "D";
		case (char) 0xff25:
			return "E";
		case (char) 0xff26:
			return "F";
		case (char) 0xff27:
			return "G";
		case (char) 0xff28:
			return "H";
		case (char) 0xff29:
			return "I";
		case (char) 0xff2a:
			return "J";
		case (char) 0xff2b:
			return "K";
		case (char) 0xff2c:
			return "L";
		case (char) 0xff2d:
			return "M";
		case (char) 0xff2e:
			return "N";
		case (char) 0xff2f:
			return "O";
		case (char) 0xff30:
			return "P";
		case (char) 0xff31:
			return "Q";
		case (char) 0xff32:
			return "R";
		case (char) 0xff33:
			return "S";
		case (char) 0xff34:
			return "T";
		case (char) 0xff35:
			return "U";
		case (char) 0xff36:
			return "V";
		case (char) 0xff37:
			return "W";
		case (char) 0xff38:
			return "X";
		case (char) 0xff39:
			return "Y";
		case (char) 0xff3a:
			return "Z";
		// 全角記号.
		case (char) 0xff5d:
			return "}";
		case (char) 0xff5b:
			return "{";
		case (char) 0xff5c:
			return "|";
		case (char) 0xff3e:
			return "^";
		case (char) 0xffe5:
			return "\\";
		case (char) 0xff3f:
			return "_";
		case (char) 0xff0f:
			return "/";
		case (char) 0xff0e:
			return ".";
		case (char) 0xff0d:
			return "-";
		case (char) 0xff0c:
			return ",";
		case (char) 0xff0b:
			return "+";
		case (char) 0xff1d:
			return "=";
		case (char) 0xff0a:
			return "*";
		case (char) 0xff09:
			return ")";
		case (char) 0xff08:
			return "(";
		case (char) 0xff06:
			return "&";
		case (char) 0xff05:
			return "%";
		case (char) 0xff04:
			return "$";
		case (char) 0xff03:
			return "#";
		case (char) 0xff20:
			return "@";
		case (char) 0xff1f:
			return "?";
		case (char) 0xff1e:
			// With escape set, '>' and '<' become entity text instead of raw angle brackets; with
			// escape false the plain ASCII char is returned.
			return escape ? "&gt;" : ">";
		case (char) 0xff1c:
			return escape ? "&lt;" : "<";
		case (char) 0xff1b:
			return ";";
		case (char) 0xff1a:
			return ":";
		case (char) 0xff01:
			return "!";
		// 全角カタカナ.
		case (char) 0x30a1:
			// Plain and small full-width katakana map to single half-width chars, while the voiced
			// and semi-voiced cases further down return two chars, the plain half-width kana
			// followed by a half-width mark, e.g. 0x30ac gives 'ｶ' then 'ﾞ'.
			return "ｧ";
		case (char) 0x30a2:
			return "ｱ";
		case (char) 0x30a3:
			return "ｨ";
		case (char) 0x30a4:
			return "ｲ";
		case (char) 0x30a5:
			return "ｩ";
		case (char) 0x30a6:
			return "ｳ";
		case (char) 0x30a7:
			return "ｪ";
		case (char) 0x30a8:
			return "ｴ";
		case (char) 0x30a9:
			return "ｫ";
		case (char) 0x30aa:
			return "ｵ";
		case (char) 0x30ab:
			return "ｶ";
		case (char) 0x30ad:
			return "ｷ";
		case (char) 0x30af:
			return "ｸ";
		case (char) 0x30b1:
			return "ｹ";
		case (char) 0x30b3:
			return "ｺ";
		case (char) 0x30b5:
			return "ｻ";
		case (char) 0x30b7:
			return "ｼ";
		case (char) 0x30b9:
			return "ｽ";
		case (char) 0x30bb:
			return "ｾ";
		case (char) 0x30bd:
			return "ｿ";
		case (char) 0x30bf:
			return "ﾀ";
		case (char) 0x30c1:
			return "ﾁ";
		case (char) 0x30c3:
			return "ｯ";
		case (char) 0x30c4:
			return "ﾂ";
		case (char) 0x30c6:
			return "ﾃ";
		case (char) 0x30c8:
			return "ﾄ";
		case (char) 0x30ca:
			return "ﾅ";
		case (char) 0x30cb:
			return "ﾆ";
		case (char) 0x30cc:
			return "ﾇ";
		case (char) 0x30cd:
			return "ﾈ";
		case (char) 0x30ce:
			return "ﾉ";
		case (char) 0x30cf:
			return "ﾊ";
		case (char) 0x30d2:
			return "ﾋ";
		case (char) 0x30d5:
			return "ﾌ";
		case (char) 0x30d8:
			return "ﾍ";
		case (char) 0x30db:
			return "ﾎ";
		case (char) 0x30de:
			return "ﾏ";
		case (char) 0x30df:
			return "ﾐ";
		case (char) 0x30e0:
			return "ﾑ";
		case (char) 0x30e1:
			return "ﾒ";
		case (char) 0x30e2:
			return "ﾓ";
		case (char) 0x30e3:
			return "ｬ";
		case (char) 0x30e4:
			return "ﾔ";
		case (char) 0x30e5:
			return "ｭ";
		case (char) 0x30e6:
			return "ﾕ";
		case (char) 0x30e7:
			return "ｮ";
		case (char) 0x30e8:
			return "ﾖ";
		case (char) 0x30e9:
			return "ﾗ";
		case (char) 0x30ea:
			return "ﾘ";
		case (char) 0x30eb:
			return "ﾙ";
		case (char) 0x30ec:
			return "ﾚ";
		case (char) 0x30ed:
			return "ﾛ";
		case (char) 0x30ef:
			return "ﾜ";
		case (char) 0x30f2:
			return "ｦ";
		case (char) 0x30f3:
			return "ﾝ";
		case (char) 0x30fb:
			return "･";
		case (char) 0x30fc:
			return "ｰ";
		case (char) 0x30f4:
			// This case uses the same two-char form as the voiced cases below, 'ｳ' plus the voiced
			// mark; convertKHZ turns that pair back into 0x30f4 when it sees 'ｳ' followed by the
			// mark.
			return "ｳﾞ";
		case (char) 0x30ac:
			return "ｶﾞ";
		case (char) 0x30ae:
			return "ｷﾞ";
		case (char) 0x30b0:
			return "ｸﾞ";
		case (char) 0x30b2:
			return "ｹﾞ";
		case (char) 0x30b4:
			return "ｺﾞ";
		case (char) 0x30b6:
			return "ｻﾞ";
		case (char) 0x30b8:
			return "ｼﾞ";
		case (char) 0x30ba:
			return "ｽﾞ";
		case (char) 0x30bc:
			return "ｾﾞ";
		case (char) 0x30be:
			return "ｿﾞ";
		case (char) 0x30c0:
			return "ﾀﾞ";
		case (char) 0x30c2:
			return "ﾁﾞ";
		case (char) 0x30c5:
			return "ﾂﾞ";
		case (char) 0x30c7:
			return "ﾃﾞ";
		case (char) 0x30c9:
			return "ﾄﾞ";
		case (char) 0x30d0:
			return "ﾊﾞ";
		case (char) 0x30d3:
			return "ﾋﾞ";
		case (char) 0x30d6:
			return "ﾌﾞ";
		case (char) 0x30d9:
			return "ﾍﾞ";
		case (char) 0x30dc:
			return "ﾎﾞ";
		case (char) 0x30d1:
			return "ﾊﾟ";
		case (char) 0x30d4:
			return "ﾋﾟ";
		case (char) 0x30d7:
			return "ﾌﾟ";
		case (char) 0x30da:
			return "ﾍﾟ";
		case (char) 0x30dd:
			return "ﾎﾟ";
		// 全角スペース.
		case 0x3000:
			// The full-width space becomes '&nbsp;' only when escape is set; otherwise it is a
			// plain ASCII space.
			return escape ? "&nbsp;" : " ";
		// 句読点・カギカッコ.
		case 0x3002:
			// The full stop, comma and corner brackets map to their half-width forms whatever
			// escape says.
			return "｡";
		case 0x300C:
			return "｢";
		case 0x300D:
			return "｣";
		case 0x3001:
			return "､";
		// 引用符.
		case 0x201D:
			// Only this quote case depends on escape; the two cases below map to an apostrophe and
			// a backtick in either mode.
			return escape ? "&quot;" : "\"";
		case 0x2019:
			return "'";
		case 0x2018:
			return "`";
		}
		// Any char without a case, such as ASCII, kanji, hiragana or text that is already
		// half-width, comes back unchanged as a one-char string.
		return new String(new char[] { code });
	}

	// 全カナから半カナに置き換え.
	private static final String convertKZH(final String str, final int index) {
		// Reads the char itself; the index is used again only for the fall-through substring.
		final char code = str.charAt(index);
		// Same katakana table as convertZenToHan, including the two-char output for voiced and
		// semi-voiced kana, but with no digits, letters, symbols, spaces, punctuation or 0x30fb,
		// so all of those pass through.
		switch (code) {
		case (char) 0x30a1:
			return "ｧ";
		case (char) 0x30a2:
			return "ｱ";
		case (char) 0x30a3:
			return "ｨ";
		case (char) 0x30a4:
			return "ｲ";
		case (char) 0x30a5:
			return "ｩ";
		case (char) 0x30a6:
			return "ｳ";
		case (char) 0x30a7:
			return "ｪ";
		case (char) 0x30a8:
			return "ｴ";
		case (char) 0x30a9:
			return "ｫ";
		case (char) 0x30aa:
			return "ｵ";
		case (char) 0x30ab:
			return "ｶ";
		case (char) 0x30ad:
			return "ｷ";
		case (char) 0x30af:
			return "ｸ";
		case (char) 0x30b1:
			return "ｹ";
		case (char) 0x30b3:
			return "ｺ";
		case (char) 0x30b5:
			return "ｻ";
		case (char) 0x30b7:
			return "ｼ";
		case (char) 0x30b9:
			return "ｽ";
		case (char) 0x30bb:
			return "ｾ";
		case (char) 0x30bd:
			return "ｿ";
		case (char) 0x30bf:
			return "ﾀ";
		case (char) 0x30c1:
			return "ﾁ";
		case (char) 0x30c3:
			return "ｯ";
		case (char) 0x30c4:
			return "ﾂ";
		case (char) 0x30c6:
			return "ﾃ";
		case (char) 0x30c8:
			return "ﾄ";
		case (char) 0x30ca:
			return "ﾅ";
		case (char) 0x30cb:
			return "ﾆ";
		case (char) 0x30cc:
			return "ﾇ";
		case (char) 0x30cd:
			return "ﾈ";
		case (char) 0x30ce:
			return "ﾉ";
		case (char) 0x30cf:
			return "ﾊ";
		case (char) 0x30d2:
			return "ﾋ";
		case (char) 0x30d5:
			return "ﾌ";
		case (char) 0x30d8:
			return "ﾍ";
		case (char) 0x30db:
			return "ﾎ";
		case (char) 0x30de:
			return "ﾏ";
		case (char) 0x30df:
			return "ﾐ";
		case (char) 0x30e0:
			return "ﾑ";
		case (char) 0x30e1:
			return "ﾒ";
		case (char) 0x30e2:
			return "ﾓ";
		case (char) 0x30e3:
			return "ｬ";
		case (char) 0x30e4:
			return "ﾔ";
		case (char) 0x30e5:
			return "ｭ";
		case (char) 0x30e6:
			return "ﾕ";
		case (char) 0x30e7:
			return "ｮ";
		case (char) 0x30e8:
			return "ﾖ";
		case (char) 0x30e9:
			return "ﾗ";
		case (char) 0x30ea:
			return "ﾘ";
		case (char) 0x30eb:
			return "ﾙ";
		case (char) 0x30ec:
			return "ﾚ";
		case (char) 0x30ed:
			return "ﾛ";
		case (char) 0x30ef:
			return "ﾜ";
		case (char) 0x30f2:
			return "ｦ";
		case (char) 0x30f3:
			return "ﾝ";
		case (char) 0x30fc:
			return "ｰ";
		case (char) 0x30f4:
			return "ｳﾞ";
		case (char) 0x30ac:
			return "ｶﾞ";
		case (char) 0x30ae:
			return "ｷﾞ";
		case (char) 0x30b0:
			return "ｸﾞ";
		case (char) 0x30b2:
			return "ｹﾞ";
		case (char) 0x30b4:
			return "ｺﾞ";
		case (char) 0x30b6:
			return "ｻﾞ";
		case (char) 0x30b8:
			return "ｼﾞ";
		case (char) 0x30ba:
			return "ｽﾞ";
		case (char) 0x30bc:
			return "ｾﾞ";
		case (char) 0x30be:
			return "ｿﾞ";
		case (char) 0x30c0:
			return "ﾀﾞ";
		case (char) 0x30c2:
			return "ﾁﾞ";
		case (char) 0x30c5:
			return "ﾂﾞ";
		case (char) 0x30c7:
			return "ﾃﾞ";
		case (char) 0x30c9:
			return "ﾄﾞ";
		case (char) 0x30d0:
			return "ﾊﾞ";
		case (char) 0x30d3:
			return "ﾋﾞ";
		case (char) 0x30d6:
			return "ﾌﾞ";
		case (char) 0x30d9:
			return "ﾍﾞ";
		case (char) 0x30dc:
			return "ﾎﾞ";
		case (char) 0x30d1:
			return "ﾊﾟ";
		case (char) 0x30d4:
			return "ﾋﾟ";
		case (char) 0x30d7:
			return "ﾌﾟ";
		case (char) 0x30da:
			return "ﾍﾟ";
		case (char) 0x30dd:
			return "ﾎﾟ";
		}
		// Unmatched chars are returned as a one-char substring of the input, so 'A' or a
		// full-width digit stays as it was.
		return str.substring(index, index + 1);
	}

	// 半カナから全カナ変換.
	private static final int convertKHZ(final char[] out, final String str, final int index) {
		// Converts the half-width char at index into full-width form in out[0] and returns 0 or 1,
		// the count of following input chars it absorbed; the caller adds that to its index.
		final char code = str.charAt(index);
		// When index is the last position there is no next char to read, so this branch maps each
		// kana alone and always returns 0; it also keeps charAt(index + 1) below from running past
		// the end. A trailing 'ｶ' therefore becomes its plain full-width kana.
		if (index + 1 >= str.length()) {
			switch (code) {
			case (char) 0xff67:
				out[0] = (char) 0x30a1;
				return 0;
			case (char) 0xff71:
				out[0] = (char) 0x30a2;
				return 0;
			case (char) 0xff68:
				out[0] = (char) 0x30a3;
				return 0;
			case (char) 0xff72:
				out[0] = (char) 0x30a4;
				return 0;
			case (char) 0xff69:
				out[0] = (char) 0x30a5;
				return 0;
			case (char) 0xff73:
				out[0] = (char) 0x30a6;
				return 0;
			case (char) 0xff6a:
				out[0] = (char) 0x30a7;
				return 0;
			case (char) 0xff74:
				out[0] = (char) 0x30a8;
				return 0;
			case (char) 0xff6b:
				out[0] = (char) 0x30a9;
				return 0;
			case (char) 0xff75:
				out[0] = (char) 0x30aa;
				return 0;
			case (char) 0xff76:
				out[0] = (char) 0x30ab;
				return 0;
			case (char) 0xff77:
				out[0] = (char) 0x30ad;
				return 0;
			case (char) 0xff78:
				out[0] = (char) 0x30af;
				return 0;
			case (char) 0xff79:
				out[0] = (char) 0x30b1;
				return 0;
			case (char) 0xff7a:
				out[0] = (char) 0x30b3;
				return 0;
			case (char) 0xff7b:
				out[0] = (char) 0x30b5;
				return 0;
			case (char) 0xff7c:
				out[0] = (char) 0x30b7;
				return 0;
			case (char) 0xff7d:
				out[0] = (char) 0x30b9;
				return 0;
			case (char) 0xff7e:
				out[0] = (char) 0x30bb;
				return 0;
			case (char) 0xff7f:
				out[0] = (char) 0x30bd;
				return 0;
			case (char) 0xff80:
				out[0] = (char) 0x30bf;
				return 0;
			case (char) 0xff81:
				out[0] = (char) 0x30c1;
				return 0;
			case (char) 0xff6f:
				out[0] = (char) 0x30c3;
				return 0;
			case (char) 0xff82:
				out[0] = (char) 0x30c4;
				return 0;
			case (char) 0xff83:
				out[0] = (char) 0x30c6;
				return 0;
			case (char) 0xff84:
				out[0] = (char) 0x30c8;
				return 0;
			case (char) 0xff85:
				out[0] = (char) 0x30ca;
				return 0;
			case (char) 0xff86:
				out[0] = (char) 0x30cb;
				return 0;
			case (char) 0xff87:
				out[0] = (char) 0x30cc;
				return 0;
			case (char) 0xff88:
				out[0] = (char) 0x30cd;
				return 0;
			case (char) 0xff89:
				out[0] = (char) 0x30ce;
				return 0;
			case (char) 0xff8a:
				out[0] = (char) 0x30cf;
				return 0;
			case (char) 0xff8b:
				out[0] = (char) 0x30d2;
				return 0;
			case (char) 0xff8c:
				out[0] = (char) 0x30d5;
				return 0;
			case (char) 0xff8d:
				out[0] = (char) 0x30d8;
				return 0;
			case (char) 0xff8e:
				out[0] = (char) 0x30db;
				return 0;
			case (char) 0xff8f:
				out[0] = (char) 0x30de;
				return 0;
			case (char) 0xff90:
				out[0] = (char) 0x30df;
				return 0;
			case (char) 0xff91:
				out[0] = (char) 0x30e0;
				return 0;
			case (char) 0xff92:
				out[0] = (char) 0x30e1;
				return 0;
			case (char) 0xff93:
				out[0] = (char) 0x30e2;
				return 0;
			case (char) 0xff94:
				out[0] = (char) 0x30e4;
				return 0;
			case (char) 0xff95:
				out[0] = (char) 0x30e6;
				return 0;
			case (char) 0xff96:
				out[0] = (char) 0x30e8;
				return 0;
			case (char) 0xff97:
				out[0] = (char) 0x30e9;
				return 0;
			case (char) 0xff98:
				out[0] = (char) 0x30ea;
				return 0;
			case (char) 0xff99:
				out[0] = (char) 0x30eb;
				return 0;
			case (char) 0xff9a:
				out[0] = (char) 0x30ec;
				return 0;
			case (char) 0xff9b:
				out[0] = (char) 0x30ed;
				return 0;
			case (char) 0xff9c:
				out[0] = (char) 0x30ef;
				return 0;
			case (char) 0xff66:
				out[0] = (char) 0x30f2;
				return 0;
			case (char) 0xff6d:
				out[0] = (char) 0x30e5;
				return 0;
			case (char) 0xff6e:
				out[0] = (char) 0x30e7;
				return 0;
			case (char) 0xff6c:
				out[0] = (char) 0x30e3;
				return 0;
			case (char) 0xff9e:
				// A sound mark with no kana in front of it is written as the same half-width mark,
				// unchanged.
				out[0] = (char) 0xff9e;
				return 0;
			case (char) 0xff9f:
				out[0] = (char) 0xff9f;
				return 0;
			case (char) 0xff9d:
				out[0] = (char) 0x30f3;
				return 0;
			case (char) 0xff70:
				out[0] = (char) 0x30fc;
				return 0;
			default:
				// Chars with no case are copied as they are.
				out[0] = code;
				return 0;
			}
		}
		// 次の文字が濁点(1)か半濁点(2)かを判別.
		final int type;
		// The next char only decides the mark type here; it is consumed only when a case below
		// returns 1.
		final char code2 = str.charAt(index + 1);
		if (code2 == (char) 0xff9e) {
			type = 1;
		} else if (code2 == (char) 0xff9f) {
			type = 2;
		} else {
			type = 0;
		}
		// Only the cases 0xff76 to 0xff84, 0xff8a to 0xff8e and 0xff73 look at type, and only
		// 0xff8a to 0xff8e also accept type 2. Every other kana, or type 0, writes the plain kana
		// and returns 0, so the next char gets its own step.
		switch (code) {
		case (char) 0xff67:
			out[0] = (char) 0x30a1;
			return 0;
		case (char) 0xff71:
			out[0] = (char) 0x30a2;
			return 0;
		case (char) 0xff68:
			out[0] = (char) 0x30a3;
			return 0;
		case (char) 0xff72:
			out[0] = (char) 0x30a4;
			return 0;
		case (char) 0xff69:
			out[0] = (char) 0x30a5;
			return 0;
		case (char) 0xff6a:
			out[0] = (char) 0x30a7;
			return 0;
		case (char) 0xff74:
			out[0] = (char) 0x30a8;
			return 0;
		case (char) 0xff6b:
			out[0] = (char) 0x30a9;
			return 0;
		case (char) 0xff75:
			out[0] = (char) 0x30aa;
			return 0;
		case (char) 0xff76:
			// Example: 'ｶ' followed by the voiced mark gives type 1, so out[0] gets 0x30ac and 1
			// is returned and the caller skips the mark; 'ｶ' followed by 'ﾊ' gives type 0 and the
			// plain kana.
			if (type == 1) {
				out[0] = (char) 0x30ac;
				return 1;
			}
			out[0] = (char) 0x30ab;
			return 0;
		case (char) 0xff77:
			if (type == 1) {
				out[0] = (char) 0x30ae;
				return 1;
			}
			out[0] = (char) 0x30ad;
			return 0;
		case (char) 0xff78:
			if (type == 1) {
				out[0] = (char) 0x30b0;
				return 1;
			}
			out[0] = (char) 0x30af;
			return 0;
		case (char) 0xff79:
			if (type == 1) {
				out[0] = (char) 0x30b2;
				return 1;
			}
			out[0] = (char) 0x30b1;
			return 0;
		case (char) 0xff7a:
			if (type == 1) {
				out[0] = (char) 0x30b4;
				return 1;
			}
			out[0] = (char) 0x30b3;
			return 0;
		case (char) 0xff7b:
			if (type == 1) {
				out[0] = (char) 0x30b6;
				return 1;
			}
			out[0] = (char) 0x30b5;
			return 0;
		case (char) 0xff7c:
			if (type == 1) {
				out[0] = (char) 0x30b8;
				return 1;
			}
			out[0] = (char) 0x30b7;
			return 0;
		case (char) 0xff7d:
			if (type == 1) {
				out[0] = (char) 0x30ba;
				return 1;
			}
			out[0] = (char) 0x30b9;
			return 0;
		case (char) 0xff7e:
			if (type == 1) {
				out[0] = (char) 0x30bc;
				return 1;
			}
			out[0] = (char) 0x30bb;
			return 0;
		case (char) 0xff7f:
			if (type == 1) {
				out[0] = (char) 0x30be;
				return 1;
			}
			out[0] = (char) 0x30bd;
			return 0;
		case (char) 0xff80:
			if (type == 1) {
				out[0] = (char) 0x30c0;
				return 1;
			}
			out[0] = (char) 0x30bf;
			return 0;
		case (char) 0xff81:
			if (type == 1) {
				out[0] = (char) 0x30c2;
				return 1;
			}
			out[0] = (char) 0x30c1;
			return 0;
		case (char) 0xff6f:
			out[0] = (char) 0x30c3;
			return 0;
		case (char) 0xff82:
			if (type == 1) {
				out[0] = (char) 0x30c5;
				return 1;
			}
			out[0] = (char) 0x30c4;
			return 0;
		case (char) 0xff83:
			if (type == 1) {
				out[0] = (char) 0x30c7;
				return 1;
			}
			out[0] = (char) 0x30c6;
			return 0;
		case (char) 0xff84:
			if (type == 1) {
				out[0] = (char) 0x30c9;
				return 1;
			}
			out[0] = (char) 0x30c8;
			return 0;
		// Kana from here to the end of the switch ignore type, so a mark after one of them is left
		// for the next step, where it is written as the half-width mark itself.
		case (char) 0xff85:
			out[0] = (char) 0x30ca;
			return 0;
		case (char) 0xff86:
			out[0] = (char) 0x30cb;
			return 0;
		case (char) 0xff87:
			out[0] = (char) 0x30cc;
			return 0;
		case (char) 0xff88:
			out[0] = (char) 0x30cd;
			return 0;
		case (char) 0xff89:
			out[0] = (char) 0x30ce;
			return 0;
		case (char) 0xff8a:
			// These five cases accept both marks: type 1 picks the voiced form, type 2 the
			// semi-voiced form, and either consumes the mark. For example, 'ﾊ' then 'ﾟ' gives the
			// single char 0x30d1 and returns 1.
			if (type == 1) {
				out[0] = (char) 0x30d0;
				return 1;
			} else if (type == 2) {
				out[0] = (char) 0x30d1;
				return 1;
			}
			out[0] = (char) 0x30cf;
			return 0;
		case (char) 0xff8b:
			if (type == 1) {
				out[0] = (char) 0x30d3;
				return 1;
			} else if (type == 2) {
				out[0] = (char) 0x30d4;
				return 1;
			}
			out[0] = (char) 0x30d2;
			return 0;
		case (char) 0xff8c:
			if (type == 1) {
				out[0] = (char) 0x30d6;
				return 1;
			} else if (type == 2) {
				out[0] = (char) 0x30d7;
				return 1;
			}
			out[0] = (char) 0x30d5;
			return 0;
		case (char) 0xff8d:
			if (type == 1) {
				out[0] = (char) 0x30d9;
				return 1;
			} else if (type == 2) {
				out[0] = (char) 0x30da;
				return 1;
			}
			out[0] = (char) 0x30d8;
			return 0;
		case (char) 0xff8e:
			if (type == 1) {
				out[0] = (char) 0x30dc;
				return 1;
			} else if (type == 2) {
				out[0] = (char) 0x30dd;
				return 1;
			}
			out[0] = (char) 0x30db;
			return 0;
		case (char) 0xff8f:
			out[0] = (char) 0x30de;
			return 0;
		case (char) 0xff90:
			out[0] = (char) 0x30df;
			return 0;
		case (char) 0xff91:
			out[0] = (char) 0x30e0;
			return 0;
		case (char) 0xff92:
			out[0] = (char) 0x30e1;
			return 0;
		case (char) 0xff93:
			out[0] = (char) 0x30e2;
			return 0;
		case (char) 0xff6c:
			out[0] = (char) 0x30e3;
			return 0;
		case (char) 0xff94:
			out[0] = (char) 0x30e4;
			return 0;
		case (char) 0xff6d:
			out[0] = (char) 0x30e5;
			return 0;
		case (char) 0xff95:
			out[0] = (char) 0x30e6;
			return 0;
		case (char) 0xff6e:
			out[0] = (char) 0x30e7;
			return 0;
		case (char) 0xff96:
			out[0] = (char) 0x30e8;
			return 0;
		case (char) 0xff97:
			out[0] = (char) 0x30e9;
			return 0;
		case (char) 0xff98:
			out[0] = (char) 0x30ea;
			return 0;
		case (char) 0xff99:
			out[0] = (char) 0x30eb;
			return 0;
		case (char) 0xff66:
			out[0] = (char) 0x30f2;
			return 0;
		case (char) 0xff9c:
			out[0] = (char) 0x30ef;
			return 0;
		case (char) 0xff9d:
			out[0] = (char) 0x30f3;
			return 0;
		case (char) 0xff73:
			// 'ｳ' with the voiced mark becomes the single char 0x30f4, the reverse of the two-char
			// output of convertZenToHan and convertKZH.
			if (type == 1) {
				out[0] = (char) 0x30f4;
				return 1;
			}
			out[0] = (char) 0x30a6;
			return 0;
		case (char) 0xff70:
			out[0] = (char) 0x30fc;
			return 0;
		case (char) 0xff9a:
			out[0] = (char) 0x30ec;
			return 0;
		case (char) 0xff9b:
			out[0] = (char) 0x30ed;
			return 0;
		case (char) 0xff9e:
			// A mark not absorbed by the char before it, for example a second mark in a row or one
			// after a non-kana char, stays half-width.
			out[0] = (char) 0xff9e;
			return 0;
		case (char) 0xff9f:
			out[0] = (char) 0xff9f;
			return 0;
		default:
			// Any other char, including ASCII and full-width text, passes through unchanged.
			out[0] = code;
			return 0;
		}
	}
}
