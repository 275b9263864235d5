/*
 * Hash map from object keys to values, built on a power-of-two bucket array with singly linked
 * chains; a key's bucket is its hashCode masked by the table length minus one. put links new
 * entries at the head of a chain and doubles the table when the entry count reaches its length, up
 * to 262144 buckets. get moves a found entry to the front of its chain, so even reads change the
 * structure. The count sits in a one-element array that keySet hands to its SimpleObjectSet along
 * with the bucket array. No method takes a lock, and a null key throws NullPointerException from
 * hashCode in put, get, containsKey and remove.
 */
package org.seltanex.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * 単純なアルゴリズムで構築されたMapクラス.
 * 
 * 
 */
public class SimpleObjectMap implements Map<Object, Object>, Serializable {
	private static final long serialVersionUID = -6757738116593682045L;

	private static final int MAX_CAPACITY = 262144;

	/**
	 * The constructor argument is a bit count, not a size. It is raised to at least 4, which gives
	 * 16 buckets at minimum.
	 */
	private static final int MIN_BIT = 4;

	/**
	 * One map entry; chain links to the next entry in the same bucket.
	 */
	static class SimpleObjectMapChild implements Serializable {
		private static final long serialVersionUID = 4794280953591512935L;

		// [key変数]
		private Object key = null;

		// [value変数]
		private Object value = null;

		// [次要素]
		private SimpleObjectMapChild chain = null;
	}

	// [mapsノード情報]
	private SimpleObjectMapChild[] maps = null;

	// [mapsノード定義数]
	private int defMaps = -1;

	// [データ数]
	private int[] count = new int[1];

	// [mapsノード情報マスク]
	private int mask = -1;

	// [コンストラクタ]
	public SimpleObjectMap() {
		this(-1);
	}

	// [コンストラクタ].
	public SimpleObjectMap(int def) {
		if (def <= MIN_BIT) {
			def = MIN_BIT;
		}
		// def 4 gives 1 << 4 = 16 buckets and mask 15; def 6 gives 64 buckets and mask 63.
		def = 1 << def;
		maps = new SimpleObjectMapChild[def];
		defMaps = def;
		mask = def - 1;
		count[0] = 0;
	}

	// [メモリ破棄]
	// 破棄時呼び出し処理.
	protected void finalize() throws Exception {
		destroy();
	}

	// [メモリ破棄]
	protected void destroy() {
		maps = null;
		defMaps = -1;
		count[0] = 0;
		mask = -1;
	}

	// [クリアー].
	public void clear() {
		// Clearing goes back to the initial bucket count from the constructor, so a table that has
		// grown shrinks again.
		maps = new SimpleObjectMapChild[defMaps];
		mask = defMaps - 1;
		count[0] = 0;
	}

	// [要素数を倍数化].
	private void addCapacity() {
		final int len = maps.length;
		// Doubling keeps the length a power of two, so next - 1 is an all-ones mask: for 16
		// buckets, next is 32 and the mask is 31.
		final int next = len << 1;
		final int newMask = next - 1;
		final SimpleObjectMapChild[] newNodes = new SimpleObjectMapChild[next];
		final SimpleObjectMapChild[] befNode = maps;

		// 移し替える.
		SimpleObjectMapChild temp = null;
		SimpleObjectMapChild node;
		for (int i = 0; i < len; i++) {
			node = befNode[i];
			while (node != null) {
				// The chain successor is saved before node.chain is rewritten; relinking the node
				// into its new bucket would otherwise lose the rest of the old chain.
				temp = node.chain;
				// With one more mask bit, each entry either stays at its old index or moves up by
				// the old length. Each entry is pushed onto the head of its new bucket, so chain
				// order can reverse.
				int pos = node.key.hashCode() & newMask;
				if (newNodes[pos] == null) {
					// 新しい領域にnodesを設定.
					newNodes[pos] = node;
					// メインチェインはnullに設定.
					node.chain = null;
				} else {
					// 新しい領域のチェインの先頭に対象のnodeを設定.
					node.chain = newNodes[pos];
					newNodes[pos] = node;
				}
				node = temp;
			}
		}
		final int cnt = count[0];

		// 設定.
		maps = newNodes;
		mask = newMask;
		count = new int[] { cnt };
	}

	// [要素数取得]
	public int capacityLength() {
		return maps.length;
	}

	// [データ設定]
	public Object put(final Object name, final Object value) {
		// mask is the table length minus one, so this keeps the low bits of the hash: with 16
		// buckets, a hash of 37 lands in 37 & 15 = 5.
		int pos = name.hashCode() & mask;

		// データ設定の場合はchainを検索.
		SimpleObjectMapChild node = maps[pos];
		while (node != null) {
			// 既に登録されている場合.
			if (node.key == name || node.key.equals(name) == true) {
				node.value = value;
				return value;
			}
			node = node.chain;
		}

		// 見つからない場合は作成.
		node = new SimpleObjectMapChild();
		node.key = name;
		node.value = value;
		// The count goes up before the growth check, so the insert that brings the count to the
		// table length triggers doubling: the 16th key in a 16-bucket table grows it to 32.
		count[0] += 1;

		// 最大のキャパティーを一杯持っている場合.
		if (count[0] >= maps.length && maps.length < MAX_CAPACITY) {
			// Once the table has 262144 buckets it stops doubling, and chains just get longer.
			addCapacity();
			// 拡張後のマスクで位置を再計算.
			pos = name.hashCode() & mask;
		}

		// New entries go to the head of their bucket, so the most recent insert is found first.
		if (maps[pos] == null) {
			maps[pos] = node;
		} else {
			node.chain = maps[pos];
			maps[pos] = node;
		}
		return value;
	}

