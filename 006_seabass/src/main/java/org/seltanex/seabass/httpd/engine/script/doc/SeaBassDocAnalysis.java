/*
 * Parses an sdoc text file into a SeaBassDoc tree of categories, targets and parameters, and
 * follows @chain lines into further files that fill the same document. analysis reads the file
 * line by line. Header lines (@template first, then @chain, @title and @mode) set document-level
 * values, lines with @-words go to aLine, and plain lines collect text in a shared StringBuilder.
 * When the next @-word or the end of file arrives, aLine and addBeforeStack store the collected
 * text on the open node, and exitStack pops finished nodes off a linked stack and adds each to its
 * parent. A one-element int[] type, shared between these methods, records which @-word the
 * collected text belongs to.
 */
package org.seltanex.seabass.httpd.engine.script.doc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.seltanex.seabass.SeaBassDef;
import org.seltanex.seabass.httpd.engine.script.js.JsDef;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * SeaBassのドキュメント解析用コマンドタグライブラリ解析.
 */
public abstract class SeaBassDocAnalysis {
	/**
	 * The private constructor together with abstract keeps the class from being instantiated;
	 * every method here is static.
	 */
	private SeaBassDocAnalysis() {
	}

	/**
	 * SeaBassコマンドタグライブラリ解析用スタック.
	 */
	private static class SeaBassDocStack {
		/**
		 * Node of a singly linked stack: object holds the SeaBassDoc at the bottom or an open
		 * category, target or param above it, and next points to the node below.
		 */
		Object object = null;
		SeaBassDocStack next = null;
	}

	/**
	 * 結合処理.
	 * 
	 * sdoc内のドキュメント解析フォーマットは、下記になります.
	 * 
	 * [フォーマット] @category カテゴリ名 [説明] 以下のフォーマットは、複数記述可能です.
	 * 
	 * @target [表示名] [説明] [サンプル] @param [表示名] [説明]
	 * 
	 *         [フォーマット説明] カテゴリ単位で、tagLibの集合を構成します. tagLibには、表示名とその説明を格納します.
	 *         tagLib単位で、SeaBassTagLib宣言や、パラメータ情報を持ちます.
	 * 
	 * @param name
	 *            対象のsdocファイルを取得します.
	 * @param charset
	 *            対象のsdocのキャラクタセットを設定します.
	 * @return SeaBassDoc 変更したドキュメント情報が取得されます.
	 * @excetpion Exception 例外.
	 */
	public static final SeaBassDoc analysis(final String name, final String charset) throws Exception {
		// Starts a top-level parse with no document and an empty visited set, so the inner call
		// creates the SeaBassDoc and flushes it at the end.
		return analysis(null, new HashSet<String>(), name, charset);
	}

