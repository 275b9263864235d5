/*
 * A last-in-first-out stack built as a singly linked chain of StackChild cells; cell is the top,
 * and each push links a new cell in front of it.
 */
package org.seltanex.html;

/**
 * StackObject.
 * 
 * 
 */
class StackObject {

	static class StackChild {
		Object object = null;
		StackChild next = null;
	}

	private StackChild cell = null;

	/**
	 * コンストラクタ.
	 * 
	 */
	public StackObject() {
	}

	/**
	 * チェーン情報を破棄します.
	 * 
	 */
	public void clear() {
		this.cell = null;
	}

	/**
	 * スタック構造に追加します.
	 * 
	 * @param object
	 *            積むオブジェクトを設定します.
	 */
	public void push(final Object object) {
		final StackChild nw = new StackChild();
		nw.object = object;
		nw.next = this.cell;
		this.cell = nw;
	}

	/**
	 * スタック構造から取得.
	 * 
	 * 
	 * @return Object
	 */
	public Object pop() {
		// An empty stack returns null, so a pushed null cannot be told apart from an empty stack;
		// getPath stops popping on null.
		if (this.cell == null) {
			return null;
		}
		final Object ret = this.cell.object;
		this.cell = this.cell.next;
		return ret;
	}

	/**
	 * スタック構造から取得.
	 * 
	 * 
	 * @return Object
	 */
	public Object peek() {
		if (this.cell == null) {
			return null;
		}
		return this.cell.object;
	}
}
