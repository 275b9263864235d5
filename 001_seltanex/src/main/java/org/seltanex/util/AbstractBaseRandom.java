/*
 * Serializable base for BaseRandom implementations, adding no behavior.
 */
package org.seltanex.util;

import java.io.Serializable;

/**
 * ランダム処理の基本クラス.
 * 
 */
public abstract class AbstractBaseRandom implements BaseRandom, Serializable {
	private static final long serialVersionUID = 1L;
}
