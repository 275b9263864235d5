package org.seltanex.util;

/**
 * 全角カナと半角カナの相互変換.
 */
public class KanaZenToHan {

	/**
	 * 引数の文字列から、全角or半角のカナ変換を実行.
	 *
	 * @param mode
	 *            引数のモード:真を設定した場合、全角カナ→半角カナ変換が行われます.
	 * @param string
	 *            引数の文字列を設定します.
	 * @return String 変換結果が返されます.
	 */
	public static final String convert(boolean mode, String string) {
		int len, i;
		boolean[] p1 = null;
		String one = null;
		StringBuilder buf = null;

		// A null string yields null and an empty one yields "", so only non-empty input reaches
		// the loop.
		if (string != null && (len = string.length()) > 0) {
			// A one-element array lets hanToZen report that it consumed the next character. It
			// starts false and is set only on the half-to-full path.
			p1 = new boolean[1];
			p1[0] = false;
			buf = new StringBuilder();
			for (i = 0; i < len; i++) {
				if (p1[0] == true) {
					p1[0] = false;
				} else if (mode) {
					// zenToHan never touches p1, so in this direction every position is visited
					// and one character may become two in the output.
					one = zenToHan(string, i);
					if (one == null) {
						buf.append(string.charAt(i));
					} else {
						buf.append(one);
					}
				} else {
					// hanToZen clears p1 on entry and sets it only when it returns a folded
					// character, so the output can be shorter than the input.
					one = hanToZen(p1, string, i);
					if (one == null) {
						buf.append(string.charAt(i));
					} else {
						buf.append(one);
					}
				}
			}
			return buf.toString();
		} else if (string != null) {
			return "";
		}
		return null;
	}

