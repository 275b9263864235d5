/*
 * Holds elements last-in first-out as a singly linked chain whose first node c is the most recent
 * add, with one ReentrantLock guarding c and size together. add pushes a new node in front of c,
 * poll removes c, and peek reads it. Null elements are never stored, so null from poll or peek
 * means the stack is empty. getAll copies the elements newest first while the lock is held.
 */
package org.seltanex.util.atomic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * キュー(LIFO)
 * 
 *
 */
public class StackToLock<E> {
	/**
	 * キューに使用するチャイルドノード.
	 */
	private static class _stackToLockChild<E> {
		/**
		 * One link: the stored element and the next older node.
		 */
		public E object;
		_stackToLockChild(){
		}
		public _stackToLockChild<E> next = null;
	}

	// 同期ロック.
	private final ReentrantLock sync = new ReentrantLock();
	
	// ヘッダー.
	private _stackToLockChild<E> c = null;
	
	// サイズ.
	private int size = 0;
	
	public StackToLock(){
	}
	
	@Override
	protected void finalize() throws Exception {
		// Drops the node chain by clearing the stack during finalization.
		clear();
	}
	
	/**
	 * キューを空にします.
	 */
	public void clear(){
		sync.lock();
		try{
			c = null;
			size = 0;
		}finally{
			sync.unlock();
		}
	}
	
	/**
	 * 追加.
	 * 
	 * @param e
	 */
	public void add(E e){
		// Nulls are ignored, keeping null free as the empty-stack result.
		if(e==null){
			return;
		}
		_stackToLockChild<E> node = 
			new _stackToLockChild<E>();
		node.object = e;
		sync.lock();
		try{
			if(c==null){
				c = node;
			}else{
				// The new node points at the old top and becomes the top itself.
				node.next = c;
				c = node;
			}
			size ++;
		}finally{
			sync.unlock();
		}
	}
	
	/**
	 * 最後に追加されたデータを取得し、削除します.
	 * 
	 * @return E
	 */
	public E poll(){
		E ret = null;
		sync.lock();
		try{
			if(c!=null){
				ret = c.object;
				// The next older node becomes the top; null once the last element is taken.
				c = c.next;
				size --;
			}
		}finally{
			sync.unlock();
		}
		return ret;
	}
	
	/**
	 * HEADのデータを取得します.
	 * 
	 * @return E
	 */
	public E peek(){
		E ret = null;
		sync.lock();
		try{
			if(c!=null){
				ret = c.object;
			}
		}finally{
			sync.unlock();
		}
		return ret;
	}
	
	/**
	 * キューのサイズを取得.
	 * 
	 * @return int サイズが返されます.
	 */
	public int size() {
		sync.lock();
		try{
			return size;
		}finally{
			sync.unlock();
		}
	}
	
	/**
	 * 全ての情報を取得(新しい順で取得).
	 * 
	 * @return List<E> 全ての情報が返されます.
	 */
	public List<E> getAll(){
		// Builds a new list, so later pushes and pops do not alter it.
		List<E> ret = new ArrayList<E>();
		sync.lock();
		try{
			for(_stackToLockChild<E> l = 
				c; l != null; l = l.next){
				ret.add(l.object);
			}
			return ret;
		}finally{
			sync.unlock();
		}
	}
}