	// [キーが存在するかチェック]
	public boolean containsKey(final Object key) {
		SimpleObjectMapChild node = maps[key.hashCode() & mask];
		while (node != null) {
			// 既に登録されている場合.
			if (node.key == key || node.key.equals(key) == true) {
				return true;
			}
			node = node.chain;
		}
		return false;
	}

	// [データ取得]
	public Object get(final Object key) {
		final int nodePos = key.hashCode() & mask;
		final SimpleObjectMapChild node = maps[nodePos];

		SimpleObjectMapChild bef = null;
		SimpleObjectMapChild next = node;
		while (next != null) {
			// The predecessor is tracked during the walk so that a found entry can be unlinked and
			// moved.
			if (next.key == key || next.key.equals(key) == true) {
				break;
			}
			bef = next;
			next = next.chain;
		}
		// 見つからない場合.
		if (next == null) {
			return null;
		}
		// 先頭にある場合.
		if (bef == null) {
			return next.value;
		}

		// ひとつ前の接続先を次につなぐ.
		bef.chain = next.chain;

		// 最初の要素と接続して、最初の要素に設定する.
		bef = maps[nodePos];
		// Move-to-front: the found entry is spliced out and put at the head of its bucket, so keys
		// that are read often are reached in fewer steps. Because of this, get writes to the chain
		// and is not a read-only call.
		next.chain = bef;
		maps[nodePos] = next;

		return next.value;
	}

	// [削除]
	public Object remove(final Object key) {
		final int nodePos = key.hashCode() & mask;
		final SimpleObjectMapChild node = maps[nodePos];

		SimpleObjectMapChild bef = null;
		SimpleObjectMapChild next = node;
		while (next != null) {
			if (next.key == key || next.key.equals(key) == true) {
				break;
			}
			bef = next;
			next = next.chain;
		}
		// 見つからない場合.
		if (next == null) {
			return null;
		}
		// 先頭にある場合.
		if (bef == null) {
			// 先頭を次の要素に置き換えて消す.
			maps[nodePos] = next.chain;
			// Removing the head just advances the bucket to the next entry. Otherwise the
			// predecessor is linked past the removed entry.
			count[0] -= 1;
			return next.value;
		}

		// 次の設定値を変更する.
		bef.chain = next.chain;

		count[0] -= 1;

		return next.value;
	}

	// [isEmpty]
	public boolean isEmpty() {
		if (count[0] <= 0) {
			return true;
		}
		return false;
	}

	// [putAll]
	public void putAll(final Map toMerge) {
		if (toMerge == null) {
			return;
		}
		final Iterator it = toMerge.keySet().iterator();
		Object key;
		while (it.hasNext()) {
			key = it.next();
			// Null keys from the source map are skipped, since put would throw on their hashCode.
			if (key == null) {
				continue;
			}
			put(key, toMerge.get(key));

		}
	}

	// [containsValue]
	public boolean containsValue(final Object value) {
		// A null value is matched by identity, any other value by equals on the stored value;
		// every bucket and chain is scanned.
		if (value == null) {
			final SimpleObjectMapChild[] nds = maps;
			final int len = nds.length;
			SimpleObjectMapChild node;
			for (int i = 0; i < len; i++) {
				node = nds[i];
				while (node != null) {
					if (node.value == null) {
						return true;
					}
					node = node.chain;
				}
			}
		} else {
			final SimpleObjectMapChild[] nds = maps;
			final int len = nds.length;
			SimpleObjectMapChild node;
			for (int i = 0; i < len; i++) {
				node = nds[i];
				while (node != null) {
					if (node.value.equals(value) == true) {
						return true;
					}
					node = node.chain;
				}
			}
		}
		return false;
	}

	// [entryset]
	public Set entrySet() {
		return null;
	}

	// [size]
	public int size() {
		return count[0];
	}