	/**
	 * 結合処理.
	 * 
	 * sdoc内のドキュメント解析フォーマットは、下記になります.
	 * 
	 * [フォーマット] @category カテゴリ名 [説明] 以下のフォーマットは、複数記述可能です.
	 * 
	 * @target [表示名] [説明] [サンプル] @param [表示名] [説明]
	 * 
	 *         [フォーマット説明] カテゴリ単位で、tagLibの集合を構成します. tagLibには、表示名とその説明を格納します.
	 *         tagLib単位で、SeaBassTagLib宣言や、パラメータ情報を持ちます.
	 * 
	 * @param doc
	 *            doc情報を設定します.
	 * @param overFlow
	 *            @chainの無限ループ回避の為に使用します.
	 * @param name
	 *            対象のsdocファイルを取得します.
	 * @param charset
	 *            対象のsdocのキャラクタセットを設定します.
	 * @return SeaBassDoc 変更したドキュメント情報が取得されます.
	 * @excetpion Exception 例外.
	 */
	private static final SeaBassDoc analysis(SeaBassDoc doc, final Set<String> overFlow, String name,
			String charset) throws Exception {
		BufferedReader buf = null;

		// A null or blank name is rejected; the trimmed name is resolved to a full path, so the
		// visited-set check compares full paths.
		if (name == null || (name = name.trim()).length() <= 0) {
			throw new IllegalArgumentException("ファイル名は不正です");
		}
		name = FileUtil.getFullPath(name);

		// 既に、このファイル名がオーバーフローしてるかチェック.
		if (overFlow.contains(name)) {
			// Paths are never removed from overFlow during one top-level call, so a file reached
			// twice by @chain fails here, whether in a cycle or from two different files.
			throw new IOException("@chain " + name + " は、既に呼び出されています");
		} else {
			overFlow.add(name);
		}
		// キャラクタセットが設定されてない場合.
		if (charset == null || (charset = charset.trim()).length() <= 0) {
			// UTF8 is a charset alias Java accepts for UTF-8.
			charset = "UTF8";
		}
		// tagLibDocの場合.
		boolean top = (doc == null);

		try {

			// ファイル読み込み.
			buf = new BufferedReader(new InputStreamReader(new FileInputStream(name), charset));
			// Only the outermost call creates the document, stamped with FileUtil.getLastTime of
			// the file; a chained call records its path on the shared document instead.
			if (doc == null) {
				doc = new SeaBassDoc(name, FileUtil.getLastTime(name));
			} else {
				doc.addChain(name);
			}

			// fileName is the file's base name without .sdoc; it is stored on each category found
			// in this file.
			final String fileName = getFileName(name);
			// 作業に使用するスタックを生成.
			SeaBassDocStack stack = new SeaBassDocStack();
			// Each call has its own stack with the shared document at the bottom, so a chained
			// file's categories reach the document before the caller's still-open category, which
			// is attached only when the caller later pops it.
			stack.object = doc;
			// Reused for every line; atCodeArray clears it and refills it with the offsets of the
			// line's @-words.
			List<Integer> atPos = new ArrayList<Integer>();

			// 変換ワークを生成.
			final StringBuilder work = new StringBuilder();

			// atタイプの種類.
			// 1:@category
			// 2:@target
			// 3:@param
			// 4:@info
			// 5:@sample
			final int[] type = new int[] { -1 };

			// オブジェクト数.
			int cnt = 1;

			// noEnter設定.
			boolean noEnterFlag = false;

			// テンプレート設定を行ったか.
			boolean templateFlag = false;

			// 対して、読み込みループ.
			// 設定行(continue)ではcntを加算しない.
			for (String oneLine; (oneLine = buf.readLine()) != null;) {
				// テンプレート情報が設定されてない場合.
				if (templateFlag == false) {
					// テンプレート名設定.
					int p = oneLine.indexOf("@template");
					// Until the first @template line is seen, @chain, @title and @mode lines are
					// not recognised and go through the content handling below.
					if (p != -1) {
						// 一行の中で複数の設定が行われた場合はエラー.
						if (atCodeCount(oneLine) != 1) {
							// A header line must hold exactly one @-word; atCodeCount counts @
							// signs at the line start or after a space or tab.
							throw new IOException(
									"テンプレート設定行に対して、複数の命令は設定できません[" + oneLine + "](" + name + ")");
						}
						// バーテンプレート名が設定されてない場合のみ対応.
						if (doc.getTemplateName() == null) {
							// Only the first template reached is kept, so a chained file still
							// needs its own @template line, but it does not replace the caller's;
							// e.g. "@template /a/b" yields "/a/b", which is then cut to "a/b".
							p += "@template".length();
							String templateName = oneLine.substring(p).trim();
							// / から始まる場合、ルートからのチェイン.
							if (templateName.startsWith("/")) {
								if (templateName.startsWith("/")) {
									templateName = templateName.substring(1);
								}
								// A leading slash means a path under
								// SeaBassDef.NOW_APPLICATION_PATH; the slash has been removed
								// before the prefix is added.
								templateName = SeaBassDef.NOW_APPLICATION_PATH + templateName;
							}
							// 上記を含む場合、カレントディレクトリからのチェイン.
							else {
								// Any other name is resolved against the current file's directory,
								// found by cutting the file name off the full path.
								templateName = name.substring(0, name.length() - FileUtil.getFileName(name).length())
										+ templateName;
							}
							doc.setTemplateName(templateName);
						}
						// templateFlag is set even when the name was ignored; from here on, lines
						// are checked for @chain, @title and @mode.
						templateFlag = true;
						continue;
					}
				}
				// 既にテンプレート情報が設定された場合.
				else {
					// チェイン設定.
					int p = oneLine.indexOf("@chain");
					// Once the template is set, any line containing @chain, wherever it appears,
					// is handled as a chain line.
					if (p != -1) {
						// 一行の中で複数の設定が行われた場合はエラー.
						if (atCodeCount(oneLine) != 1) {
							throw new IOException(
									"結合設定行に対して、複数の命令は設定できません[" + oneLine + "](" + name + ")");
						}
						p += "@chain".length();
						String chainName = oneLine.substring(p).trim();
						// / から始まる場合、ルートからのチェイン.
						if (chainName.startsWith("/")) {
							// Here the leading slash is kept, so the path is NOW_APPLICATION_PATH
							// followed directly by "/name".
							chainName = SeaBassDef.NOW_APPLICATION_PATH + chainName;
						}
						// 上記を含む場合、カレントディレクトリからのチェイン.
						else {
							chainName = name.substring(0, name.length() - FileUtil.getFileName(name).length())
									+ chainName;
						}
						// .sdoc is appended unless the name already ends with it in any letter
						// case, e.g. "common" becomes "common.sdoc".
						if (chainName.toLowerCase().endsWith(".sdoc") == false) {
							chainName += ".sdoc";
						}
						// チェイン処理(再帰処理).
						analysis(doc, overFlow, chainName, charset);
						// By now the chained file has been parsed completely into the same
						// document, with the same visited set and charset; like the other header
						// lines, this one does not advance cnt.
						continue;
					}
					// title設定.
					p = oneLine.indexOf("@title");
					if (p != -1) {
						// 一行の中で複数の設定が行われた場合はエラー.
						if (atCodeCount(oneLine) != 1) {
							throw new IOException(
									"タイトル設定行に対して、複数の命令は設定できません[" + oneLine + "](" + name + ")");
						}
						// タイトル名が設定されてない場合のみ対応.
						if (doc.getTitle() == null) {
							p += "@title".length();
							String title = oneLine.substring(p).trim();
							// Only the first @title reached across the chain is stored; later
							// @title lines are consumed but skipped.
							doc.setTitle(title);
						}
						continue;
					}
					// mode設定.
					p = oneLine.indexOf("@mode");
					if (p != -1) {
						// 一行の中で複数の設定が行われた場合はエラー.
						if (atCodeCount(oneLine) != 1) {
							throw new IOException(
									"モード設定行に対して、複数の命令は設定できません[" + oneLine + "](" + name + ")");
						}
						// モードが未設定(-1)の場合のみ対応.
						if (doc.getMode() == -1) {
							p += "@mode".length();
							String modeS = oneLine.substring(p).trim();
							int mode = -1;
							try {
								// The mode must parse as a decimal int, otherwise an IOException
								// names the line and file; it is stored only while the document's
								// mode is still -1.
								mode = Integer.parseInt(modeS);
							} catch (Exception e) {
								throw new IOException("モード設定は数値で指定してください[" + oneLine + "](" + name + ") - " + modeS);
							}
							doc.setMode(mode);
						}
						continue;
					}
				}
				// at[@]処理.
				if (atCodeArray(atPos, oneLine) == true) {
					// aLine may push and pop stack nodes and updates type[0]; the one-element
					// array lets that change carry over to later lines.
					stack = aLine(type, cnt, name, fileName, stack, work, oneLine, atPos);
				}
				// 単純処理.
				else {
					// $noEnter$を検出.
					int p = oneLine.toLowerCase().indexOf("$noenter$");
					// Both markers are matched in any letter case and cut out of the line, and
					// both may sit on one line; between them, plain lines are joined without <br>.
					if (p != -1) {
						noEnterFlag = true;
						oneLine = oneLine.substring(0, p) + oneLine.substring(p + "$noenter$".length());
						oneLine = oneLine.trim();
					}
					// $/noEnter$を検出.
					p = oneLine.toLowerCase().indexOf("$/noenter$");
					if (p != -1) {
						noEnterFlag = false;
						oneLine = oneLine.substring(0, p) + oneLine.substring(p + "$/noenter$".length());
						oneLine = oneLine.trim();
					}

					// <br>揃え.
					if (noEnterFlag == false) {
						// Outside noEnter, a <br> goes only between two non-empty pieces, e.g.
						// lines "a" and "b" give "a<br>b"; a blank line adds nothing.
						if (work.length() > 0 && (oneLine = oneLine.trim()).length() > 0) {
							work.append("<br>");
						}
					}
					work.append(oneLine);
				}
				// Only lines that reach here are counted, so header lines are left out of the line
				// numbers shown in error messages.
				cnt++;
			}

			// スタックに溜められたワーク情報が残ってる場合.
			addBeforeStack(fileName, type[0], stack, work);
			// At end of file the last collected text goes to the open node, and exitStack with
			// type 1 attaches every open param, target and category to its parent, down to the
			// document.
			stack = exitStack(1, cnt, name, stack);

			// tagLibDocの場合.
			if (top) {
				// Only the outermost call flushes, after all chained files have been merged.
				doc.flush();
			}

			// ぬるを設定.
			buf.close();
			buf = null;

			// テンプレート設定がない場合は例外.
			if (templateFlag == false) {
				// The missing-@template error is raised only after the whole file, including its
				// chains, has been read and merged.
				throw new IOException("sdoc先頭に対して@template設定が行われていません(" + name + ")");
			}

			return doc;
		} finally {
			// buf is still set here only when an exception left the reader open; a failure on
			// close is ignored so the original exception propagates.
			if (buf != null) {
				try {
					buf.close();
				} catch (Exception e) {
				}
				buf = null;
			}
		}
	}

