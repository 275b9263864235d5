/*
 * Splits a markup string into elements and writes them into a caller's list and id map. Text
 * between markup becomes HtmlView, <!-- --> blocks become HtmlComment, <% %> and <$ > blocks
 * become normalised HtmlView, and any other bracketed segment becomes an HtmlTag. analysis drives
 * the loop and uses startTagPos to find each next segment, while getTagName and cutElement are the
 * helpers that read a tag's name and its attribute tokens. The position argument chooses between
 * appending and inserting at a running index.
 */
package org.seltanex.html;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Html解析.
 */
abstract class HtmlAnalysis {
	private HtmlAnalysis() {}


	// 解析.
	protected static final void analysis(int no, boolean noId, Html parent,
			Map<String, HtmlElement> tagId,
			HtmlElementList out, String string) throws IOException {

		// 設置場所.
		if(no <= -1) {
			// -1 or below means append. Otherwise each new element is inserted at no and no then
			// advances, so the pieces stay in source order; inserting "a<b>c" at 5 puts text at 5,
			// the tag at 6 and text at 7.
			no = -1;
		}

		// htmlタグ位置を取得(サーチ).
		int[] o = new int[2];
		int b = 0;
		// With no markup at all, the whole trimmed string becomes one view, and blank text adds
		// nothing.
		if(!startTagPos(o, string, b)) {
			// タグなしの場合.
			string = string.trim();
			if(string.length() > 0) {
				if(no <= -1) {
					out.add(new HtmlView(string));
				} else {
					out.insert(no, new HtmlView(string));
					no ++;
				}
			}
			return;
		}

		int p = o[0];
		int e = o[1];

		// Text before the first segment is trimmed and skipped when blank, so whitespace between
		// tags never becomes an element.
		if(p > 0) {
			final String s = string.substring(b, p).trim();
			if(s.length() > 0) {
				if(no <= -1) {
					out.add(new HtmlView(s));
				} else {
					out.insert(no, new HtmlView(s));
					no ++;
				}
			}
		}

		String t;
		for(;;) {
			// e points at the segment's last character, so t includes both brackets.
			t = string.substring(p, e + 1);
			// コメント処理.
			if(t.charAt(1) == '!' &&
				t.charAt(2) == '-' &&
				t.charAt(3) == '-') {
				// The body loses its four-character opener and three-character closer and is
				// trimmed; an empty comment adds nothing.
				t = t.substring("<!--".length(),
				t.length() - "-->".length());
				t = t.trim();
				if(t.length() > 0) {
					if(no <= -1) {
						out.add(new HtmlComment(t));
					} else {
						out.insert(no, new HtmlComment(t));
						no ++;
					}
				}
			// WebView.
			} else if(t.charAt(1) == '%') {
				t = t.substring("<%".length(),
					t.length() - "%>".length());
				t = t.trim();
				if(t.length() > 0) {
					// The body is re-wrapped with one space on each side, so "<%x%>" is stored as
					// "<% x %>".
					t = new StringBuilder("<% ").append(t).append(" %>").toString();
					if(no <= -1) {
						out.add(new HtmlView(t));
					} else {
						out.insert(no, new HtmlView(t));
						no ++;
					}
				}
			// VMView.
			} else if(t.charAt(1) == '$') {
				t = t.substring("<$".length(),
					t.length() - ">".length());
				t = t.trim();
				if(t.length() > 0) {
					// Likewise "<$x>" is stored as "<$ x >".
					t = new StringBuilder("<$ ").append(t).append(" >").toString();
					if(no <= -1) {
						out.add(new HtmlView(t));
					} else {
						out.insert(no, new HtmlView(t));
						no ++;
					}
				}
			// 通常処理.
			} else {
				// 超通常処理.
				final String s = t.substring(1,
					t.length() - 1).trim();
				// 空でなく、DOCTYPEでない場合はタグとして処理.
				if(s.length() > 0 &&
					!s.toLowerCase().startsWith("!doctype")) {
					// Line breaks are cut before conversion. The tag's id is registered only when
					// noId is false, and every tag is given parent.
					t = HtmlUtil.cutEnter(t);
					final HtmlTag tg = HtmlTag.convert(t);
					if(no <= -1) {
						out.add(tg);
					} else {
						out.insert(no, tg);
						no ++;
					}
					if(!noId && tg.getId() != null) {
						tagId.put(tg.getId(), tg);
					}
					tg.setParent(parent);
				// 無視.
				} else {
					// Empty brackets and DOCTYPE declarations are kept verbatim as text views, not
					// tags.
					if(no <= -1) {
						out.add(new HtmlView(t));
					} else {
						out.insert(no, new HtmlView(t));
						no ++;
					}
				}
			}
			// 再度解析.
			b = e+1;
			// Scanning resumes just after the segment. Trailing text after the last segment
			// becomes a final view unless it is blank.
			if(!startTagPos(o, string, b)) {
				// タグなしの場合.
				final String s = string.substring(b).trim();
				if(s.length() > 0) {
					if(no <= -1) {
						out.add(new HtmlView(s));
					} else {
						out.insert(no, new HtmlView(s));
						no ++;
					}
				}
				break;
			}
			p = o[0];
			e = o[1];
			// Segments that touch each other have no text between them, so the text step is
			// skipped.
			if(b == p) {
				continue;
			} else {
				final String s = string.substring(b, p).trim();
				if(s.length() > 0) {
					if(no <= -1) {
						out.add(new HtmlView(s));
					} else {
						out.insert(no, new HtmlView(s));
						no ++;
					}
				}
			}
		}
	}

