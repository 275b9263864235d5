package org.seltanex.util;

/**
 * スタック情報.
 * 
 */
public class StackInfo<T> {
	// 情報スタック.
	private StackInfoChild<T> cell = null;

	// 現在スタックされている情報数.
	private int count = 0;

	// [スタック情報].
	static class StackInfoChild<T> {

		// スタック対象オブジェクト.
		T object = null;

		// 次のスタック.
		StackInfoChild<T> next = null;
	}

	// [クリア]
	public void clear() {
		cell = null;
		count = 0;
	}

	// [スタック].
	public void push(T object) {
		// スタック情報生成.
		StackInfoChild<T> nw = new StackInfoChild<T>();
		nw.object = object;
		// 次の領域と接続.
		nw.next = cell;
		// nwを新しい現在の領域に指定.
		cell = nw;
		// スタック数を+1.
		count++;
	}

	// [POP]
	public T pop() {
		// 要素が無い場合.
		if (cell == null) {
			// Null is also returned when null was pushed, so size() is the way to tell that the
			// stack is empty.
			return null;
		}
		// スタック情報を取得.
		T ret = cell.object;
		// 現在の領域を次の領域に指定.
		cell = cell.next;
		// スタック数を-1.
		count--;
		return ret;
	}

	// [PEEK] スタックの情報を残した状態で、情報の取得.
	public T peek() {
		// 要素が無い場合.
		if (cell == null) {
			return null;
		}
		return cell.object;
	}

	// [スタック数を取得].
	public int size() {
		return count;
	}
}