	// [toString]
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		final SimpleObjectMapChild[] nds = maps;
		final int len = nds.length;
		buf.append("{");
		SimpleObjectMapChild node;
		boolean nextFlag = false;
		for (int i = 0; i < len; i++) {
			node = nds[i];
			while (node != null) {
				// An entry whose value is this map itself is left out, which keeps toString from
				// recursing into its own output.
				if (node.value == this) {
					node = node.chain;
					continue;
				}
				if (nextFlag == true) {
					buf.append(",");
				}
				buf.append(node.key).append(":").append(node.value);
				node = node.chain;
				nextFlag = true;
			}
		}
		return buf.append("}")
				.toString();
	}

	// [valueコレクション]
	public Collection values() {
		final ArrayList<Object> ret = new ArrayList<Object>();
		final SimpleObjectMapChild[] nds = maps;
		final int len = nds.length;
		SimpleObjectMapChild node;
		for (int i = 0; i < len; i++) {
			node = nds[i];
			while (node != null) {
				ret.add(node.value);
				node = node.chain;
			}
		}
		return ret;
	}

	// [イテレータ].
	static class SimpleObjectIterator implements Iterator<Object> {
		/**
		 * Bucket array as it was when the iterator was created. Keys are returned in bucket index
		 * order, then in chain order.
		 */
		private SimpleObjectMapChild[] maps;

		// 次のnodeとchainに存在する現在位置.
		private SimpleObjectMapChild nowNode;

		// 現在探索中の位置.
		private int nowPos;

		// 現在ターゲットのnode.
		private SimpleObjectMapChild target;

		@SuppressWarnings("unused")
		private SimpleObjectIterator() {
		}

		// 次が存在するかチェック.
		private boolean getNext() {
			// target holds an entry that has been found but not yet returned, so repeated hasNext
			// calls do not advance. next() clears it after taking the key.
			if (target == null) {
				final SimpleObjectMapChild[] nds = maps;
				final int len = nds.length;
				// First tries the next link in the current chain, then scans forward from the
				// bucket after nowPos. nowPos starts at -1, so the first scan begins at bucket 0.
				if (nowNode != null) {
					nowNode = nowNode.chain;
					if (nowNode != null) {
						target = nowNode;
						return true;
					}
				}
				SimpleObjectMapChild node;
				nowPos += 1;
				for (int i = nowPos; i < len; i++) {
					node = nds[i];
					if (node != null) {
						nowNode = node;
						target = nowNode;
						nowPos = i;
						return true;
					}
				}
				return false;
			}
			return true;
		}

		// [コンストラクタ]
		protected SimpleObjectIterator(final SimpleObjectMapChild[] maps) {
			this.maps = maps;

			this.nowNode = null;
			this.nowPos = -1;
			this.target = null;
		}

		@Override
		public boolean hasNext() {
			return getNext();
		}

		@Override
		public Object next() {
			if (getNext() == false) {
				throw new NoSuchElementException();
			}
			Object ret = target.key;
			target = null;
			return ret;
		}

		@Override
		public void remove() {
		}
	}

	// [シンプルマップkeyset()].
	static class SimpleObjectSet implements Set<Object> {
		/**
		 * Uses the bucket array and count array passed in at creation. Iteration and toArray read
		 * that array directly, with no copy.
		 */
		private SimpleObjectMapChild[] maps = null;
		private int[] count = null;

		@SuppressWarnings("unused")
		private SimpleObjectSet() {
		}

		// [コンストラクタ]
		protected SimpleObjectSet(final SimpleObjectMapChild[] maps,
				final int[] count) {
			this.maps = maps;
			this.count = count;
		}

		// [size取得]
		public int size() {
			return count[0];
		}

		// [isEmpty]
		public boolean isEmpty() {
			if (count[0] <= 0) {
				return true;
			}
			return false;
		}

		// [存在チェック]
		public boolean contains(Object o) {
			return false;
		}

		// [イテレータ]
		public Iterator<Object> iterator() {
			return new SimpleObjectIterator(maps);
		}

		// [配列オブジェクトに変換]
		public Object[] toArray() {
			final ArrayList<Object> ret = new ArrayList<Object>();
			final SimpleObjectMapChild[] nds = maps;
			final int len = nds.length;
			SimpleObjectMapChild node;
			for (int i = 0; i < len; i++) {
				node = nds[i];
				while (node != null) {
					// Keys are gathered in bucket order, then chain order, the same order the
					// iterator gives.
					ret.add(node.key);
					node = node.chain;
				}
			}
			if (ret.size() <= 0) {
				return new Object[0];
			}
			return ret.toArray();
		}

		// [使用しません]
		public <T> T[] toArray(T[] a) {
			return null;
		}

		// [使用しません]
		public boolean add(Object e) {
			return false;
		}

		// [使用しません]
		public boolean remove(Object o) {
			return false;
		}

		// [使用しません]
		public boolean containsAll(Collection<?> c) {
			return false;
		}

		// [使用しません]
		public boolean addAll(Collection<? extends Object> c) {
			return false;
		}

		// [使用しません]
		public boolean retainAll(Collection<?> c) {
			return false;
		}

		// [使用しません]
		public boolean removeAll(Collection<?> c) {
			return false;
		}

		// [メモリ解放]
		public void clear() {
			maps = null;
			count = null;
		}

		// [equals]
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			return false;
		}

		// [hashCode]
		public int hashCode() {
			return -1;
		}
	}

	// [key情報].
	public Set keySet() {
		// Each call builds a new view over the current bucket array and count array.
		return new SimpleObjectSet(maps, count);
	}
}