	/** 現在のスタックに格納しているデータ内容を追加します. **/
	private static final void addBeforeStack(final String fileName, final int type, final SeaBassDocStack stack,
			final StringBuilder work) throws Exception {
		// The text is stored on the node at the top of the stack, and type decides which setter
		// receives it.
		final Object obj = stack.object;
		String s = work.toString();
		// work is emptied on every call, even when the top is the document, so text before the
		// first @category is dropped.
		work.setLength(0);

		// SeaBassDocが設定されている場合は何もしない.
		if (obj instanceof SeaBassDoc) {
			return;
		}

		// ワークに[スペース][TAB]の場合.
		s.trim();
		// <<$...>> spans are escaped by convertTagLibHTML before convertHTML runs, so convertHTML
		// no longer sees them when it scans for "<<".
		if (s.length() > 0) {
			// 先頭が<tab>用に対してのスペースコード変換.
			s = StringUtil.changeString(s, "<tab>", "&nbsp;&nbsp;&nbsp;&nbsp;");
			s = StringUtil.changeString(s, "<TAB>", "&nbsp;&nbsp;&nbsp;&nbsp;");

			// タグを変換.
			s = convertTagLibHTML(s);

			// 「<<」「>>」を「<」「>」に変換.
			s = convertHTML(s);
		}

		// Type 1 sets a category's name and file name, 2 and 3 the name of a target or param, 4
		// the info of whichever node is open, and 5 a target's sample; blank text in a category or
		// param name throws IllegalArgumentException, and any other type, such as the initial -1,
		// stores nothing.
		switch (type) {
		// @category
		case 1:
			((SeaBassDocCategory) obj).setName(s);
			((SeaBassDocCategory) obj).setFileName(fileName);
			break;
		// @target
		case 2:
			((SeaBassDocBase) obj).setName(s);
			break;
		// @param
		case 3:
			((SeaBassDocBase) obj).setName(s);
			break;
		// @info
		case 4:
			((SeaBassDocBase) obj).setInfo(s);
			break;
		// @sample
		case 5:
			((SeaBassDocTarget) obj).setSample(s);
			break;
		}

	}

