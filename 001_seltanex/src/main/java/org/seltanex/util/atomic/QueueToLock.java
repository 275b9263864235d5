/*
 * Holds elements first-in first-out in a singly linked chain of nodes, with one ReentrantLock
 * guarding head, last and size together. offer and addLast link at last, addFirst links before
 * head, and poll unlinks head. Null elements are never stored, so a null from poll or peek means
 * the queue was empty. getAll copies the elements in head-to-last order while the lock is held.
 */
package org.seltanex.util.atomic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * キュー(FIFO)[ロックＶＥＲ]
 * 
 */
public class QueueToLock<E> {
	/**
	 * キューに使用するチャイルドノード.
	 */
	private static class _queueToLockChild<E> {
		public E object;

		_queueToLockChild() {
		}

		public _queueToLockChild<E> next = null;
	}
	
	// 同期ロック.
	private final ReentrantLock sync = new ReentrantLock();
	
	// ヘッダー.
	private _queueToLockChild<E> head = null;
	// ラスト.
	private _queueToLockChild<E> last = null;
	
	// サイズ.
	private int size = 0;
	
	public QueueToLock(){
	}
	
	/**
	 * Drops the node chain by clearing the queue during finalization.
	 */
	@Override
	protected void finalize() throws Exception {
		clear();
	}
	
	/**
	 * キューを空にします.
	 */
	public void clear(){
		sync.lock();
		try{
			head = null;
			last = null;
			size = 0;
		}finally{
			sync.unlock();
		}
	}
	
	/**
	 * 一番最初にデータを追加します.
	 * 
	 * @param e
	 */
	public void addFirst(E e){
		// Nulls are dropped silently, which keeps null free as the empty-queue result of poll and
		// peek.
		if(e==null){
			return;
		}
		// The node is built before locking so that only the linking runs under the lock.
		_queueToLockChild<E> node = 
			new _queueToLockChild<E>();
		node.object = e;
		sync.lock();
		try{
			// With an empty queue the single node is both head and last, so offer can later append
			// after it.
			if(head==null){
				head = node;
				last = node;
			}else{
				node.next = head;
				head = node;
			}
			size ++;
		}finally{
			sync.unlock();
		}
	}
	
	/**
	 * 一番最後にデータを追加します.
	 * 
	 * @param e
	 */
	public void addLast(E e){
		// Same as offer: appends after last.
		offer(e);
	}
	
	/**
	 * 一番最後にデータを追加します.
	 * 
	 * @param e
	 */
	public void offer(E e){
		if(e==null){
			return;
		}
		_queueToLockChild<E> node = 
			new _queueToLockChild<E>();
		node.object = e;
		sync.lock();
		try{
			if(head==null){
				head = node;
				last = node;
			}else{
				last.next = node;
				last = node;
			}
			size ++;
		}finally{
			sync.unlock();
		}
	}
	
	/**
	 * HEADのデータを取得し、削除します.
	 * 
	 * @return E
	 */
	public E poll(){
		E ret = null;
		sync.lock();
		try{
			if(head!=null){
				ret = head.object;
				head = head.next;
				// Removing the only node also clears last, so the next offer sees head == null and
				// sets both ends again.
				if(head==null){
					last = null;
				}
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
			if(head!=null){
				ret = head.object;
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
	 * 全ての情報を取得(HEADから順に取得).
	 * 
	 * @return List<E> 全ての情報が返されます.
	 */
	public List<E> getAll(){
		// Returns a new list, so later queue changes do not alter it.
		List<E> ret = new ArrayList<E>();
		sync.lock();
		try{
			for(_queueToLockChild<E> l = 
				head; l != null; l = l.next){
				ret.add(l.object);
			}
			return ret;
		}finally{
			sync.unlock();
		}
	}
}
