/*
 * Builds an HTTP-style header block in linked 4096-char chunks. add appends "key: value\r\n" and
 * records the lower-cased key, so isHeader tests for it without regard to case; put appends raw
 * text. get adds the closing blank line, joins all chunks into one String and resets the object
 * for reuse. Instances are pooled through OutputHeaderFactory, and finalize hands them back there.
 */
package org.seltanex.seabass.net.nio;

import java.util.HashSet;
import java.util.Set;

public class OutputHeader {

	private static final int _LENGTH = 4096;

	private class _$NetHeader_StackList {
		public char[] c;
		public _$NetHeader_StackList next = null;
	}

	private _$NetHeader_StackList first = null;
	private _$NetHeader_StackList list = null;
	private char[] last = null;

	private int length;
	private int stackLength;

	private Set<String> map = null;

	protected OutputHeader() {
		list = new _$NetHeader_StackList();
		last = new char[_LENGTH];
		list.c = last;
		first = list;
		length = 0;
		stackLength = 0;
		map = new HashSet<String>();
	}

	@Override
	protected void finalize() throws Exception {
		OutputHeaderFactory.release(this);
	}

	/**
	 * Keeps only the first chunk, reusing its array, and drops the others along with the key set.
	 */
	protected void clear() {
		first.next = null;
		list = first;
		last = first.c;
		length = 0;
		stackLength = 0;
		map = new HashSet<String>();
	}

	public void add(String key, final String value) {
		if (key == null || (key = key.trim()).length() <= 0 || value == null || value.length() <= 0) {
			throw new IllegalArgumentException("引数は不正です");
		}
		map.add(key.toLowerCase());
		put(key).put(": ").put(value).put("\r\n");
	}

	public OutputHeader put(final String s) {
		final int len = s.length();

		int off = 0;

		while (true) {
			// The rest of s fits when stackLength + (len - off) <= 4096; otherwise the current
			// chunk is filled and a new one linked. E.g. with 4090 used, putting 10 chars copies
			// 6, starts a new chunk, then copies 4, leaving stackLength 4 and length up by 10.
			if (_LENGTH + off >= len + stackLength) {
				s.getChars(off, len, last, stackLength);
				stackLength += (len - off);
				length += len;
				break;
			} else {
				int pls = _LENGTH - stackLength;
				s.getChars(off, off + pls, last, stackLength);
				final _$NetHeader_StackList n = new _$NetHeader_StackList();
				last = new char[_LENGTH];
				n.c = last;
				list.next = n;
				list = n;
				stackLength = 0;
				off += pls;
				if (off < len) {
					continue;
				}
				length += len;
				break;
			}
		}

		return this;
	}

	public boolean isHeader(String key) {
		if (key == null || (key = key.trim()).length() <= 0 || !map.contains(key.toLowerCase())) {
			return false;
		}
		return true;
	}

	public int length() {
		return length;
	}

	public boolean isClear() {
		if (length == 0) {
			return true;
		}
		return false;
	}

	public String get() throws Exception {
		if (length <= 0) {
			// An empty header yields just the terminating blank line and leaves the state
			// untouched.
			return "\r\n";
		}

		put("\r\n");
		char[] c = new char[length];

		int off = 0;

		_$NetHeader_StackList n = first;
		while (true) {
			// Every chunk but the last is full, so each adds 4096 chars, and the last adds
			// stackLength chars.
			if (n.next == null) {
				System.arraycopy(n.c, 0, c, off, stackLength);
				break;
			} else {
				System.arraycopy(n.c, 0, c, off, _LENGTH);
				off += _LENGTH;
				n = n.next;
			}
		}

		clear();
		String ret = new String(c);
		c = null;
		return ret;
	}

}