	/** スタックを抜ける処理. **/
	private static final SeaBassDocStack exitStack(final int type, final int cnt, final String name,
			SeaBassDocStack stack) throws Exception {
		// Pops finished nodes and adds each one to the node below it, throwing an IOException with
		// cnt and the file name when the parent has the wrong type; type 1 pops down to the
		// document, 2 to the open category, 3 to the open target, and 4 pops only a param that
		// already has info; the new top is returned.
		switch (type) {
		// @category
		case 1:
			// E.g. with doc, category, target and param on the stack, the param goes into the
			// target, the target into the category and the category into the doc, leaving the doc
			// on top.
			for (;;) {
				Object o = stack.object;
				// @paramの場合.
				if (o instanceof SeaBassDocParam) {
					stack = stack.next;
					if ((stack.object instanceof SeaBassDocTarget) == false) {
						throw new IOException("[line:" + cnt + " @paramsに対する親条件は不正です["
								+ stack.object.getClass().getName() + "](" + name + ")");
					}
					((SeaBassDocTarget) stack.object).add((SeaBassDocParam) o);
				}
				// @targetの場合.
				else if (o instanceof SeaBassDocTarget) {
					stack = stack.next;
					if ((stack.object instanceof SeaBassDocCategory) == false) {
						throw new IOException("[line:" + cnt + " @targetに対する親条件は不正です["
								+ stack.object.getClass().getName() + "](" + name + ")");
					}
					((SeaBassDocCategory) stack.object).add((SeaBassDocTarget) o);
				}
				// @categoryの場合.
				else if (o instanceof SeaBassDocCategory) {
					stack = stack.next;
					if ((stack.object instanceof SeaBassDoc) == false) {
						throw new IOException("[line:" + cnt + " @categoryに対する親条件は不正です["
								+ stack.object.getClass().getName() + "](" + name + ")");
					}
					((SeaBassDoc) stack.object).add((SeaBassDocCategory) o);
				}
				// ドキュメントの場合.
				else if (o instanceof SeaBassDoc) {
					break;
				}
			}
			break;

		// @target
		case 2:
			for (;;) {
				Object o = stack.object;
				// @paramの場合.
				if (o instanceof SeaBassDocParam) {
					stack = stack.next;
					if ((stack.object instanceof SeaBassDocTarget) == false) {
						throw new IOException("[line:" + cnt + " @paramsに対する親条件は不正です["
								+ stack.object.getClass().getName() + "](" + name + ")");
					}
					((SeaBassDocTarget) stack.object).add((SeaBassDocParam) o);
				}
				// @targetの場合.
				else if (o instanceof SeaBassDocTarget) {
					stack = stack.next;
					if ((stack.object instanceof SeaBassDocCategory) == false) {
						throw new IOException("[line:" + cnt + " @targetに対する親条件は不正です["
								+ stack.object.getClass().getName() + "](" + name + ")");
					}
					((SeaBassDocCategory) stack.object).add((SeaBassDocTarget) o);
				}
				// @categoryの場合.
				else if (o instanceof SeaBassDocCategory) {
					break;
				}
				// @categoryの場合.
				else if (o instanceof SeaBassDocCategory) {
					break;
				}
				// ドキュメントの場合.
				else if (o instanceof SeaBassDoc) {
					break;
				}
			}
			break;

		// @param
		case 3:
			for (;;) {
				Object o = stack.object;
				// @paramの場合.
				if (o instanceof SeaBassDocParam) {
					stack = stack.next;
					if ((stack.object instanceof SeaBassDocTarget) == false) {
						throw new IOException("[line:" + cnt + " @paramsに対する親条件は不正です["
								+ stack.object.getClass().getName() + "](" + name + ")");
					}
					((SeaBassDocTarget) stack.object).add((SeaBassDocParam) o);
				}
				// @targetの場合.
				else if (o instanceof SeaBassDocTarget) {
					break;
				}
				// @categoryの場合.
				else if (o instanceof SeaBassDocCategory) {
					break;
				}
				// @categoryの場合.
				else if (o instanceof SeaBassDocCategory) {
					break;
				}
				// ドキュメントの場合.
				else if (o instanceof SeaBassDoc) {
					break;
				}
			}
			break;

		// @info
		case 4:
			// For "@param a @info x @info y", the first @info leaves param a open, so x becomes
			// its info; at the second @info the param already has info, so it is added to its
			// target and y becomes the target's info.
			Object o = stack.object;
			// @paramの場合.
			if (o instanceof SeaBassDocParam && ((SeaBassDocParam) o).getInfo() != null) {
				stack = stack.next;
				if ((stack.object instanceof SeaBassDocTarget) == false) {
					throw new IOException("[line:" + cnt + " @paramsに対する親条件は不正です["
							+ stack.object.getClass().getName() + "](" + name + ")");
				}
				((SeaBassDocTarget) stack.object).add((SeaBassDocParam) o);
			}
			break;
		}
		return stack;
	}

