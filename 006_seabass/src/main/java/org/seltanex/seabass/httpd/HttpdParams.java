/*
 * Parameter collection contract whose entries may be text or uploaded files, read back as
 * HttpdBinary. A key can hold several values, addressed by index for reads, updates and removal,
 * and the backing Map is reachable through getPrivateMap. HttpdUtil.convertQueryByParams fills one
 * through addParam.
 */
package org.seltanex.seabass.httpd;

import java.util.Iterator;
import java.util.Map;

/**
 * HTTPパラメータ.
 */
public interface HttpdParams {

	public void clear();

	public void add(HttpdParams param);

	public void addParam(String key, Object value);

	public void setParam(String key, Object value);

	public void update(String key, int num, Object value);

	public void removeParam(String key);

	public void removeParam(String key, int no);

	public String getParam(String key);

	public String getParam(String key, int no);

	public HttpdBinary getParamByBinary(String key);

	public HttpdBinary getParamByBinary(String key, int no);

	public boolean getParamType(String key);

	public boolean getParamType(String key, int no);

	public int size();

	public int size(String key);

	public String[] getKeys();

	@SuppressWarnings("rawtypes")
	public Iterator iterator();

	public boolean isKey(String key);

	@SuppressWarnings("rawtypes")
	public Map getPrivateMap();

	public String getUrlParams();
}