	// 指定された文字列から名前が設定されている
	// スペース位置まで検出.
	protected static final String getTagName(final int[] out, final String string)
		throws IOException {
		// 文字列から空白以外の文字列を検出.
		int s = -1;
		// Leading whitespace, including the full-width space, and slashes are skipped. If nothing
		// else remains, an IOException is thrown.
		int len = string.length();
		for(int i = 0; i < len; i ++) {
			final char c = string.charAt(i);
			if(c != ' ' && c != '　' && c != '\r' &&
				c != '\n' && c != '\t' && c != '/') {
				s = i;
				break;
			}
		}
		if(s == -1) {
			throw new IOException("不正なタグ条件が存在します["+ string + "]");
		}

		// 空白位置まで移動.
		int p = -1;
		// The name ends at whitespace, '>' or '/', and out[0] gets that end index; with no such
		// character the name runs to the end and out[0] is the length. Example: "/div class=x"
		// gives "div" with out[0] = 4.
		for(int i = s; i < len; i ++) {
			final char c = string.charAt(i);
			if(c == ' ' || c == '　' || c == '\r' ||
				c == '\n' || c == '\t' || c == '>' || c == '/') {
				p = i;
				break;
			}
		}
		if(p == -1) {
			out[0] = string.length();
			return HtmlUtil.trim(string.substring(s).toLowerCase());
		}

		out[0] = p;
		return HtmlUtil.trim(string.substring(s, p).toLowerCase());
	}

	// タグ情報のキー、値情報を取得.
	protected static final void cutElement(final List<HtmlTagElement> out, String string)
		throws IOException {
		if(string == null ||
			(string = HtmlUtil.trim(string)).length() <= 0) {
			return;
		}

		// Pairs become HtmlTagKeyValue and bare words become HtmlTagSimbol. eq becomes 1 once '='
		// has followed the pending key, and s is -1 when no unquoted token is open.
		final int len = string.length();
		int cote = -1; // 現在・対象となるコーテーション情報.
		int s = -1; // 子供領域の位置情報.
		int bf = -1; // １つ前の文字.
		int eq = 0; // =フラグ.
		String key = null;
		String value = null;
		boolean yenFlag = false;
		for(int i = 0; i < len; i ++) {
			final char c = string.charAt(i);
			// コーテーション解除待ち.
			if(cote != -1) {
				// コーテーションを見つけた場合.
				if(c == cote && bf != '\\') {
					// A quote closes only when it is not preceded by a backslash, and the text
					// between the quotes becomes the value.
					yenFlag = false;
					cote = -1;
					if(key == null) {
						throw new IOException("不正な要素内容が存在します["+
							string + "]...pos:"+i);
					}
					value = string.substring(s + 1, i);
					final HtmlTagKeyValue kv = new HtmlTagKeyValue(key, value);
					out.add(kv);
					key = null;
					value = null;
					eq = 0;
					s = -1;
				// 「\」が存在する場合.
				} else if(c == '\\' && bf == '\\') {
					// A doubled backslash sets yenFlag, which makes bf -1 below. So in "x\\" the
					// closing quote still ends the value, while in "x\"y" the escaped quote stays
					// in it.
					yenFlag = true;
				} else {
					yenFlag = false;
				}
			// コーテーション検出なし.
			} else {
				// コーテーション発行.
				if(c == '\'' || c == '"') {
					// An opening quote must follow directly after '='. A quote with no key, with
					// an unquoted token already open, or right after a backslash throws
					// IOException.
					if(s != -1) {
						throw new IOException("不正な要素内容が存在します["+
							string + "]...pos:"+i);
					}
					if(key == null) {
						throw new IOException("不正な要素内容が存在します["+
							string + "]...pos:"+i);
					} else if(bf == '\\') {
						throw new IOException("不正なコーテーション内容が存在します["+
							string + "]...pos:"+i);
					}
					cote = (int)c;
					s = i;
					continue;
				// 空白系を対象.
				} else if(c == '\r' || c == '\n' || c == ' ' ||
					c == '　' || c == '\t') {
					// Whitespace ends a bare word: any earlier pending key is emitted as a symbol
					// and the word becomes the new pending key. So "checked disabled" yields two
					// symbols, the second one at the end of input.
					if(eq == 0) {
						if(s != -1) {
							if(key != null) {
				                // 処理対象には加算.
				                final HtmlTagSimbol sm = new HtmlTagSimbol(key);
				                out.add(sm);
								key = null;
								value = null;
								eq = 0;
							}
							key = string.substring(s, i);
							eq = 0;
							s = -1;
						}
					} else if(eq == 1 && s != -1) {
						// After '=', whitespace ends an unquoted value, so "a=1 b=2" gives two
						// pairs.
						if(key == null) {
							throw new IOException("不正な要素内容が存在します["+
								string + "]...pos:"+i);
						}
						value = string.substring(s, i);
						final HtmlTagKeyValue kv = new HtmlTagKeyValue(key, value);
						out.add(kv);
						key = null;
						value = null;
						eq = 0;
						s = -1;
					}
				// 「=」の領域.
				} else if(c == '=') {
					// '=' needs an open token directly before it. A second '=' throws IOException,
					// and so does "a =b", because the space already closed the token.
					if(eq != 0) {
						throw new IOException("不正な要素内容が存在します["+
							string + "]...pos:"+i);
					}
					if(s == -1) {
						throw new IOException("不正な要素内容が存在します["+
							string + "]...pos:"+i);
					}
					if(key != null) {
		                // 処理対象には加算.
		                final HtmlTagSimbol sm = new HtmlTagSimbol(key);
		                out.add(sm);
						key = null;
						value = null;
						eq = 0;
					}
					key = string.substring(s, i);
					eq = 1;
					s = -1;
				// 単なる文字列.
				} else if(s == -1) {
					s = i;
				}
			}
			// 特殊処理.
			if(yenFlag) {
				yenFlag = false;
				bf = -1;
			} else {
				bf = (int)c;
			}
		}

		// どこにも当てはまらなかった場合.
		if(s != -1) {
			// At the end, a leftover word is emitted as a symbol after any pending key, and a
			// leftover unquoted value completes its pair.
			if(eq == 0) {
				if(s != -1) {
					if(key != null) {
		                // 処理対象には加算.
		                final HtmlTagSimbol sm = new HtmlTagSimbol(key);
		                out.add(sm);
						key = null;
						value = null;
					}
					key = string.substring(s);
	                // 処理対象には加算.
	                final HtmlTagSimbol sm = new HtmlTagSimbol(key);
	                out.add(sm);
				}
			} else if(eq == 1) {
				if(key == null) {
					throw new IOException("不正な要素内容が存在します["+
						string + "]");
				}
				value = string.substring(s);
				final HtmlTagKeyValue kv = new HtmlTagKeyValue(key, value);
				out.add(kv);
			}
		}
	}