	/** at(@)が検出された場合の処理. **/
	private static final SeaBassDocStack aLine(final int[] type, final int cnt, final String name, final String fileName,
			SeaBassDocStack stack, final StringBuilder work, final String oneLine, final List<Integer> atPos)
			throws Exception {
		// Walks the line's @ positions in order; for each known word, the text since the previous
		// word (from b) is joined to work and stored on the open node under the old type, the
		// stack is popped as the new word requires, a node is pushed for @category, @target or
		// @param, and b moves past the word.
		SeaBassDocStack now = stack;
		final int len = atPos.size();
		int b = 0;
		int p;
		String target, info;
		SeaBassDocStack ns;

		// E.g. for "@param x @info y", atPos is [0, 9]: at 0 the empty prefix flushes earlier text
		// and a param is pushed with b at 6; at 9 the text "x" becomes the param's name, and "y"
		// stays in work.
		for (int i = 0; i < len; i++) {
			// スペースの切り出し.
			p = atPos.get(i).intValue();
			// The word runs up to the next space or tab and is compared in lower case, so @Param
			// also matches; an unknown word leaves b unchanged, so it remains part of the text.
			target = cutToSpace(p, oneLine);

			// 判別.
			target = target.toLowerCase();

			// @categoryの場合.
			if ("@category".equals(target)) {

				// 無条件で、１回前の処理でのみ溜められてた情報を設定.
				info = oneLine.substring(b, p).trim();
				if (work.length() > 0 && info.length() > 0) {
					work.append("<br>");
				}
				work.append(info);

				// 既存の溜められた情報を設定.
				addBeforeStack(fileName, type[0], now, work);
				// Type 1 closes everything, so a new category always sits directly on the
				// document.
				now = exitStack(1, cnt, name, now);

				// 新しい@categoryの設定情報を設定.
				ns = new SeaBassDocStack();
				ns.object = new SeaBassDocCategory();
				ns.next = now;
				now = ns;
				// @categoryのstartを設定.
				type[0] = 1;
				// 通常の文字情報を取得する場所を更新.
				b = p + "@category".length();
			}

			// @targetの場合.
			else if ("@target".equals(target)) {

				// 無条件で、１回前の処理でのみ溜められてた情報を設定.
				info = oneLine.substring(b, p).trim();
				if (work.length() > 0 && info.length() > 0) {
					work.append("<br>");
				}
				work.append(info);

				// 既存の溜められた情報を設定.
				addBeforeStack(fileName, type[0], now, work);
				// 既存の@categoryまでPOP.
				now = exitStack(2, cnt, name, now);

				// 新しい@targetの設定情報を設定.
				ns = new SeaBassDocStack();
				// A @target given before any @category is pushed onto the document and raises the
				// IOException when it is later popped, because its parent is not a category.
				ns.object = new SeaBassDocTarget();
				ns.next = now;
				now = ns;
				// @targetのstartを設定.
				type[0] = 2;
				// 通常の文字情報を取得する場所を更新.
				b = p + "@target".length();
			}

			// @paramの場合.
			else if ("@param".equals(target)) {

				// 無条件で、１回前の処理でのみ溜められてた情報を設定.
				info = oneLine.substring(b, p).trim();
				if (work.length() > 0 && info.length() > 0) {
					work.append("<br>");
				}
				work.append(info);

				// 既存の溜められた情報を設定.
				addBeforeStack(fileName, type[0], now, work);
				// 既存の@targetまでPOP.
				now = exitStack(3, cnt, name, now);

				// 新しい@paramの設定情報を設定.
				ns = new SeaBassDocStack();
				// exitStack with type 3 has already popped earlier params, so sibling params sit
				// side by side above their target instead of nesting.
				ns.object = new SeaBassDocParam();
				ns.next = now;
				now = ns;
				// @paramのstartを設定.
				type[0] = 3;
				// 通常の文字情報を取得する場所を更新.
				b = p + "@param".length();
			}

			// @infoの場合.
			else if ("@info".equals(target)) {

				// 無条件で、１回前の処理でのみ溜められてた情報を設定.
				info = oneLine.substring(b, p).trim();
				// @info pushes no node; its text goes to whichever node is open once exitStack
				// with type 4 has run.
				if (work.length() > 0 && info.length() > 0) {
					work.append("<br>");
				}
				work.append(info);

				// 既存の溜められた情報を設定.
				addBeforeStack(fileName, type[0], now, work);
				// 説明設定済みの@paramをPOP.
				now = exitStack(4, cnt, name, now);

				// @infoのstartを設定.
				type[0] = 4;
				// 通常の文字情報を取得する場所を更新.
				b = p + "@info".length();
			}

			// @sampleの場合.
			else if ("@sample".equals(target)) {

				// 無条件で、１回前の処理でのみ溜められてた情報を設定.
				info = oneLine.substring(b, p).trim();
				// @sample pops params the way @param does, and its text is later stored with
				// setSample, so a target must then be on top.
				if (work.length() > 0 && info.length() > 0) {
					work.append("<br>");
				}
				work.append(info);

				// 既存の溜められた情報を設定.
				addBeforeStack(fileName, type[0], now, work);
				// 既存の@targetまでPOP.
				now = exitStack(3, cnt, name, now);

				// @sampleのstartを設定.
				type[0] = 5;
				// 通常の文字情報を取得する場所を更新.
				b = p + "@sample".length();
			}
		}

		// 未処理文字列を取得.
		work.append(oneLine.substring(b).trim());

		// Text after the last word stays in work, together with any following plain lines, until
		// the next @-word or the end of file stores it.
		return now;
	}

