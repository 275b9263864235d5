/*
 * An ArrayList whose ad method appends an element and returns the same list, so appends can be
 * chained.
 */
package org.seltanex.util.java;

import java.util.ArrayList;
import java.util.List;

/**
 * カスタマイズList(javaのノーマルListを独自拡張）.
 */
public class Plist<T> extends ArrayList<T> implements List<T> { 
	private static final long serialVersionUID = -1786235200364053147L;
    
    // 要素を追加して、自身を返す.
    public Plist<T> ad(T v) { 
    	super.add(v);
        return this; 
    }
    
}