	/**
	 * Htmlの解析位置から「&lt;」から「&gt;」の
	 * 開始位置と終了位置を取得.
	 *
	 * @param out 開始位置と終了位置の情報を取得します.
	 *   out[0]:開始位置.
	 *   out[1]:終了位置.
	 * @param s 処理対象の文字列を設定します.
	 * @param pos 開始位置を設定します.
	 * @return boolean falseの場合は、Tag検索が存在しませんでした.
	 */
	private static final boolean startTagPos(final int[] out, final String s,
		int pos) throws IOException {
		// 先頭位置を設定.
		pos = (pos <= 0 ? 0 : pos);

		final int len = s.length();
		int p, pp, e;
		for(;;) {
			// サーチ.
			p = s.indexOf("<", pos);
			if(p == -1) {
				return false;
			}
			// WebView.
			if(p + 1 < len) {
				// A <% segment runs to the matching "%>" and out[1] = e + 1 lands on its '>',
				// while a <$ segment ends at the next '>'. If no end is found, the ordinary rules
				// below apply.
				if(s.charAt(p + 1) == '%') {
					e = HtmlUtil.indexCote(s, "%>", p + 1);
					if(e != -1) {
						out[0] = p;
						out[1] = e + 1;
						return true;
					}
				// VMView.
				} else if(s.charAt(p + 1) == '$') {
					e = HtmlUtil.indexCote(s, ">", p + 1);
					if(e != -1) {
						out[0] = p;
						out[1] = e;
						return true;
					}
				}
			}
			// コメントタグが存在するか?
			if(p + 3 < len && s.charAt(p + 1) == '!' &&
				s.charAt(p + 2) == '-' && s.charAt(p + 3) == '-') {
				// A comment ends at "-->" with out[1] on its '>'; an unterminated comment takes
				// the rest of the string.
				e = HtmlUtil.indexCote(s, "-->", p + 1);
				if(e != -1) {
					out[0] = p;
					out[1] = e + 2;
					return true;
				// 終了タグが存在しない場合は、最悪入力のみ.
				} else {
					out[0] = p;
					out[1] = s.length() - 1;
					return true;
				}
			}
			// 次の「<」と「>」の位置を取得.
			pp = HtmlUtil.indexCote(s, "<", p + 1);
			e = HtmlUtil.indexCote(s, ">", p + 1);

			// With no '>' after this '<', no segment exists and the caller keeps the rest as text.
			if(e == -1) {
				break;
			}
			// 次の「<」が間にかかった場合は、「<」を検出からやり直し.
			if(pp == -1 || pp >= e) {
				out[0] = p;
				out[1] = e;
				return true;
			}
			pos = pp;
		}
		return false;
	}

}