	/**
	 * スペースまでのワード検出.
	 * 
	 * @param p
	 *            現在のワード検出開始位置を設定します.
	 * @param oneLine
	 *            対象の文字列を設定します.
	 * @return String 取得したワードが設定されます.
	 */
	private static final String cutToSpace(final int p, final String oneLine) throws Exception {
		// E.g. p 0 in "@info text" returns "@info"; when no space or tab follows p, the rest of
		// the line is returned.
		final int len = oneLine.length();
		char c;
		for (int i = p; i < len; i++) {
			c = oneLine.charAt(i);
			if (c == ' ' || c == '\t') {
				return oneLine.substring(p, i);
			}
		}
		return oneLine.substring(p);
	}

	/**
	 * 一行内の命令(@)の数を検出.
	 * 
	 * @param oneLine
	 *            対象の一行情報を設定します.
	 * @return int 命令の数が設定されます.
	 */
	private static final int atCodeCount(final String oneLine) throws Exception {
		// An @ counts only at the line start or after a space or tab, e.g. "a@b @c" gives 1; b
		// starts as 0 so an @ at index 0 counts.
		final int len = oneLine.length();
		int cnt = 0;
		char c, b = 0;
		for (int i = 0; i < len; i++) {
			c = oneLine.charAt(i);
			if (c == '@' && (b == 0 || b == ' ' || b == '\t')) {
				cnt++;
			}
			b = c;
		}
		return cnt;
	}