	/**
	 * 全角カナから半角カナに変換.
	 *
	 * @param string
	 *            引数の文字列を設定します.
	 * @param no
	 *            変換対象の位置を設定します.
	 * @return String 変換結果が返されます.
	 */
	private static final String zenToHan(String string, int no) {
		// The catch turns any failure into the null result, which convert reads as copy unchanged.
		try {
			char c = string.charAt(no);
			switch (c) {
			case 0x30a1:
				return "\uff67";
			case 0x30a2:
				return "\uff71";
			case 0x30a3:
				return "\uff68";
			case 0x30a4:
				return "\uff72";
			case 0x30a5:
				return "\uff69";
			case 0x30a6:
				return "\uff73";
			case 0x30a7:
				return "\uff6a";
			case 0x30a8:
				return "\uff74";
			case 0x30a9:
				return "\uff6b";
			case 0x30aa:
				return "\uff75";
			case 0x30ab:
				return "\uff76";
			case 0x30ac:
				return "\uff76\uff9e";
			case 0x30ad:
				return "\uff77";
			case 0x30ae:
				return "\uff77\uff9e";
			case 0x30af:
				return "\uff78";
			case 0x30b0:
				return "\uff78\uff9e";
			case 0x30b1:
				return "\uff79";
			case 0x30b2:
				return "\uff79\uff9e";
			case 0x30b3:
				return "\uff7a";
			case 0x30b4:
				return "\uff7a\uff9e";
			case 0x30b5:
				return "\uff7b";
			case 0x30b6:
				return "\uff7b\uff9e";
			case 0x30b7:
				return "\uff7c";
			case 0x30b8:
				return "\uff7c\uff9e";
			case 0x30b9:
				return "\uff7d";
			case 0x30ba:
				return "\uff7d\uff9e";
			case 0x30bb:
				return "\uff7e";
			case 0x30bc:
				return "\uff7e\uff9e";
			case 0x30bd:
				return "\uff7f";
			case 0x30be:
				return "\uff7f\uff9e";
			case 0x30bf:
				return "\uff80";
			case 0x30c0:
				return "\uff80\uff9e";
			case 0x30c1:
				return "\uff81";
			case 0x30c2:
				return "\uff81\uff9e";
			case 0x30c3:
				return "\uff6f";
			case 0x30c4:
				return "\uff82";
			case 0x30c5:
				return "\uff82\uff9e";
			case 0x30c6:
				return "\uff83";
			case 0x30c7:
				return "\uff83\uff9e";
			case 0x30c8:
				return "\uff84";
			case 0x30c9:
				return "\uff84\uff9e";
			case 0x30ca:
				return "\uff85";
			case 0x30cb:
				return "\uff86";
			case 0x30cc:
				return "\uff87";
			case 0x30cd:
				return "\uff88";
			case 0x30ce:
				return "\uff89";
			case 0x30cf:
				return "\uff8a";
			case 0x30d0:
				return "\uff8a\uff9e";
			case 0x30d1:
				return "\uff8a\uff9f";
			case 0x30d2:
				return "\uff8b";
			case 0x30d3:
				return "\uff8b\uff9e";
			case 0x30d4:
				return "\uff8b\uff9f";
			case 0x30d5:
				return "\uff8c";
			case 0x30d6:
				return "\uff8c\uff9e";
			case 0x30d7:
				return "\uff8c\uff9f";
			case 0x30d8:
				return "\uff8d";
			case 0x30d9:
				return "\uff8d\uff9e";
			case 0x30da:
				return "\uff8d\uff9f";
			case 0x30db:
				return "\uff8e";
			case 0x30dc:
				return "\uff8e\uff9e";
			case 0x30dd:
				return "\uff8e\uff9f";
			case 0x30de:
				return "\uff8f";
			case 0x30df:
				return "\uff90";
			case 0x30e0:
				return "\uff91";
			case 0x30e1:
				return "\uff92";
			case 0x30e2:
				return "\uff93";
			case 0x30e3:
				return "\uff6c";
			case 0x30e4:
				return "\uff94";
			case 0x30e5:
				return "\uff6d";
			case 0x30e6:
				return "\uff95";
			case 0x30e7:
				return "\uff6e";
			case 0x30e8:
				return "\uff96";
			case 0x30e9:
				return "\uff97";
			case 0x30ea:
				return "\uff98";
			case 0x30eb:
				return "\uff99";
			case 0x30ec:
				return "\uff9a";
			case 0x30ed:
				return "\uff9b";
			case 0x30ef:
				return "\uff9c";
			case 0x30f2:
				return "\uff66";
			case 0x30f3:
				return "\uff9d";
			case 0x30f4:
				return "\uff73\uff9e";
			case 0x30fc:
				return "\uff70";
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 半角カナから全角カナに変換.
	 *
	 * @param funcFlag
	 *            次の濁点・半濁点を含めて変換した場合に真が設定されます.
	 * @param string
	 *            引数の文字列を設定します.
	 * @param no
	 *            変換対象の位置を設定します.
	 * @return String 変換結果が返されます.
	 */
	private static final String hanToZen(boolean[] funcFlag, String string, int no) {
		char c1D, c1U;
		char c;
		// Cleared first so a true left from an earlier position can never make convert skip a
		// character.
		funcFlag[0] = false;
		try {
			c = string.charAt(no);
			// When this is the last character there is no following mark to inspect. Only
			// single-character mappings are used here and funcFlag stays false.
			if (no + 1 >= string.length()) {
				switch (c) {
				case 0xff71:
					return "\u30a2";
				case 0xff72:
					return "\u30a4";
				case 0xff73:
					return "\u30a6";
				case 0xff74:
					return "\u30a8";
				case 0xff75:
					return "\u30aa";
				case 0xff76:
					return "\u30ab";
				case 0xff77:
					return "\u30ad";
				case 0xff78:
					return "\u30af";
				case 0xff79:
					return "\u30b1";
				case 0xff7a:
					return "\u30b3";
				case 0xff7b:
					return "\u30b5";
				case 0xff7c:
					return "\u30b7";
				case 0xff7d:
					return "\u30b9";
				case 0xff7e:
					return "\u30bb";
				case 0xff7f:
					return "\u30bd";
				case 0xff80:
					return "\u30bf";
				case 0xff81:
					return "\u30c1";
				case 0xff82:
					return "\u30c4";
				case 0xff83:
					return "\u30c6";
				case 0xff84:
					return "\u30c8";
				case 0xff85:
					return "\u30ca";
				case 0xff86:
					return "\u30cb";
				case 0xff87:
					return "\u30cc";
				case 0xff88:
					return "\u30cd";
				case 0xff89:
					return "\u30ce";
				case 0xff8a:
					return "\u30cf";
				case 0xff8b:
					return "\u30d2";
				case 0xff8c:
					return "\u30d5";
				case 0xff8d:
					return "\u30d8";
				case 0xff8e:
					return "\u30db";
				case 0xff8f:
					return "\u30de";
				case 0xff90:
					return "\u30df";
				case 0xff91:
					return "\u30e0";
				case 0xff92:
					return "\u30e1";
				case 0xff93:
					return "\u30e2";
				case 0xff94:
					return "\u30e4";
				case 0xff95:
					return "\u30e6";
				case 0xff96:
					return "\u30e8";
				case 0xff97:
					return "\u30e9";
				case 0xff98:
					return "\u30ea";
				case 0xff99:
					return "\u30eb";
				case 0xff9a:
					return "\u30ec";
				case 0xff9b:
					return "\u30ed";
				case 0xff9c:
					return "\u30ef";
				case 0xff9d:
					return "\u30f3";
				case 0xff70:
					return "\u30fc";
				case 0xff66:
					return "\u30f2";
				case 0xff67:
					return "\u30a1";
				case 0xff68:
					return "\u30a3";
				case 0xff69:
					return "\u30a5";
				case 0xff6a:
					return "\u30a7";
				case 0xff6b:
					return "\u30a9";
				case 0xff6c:
					return "\u30e3";
				case 0xff6d:
					return "\u30e5";
				case 0xff6e:
					return "\u30e7";
				case 0xff6f:
					return "\u30c3";
				}
			} else {
				c1D = '\uff9e';
				c1U = '\uff9f';
				int type = 0;
				char c1 = string.charAt(no + 1);
				if(c1 == c1D) {
					type = 1;
				} else if(c1 == c1U) {
					type = 2;
				}
				switch (c) {
				case 0xFF74:
					return "\u30a8";
				case 0xFF75:
					return "\u30aa";
				case 0xFF89:
					return "\u30ce";
				case 0xFF85:
					return "\u30ca";
				case 0xFF86:
					return "\u30cb";
				case 0xFF87:
					return "\u30cc";
				case 0xFF88:
					return "\u30cd";
				case 0xFF8F:
					return "\u30de";
				case 0xFF90:
					return "\u30df";
				case 0xFF91:
					return "\u30e0";
				case 0xFF92:
					return "\u30e1";
				case 0xFF93:
					return "\u30e2";
				case 0xFF94:
					return "\u30e4";
				case 0xFF96:
					return "\u30e8";
				case 0xFF97:
					return "\u30e9";
				case 0xFF98:
					return "\u30ea";
				case 0xFF99:
					return "\u30eb";
				case 0xFF9D:
					return "\u30f3";
				case 0xFF95:
					return "\u30e6";
				case 0xFF9B:
					return "\u30ed";
				case 0xFF9C:
					return "\u30ef";
				case 0xFF9A:
					return "\u30ec";
				case 0xFF80:
					if(type == 1) {
						funcFlag[0] = true;
						return "\u30c0";
					}
					return "\u30bf";
				case 0xFF6D:
					return "\u30e5";
				case 0xFF6E:
					return "\u30e7";
				case 0xFF6C:
					return "\u30e3";
				case 0xFF70:
					return "\u30fc";
				}
				switch (c) {
				case 0xFF8A:
					if(type == 1) {
						funcFlag[0] = true;
						return "\u30d0";
					}
					if(type == 2) {
						funcFlag[0] = true;
						return "\u30d1";
					}
					return "\u30cf";
				case 0xFF8B:
					if(type == 1) {
						funcFlag[0] = true;
						return "\u30d3";
					}
					if(type == 2) {
						funcFlag[0] = true;
						return "\u30d4";
					}
					return "\u30d2";
				case 0xFF8C:
					if(type == 1) {
						funcFlag[0] = true;
						return "\u30d6";
					}
					if(type == 2) {
						funcFlag[0] = true;
						return "\u30d7";
					}
					return "\u30d5";
				case 0xFF8D:
					if(type == 1) {
						funcFlag[0] = true;
						return "\u30d9";
					}
					if(type == 2) {
						funcFlag[0] = true;
						return "\u30da";
					}
					return "\u30d8";
				case 0xFF8E:
					if(type == 1) {
						funcFlag[0] = true;
						return "\u30dc";
					}
					if(type == 2) {
						funcFlag[0] = true;
						return "\u30dd";
					}
					return "\u30db";
				}
				if(type == 1) {
					switch (c) {
					case 0xFF76:
						funcFlag[0] = true;
						return "\u30ac";
					case 0xFF77:
						funcFlag[0] = true;
						return "\u30ae";
					case 0xFF78:
						funcFlag[0] = true;
						return "\u30b0";
					case 0xFF79:
						funcFlag[0] = true;
						return "\u30b2";
					case 0xFF7A:
						funcFlag[0] = true;
						return "\u30b4";
					case 0xFF7B:
						funcFlag[0] = true;
						return "\u30b6";
					case 0xFF7C:
						funcFlag[0] = true;
						return "\u30b8";
					case 0xFF7D:
						funcFlag[0] = true;
						return "\u30ba";
					case 0xFF7E:
						funcFlag[0] = true;
						return "\u30bc";
					case 0xFF7F:
						funcFlag[0] = true;
						return "\u30be";
					case 0xFF73:
						funcFlag[0] = true;
						return "\u30f4";
					case 0xFF81:
						funcFlag[0] = true;
						return "\u30c2";
					case 0xFF84:
						funcFlag[0] = true;
						return "\u30c9";
					case 0xFF83:
						funcFlag[0] = true;
						return "\u30c7";
					case 0xFF82:
						funcFlag[0] = true;
						return "\u30c5";
					}
				}
				// Fallback when no fold applied: the plain full-width form is returned and
				// funcFlag is left false.
				switch (c) {
				case 0xFF71:
					return "\u30a2";
				case 0xFF72:
					return "\u30a4";
				case 0xFF73:
					return "\u30a6";
				case 0xFF76:
					return "\u30ab";
				case 0xFF77:
					return "\u30ad";
				case 0xFF78:
					return "\u30af";
				case 0xFF79:
					return "\u30b1";
				case 0xFF7A:
					return "\u30b3";
				case 0xFF7B:
					return "\u30b5";
				case 0xFF7C:
					return "\u30b7";
				case 0xFF7D:
					return "\u30b9";
				case 0xFF7E:
					return "\u30bb";
				case 0xFF7F:
					return "\u30bd";
				case 0xFF80:
					return "\u30bf";
				case 0xFF81:
					return "\u30c1";
				case 0xFF82:
					return "\u30c4";
				case 0xFF83:
					return "\u30c6";
				case 0xFF84:
					return "\u30c8";
				case 0xFF66:
					return "\u30f2";
				case 0xFF67:
					return "\u30a1";
				case 0xFF68:
					return "\u30a3";
				case 0xFF69:
					return "\u30a5";
				case 0xFF6A:
					return "\u30a7";
				case 0xFF6B:
					return "\u30a9";
				case 0xFF6F:
					return "\u30c3";
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

}
