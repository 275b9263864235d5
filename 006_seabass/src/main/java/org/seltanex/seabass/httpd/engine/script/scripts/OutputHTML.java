/*
 * Accumulates text into a linked chain of fixed 4096-char blocks so that appends never copy
 * earlier output. add fills the current last block and chains new ones as needed, while length and
 * stackLength track the total size and the fill level of the last block. get joins the blocks into
 * one String. Instances are pooled by OutputHtmlFactory; finalize and release hand them back after
 * clear resets the chain to its first block.
 */
package org.seltanex.seabass.httpd.engine.script.scripts;

import org.seltanex.html.Html;
import org.seltanex.seabass.httpd.HttpdMode;

/**
 * HTMLなどを持つ、出力テキスト.
 */
public class OutputHTML {

	// バッファ長.
	private static final int _LENGTH = 4096;

	/**
	 * 内部クラス.
	 *
	 */
	private class _$OutputHTML_StackList {
		public char[] chars;
		public _$OutputHTML_StackList next = null;
	}

	// 最初のリスト情報.
	private _$OutputHTML_StackList first = null;
	// 現在処理されているlistデータ.
	private _$OutputHTML_StackList list = null;
	// 最後のリスト.
	private char[] last = null;

	// 範囲.
	private int length;

	// ローカルスタック領域位置.
	private int stackLength;

	// html最適化オブジェクト.
	private final Html comp = new Html();

	/**
	 * コンストラクタ.
	 *
	 */
	protected OutputHTML() {
		list = new _$OutputHTML_StackList();
		last = new char[_LENGTH];
		list.chars = last;
		first = list;
		length = 0;
		stackLength = 0;
	}

	/** {@inheritDoc} */
	@Override
	protected void finalize() throws Exception {
		OutputHtmlFactory.release(this);
	}

	/**
	 * 内部情報をクリア.
	 * 
	 */
	protected void clear() {
		// Dropping the chain after the first block keeps one allocated block for reuse; old
		// characters are simply overwritten by later appends.
		first.next = null;
		list = first;
		last = first.chars;
		length = 0;
		stackLength = 0;
	}

	/**
	 * 内容を追加する.
	 * 
	 * @param obj
	 */
	public void add(Object obj) {
		// null文字はなにもしない.
		if (obj == null) {
			return;
		}
		// 文字列変換.
		String text;
		if (obj instanceof String) {
			text = (String) obj;
		} else {
			text = obj.toString();
		}
		int len = text.length();
		// 空文字の場合もなにもしない.
		if (len <= 0) {
			return;
		}
		// バッファに追加.
		int stLen;
		for (int st = 0;;) {
			// When the rest of the text fits in the last block, it is copied and the method
			// returns. For example, with stackLength 4000 and 200 chars, 96 fill the block, a new
			// block is chained, and the remaining 104 land at offset 0.
			if (st + _LENGTH >= len + stackLength) {
				text.getChars(st, len, last, stackLength);
				stackLength += (len - st);
				length += len;
				return;
			}
			// These are the free slots left in the current block; it is filled completely before
			// the next block is linked.
			stLen = (_LENGTH - stackLength);
			text.getChars(st, st + stLen, last, stackLength);
			_$OutputHTML_StackList next = new _$OutputHTML_StackList();
			last = new char[_LENGTH];
			next.chars = last;
			list.next = next;
			list = next;
			stackLength = 0;
			st += stLen;
			if (st >= len) {
				break;
			}
		}
		// This is reached only when the text ended exactly at a block boundary, leaving an empty
		// new block with stackLength 0.
		length += len;
	}

	/**
	 * 出力サイズを取得.
	 * 
	 * @return
	 */
	public int length() {
		return length;
	}

	/**
	 * 出力サイズが０かチェック.
	 * 
	 * @return
	 */
	public boolean isClear() {
		if (length == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String get() throws Exception {
		String ret;
		if (length > 0) {
			_$OutputHTML_StackList lst = first;
			if (lst.next == null) {
				// With a single block, length equals the chars in use, so the string is taken
				// directly.
				ret = new String(lst.chars, 0, length);
			} else {
				int pos = 0;
				char[] chars = new char[length];
				while (true) {
					if (lst.next == null) {
						// Full blocks contribute 4096 chars each; only the last one contributes
						// stackLength chars.
						System.arraycopy(lst.chars, 0, chars, pos, stackLength);
						break;
					}
					System.arraycopy(lst.chars, 0, chars, pos, _LENGTH);
					pos += _LENGTH;
					lst = lst.next;
				}
				// On the multi-block path the chain is reset and the joined text is passed through
				// tidy or smart HTML conversion when either HttpdMode flag is on.
				clear();
				ret = new String(chars);
				chars = null;
				if (HttpdMode.tidyHtml == true) {
					comp.create(true, ret);
					ret = comp.toTidy();
					comp.clear();
				} else if (HttpdMode.smartHtml == true) {
					comp.create(true, ret);
					ret = comp.toSmart();
					comp.clear();
				}
			}
		} else {
			ret = "";
		}
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String ret;
		try {
			ret = get();
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

}