	/**
	 * 一行内に @[space] があるかチェック
	 * 
	 * @param out
	 *            検出した位置が設定されます.
	 * @param oneLine
	 *            対象の文字列を設定します.
	 * @return boolean [true]の場合、@[space]の存在があります.
	 * @excetpion Exception 例外.
	 */
	private static final boolean atCodeArray(final List<Integer> out, final String oneLine) throws Exception {
		// 現在のリストはクリアする.
		out.clear();

		// Uses the same rule as atCodeCount but records each offset, e.g. "@x y @z" fills out with
		// 0 and 5.
		final int len = oneLine.length();
		boolean ret = false;
		char c, b = 0;
		for (int i = 0; i < len; i++) {
			c = oneLine.charAt(i);
			if (c == '@' && (b == 0 || b == ' ' || b == '\t')) {
				out.add(i);
				ret = true;
			}
			b = c;
		}
		return ret;
	}

	/**
	 * [<<]及び[>>]の置き換え.
	 * 
	 * @param str
	 *            対象の文字列を設定します.
	 * @return String 変換された文字列が格納されています.
	 * @exception Exception
	 *                例外.
	 */
	private static final String convertHTML(final String str) throws Exception {
		// For "a<<b>>c", p is 1 and x is 4, so "a" is copied, "<b>" (one bracket kept on each
		// side) is passed to JsDef.convertByViewHtml with false, and "c" follows from offset 6; a
		// "<<" with no later ">>" ends the scan and copies the rest unchanged.
		StringBuilder buf = new StringBuilder((int) (str.length() * 1.5f));
		int p;
		int b = 0;
		while (true) {
			p = str.indexOf("<<", b);
			// 置き換え実施.
			if (p <= -1) {
				buf.append(str.substring(b));
				break;
			}
			// 置き換え対象文字の判別.
			int x = str.indexOf(">>", p);
			if (x > -1) {
				buf.append(str.substring(b, p));
				buf.append(JsDef.convertByViewHtml(false, str.substring(p + 1, x + 1)));
				b = x + 2;
			} else {
				buf.append(str.substring(b));
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * [<<$]及び[>>]の置き換え.
	 * 
	 * @param str
	 *            対象の文字列を設定します.
	 * @return String 変換された文字列が格納されています.
	 * @exception Exception
	 *                例外.
	 */
	private static final String convertTagLibHTML(final String str) throws Exception {
		// Only "<<$" opens a match; the text up to the next ">>", keeping the $, is copied without
		// other changes between escaped brackets, and an unmatched "<<$" leaves the rest of the
		// string as it is.
		StringBuilder buf = new StringBuilder((int) (str.length() * 1.5f));
		int p;
		int b = 0;
		while (true) {
			p = str.indexOf("<<$", b);
			// 置き換え実施.
			if (p <= -1) {
				buf.append(str.substring(b));
				break;
			}
			// 置き換え対象文字の判別.
			int x = str.indexOf(">>", p);
			if (x > -1) {
				buf.append(str.substring(b, p));
				// For example, "<<$x>>" becomes "&lt;$x&gt;".
				buf.append("&lt;").append(str.substring(p + 2, x)).append("&gt;");
				b = x + 2;
			} else {
				buf.append(str.substring(b));
				break;
			}
		}
		return buf.toString();
	}

	/** ドキュメントコマンドタグライブラリからファイル名を取得. **/
	private static final String getFileName(String name) {
		// E.g. a path ending in control.sdoc gives "control"; the suffix check is case-sensitive,
		// so a name ending in .SDOC keeps its extension.
		name = FileUtil.getFileName(name);
		if (name.endsWith(".sdoc")) {
			name = name.substring(0, name.length() - 5);
		}
		return name;
	}

	public static final void main(String[] args) throws Exception {
		// Parses the file named by the first argument, or a fixed default path, as UTF8 and prints
		// the document's toString.
		SeaBassDoc doc = analysis(args.length > 0 ? args[0] : "c:\\control.sdoc", "UTF8");
		System.out.println(doc);
	}

}
