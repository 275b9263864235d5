package org.seltanex;

import org.seltanex.util.DefaultMap;

/**
 * 何もしないデフォルト実装のMap(org.seltanex.util.DefaultMapと同一).
 *
 */
public abstract class BaseMap extends DefaultMap {
}
