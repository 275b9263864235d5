/*
 * A HashMap whose ad method stores a key-value pair and returns the same map, so puts can be
 * chained.
 */
package org.seltanex.util.java;

import java.util.HashMap;
import java.util.Map;

/**
 * カスタマイズMap(javaのノーマルMapを独自拡張）.
 */
public class Pmap<K, V> extends HashMap<K, V> implements Map<K, V> {
	private static final long serialVersionUID = -7908082471261794163L;

    // 要素を追加して、自身を返す.
    public Pmap<K, V> ad(K k, V v) {
    	super.put(k, v);
        return this; 
    }
    
}
